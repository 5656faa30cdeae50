// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): the kinds of data an
// acquisition manager may load.
package fr.ixsario.cdma.box.data;

/**
 * The kinds of data that an acquisition manager loads with each scan.
 */
public enum LoadableData {
    /** The image stack */
    IMAGES,
    /** The motor positions of each image */
    POSITIONS,
    /** The intensity monitors */
    MONITORS;
}

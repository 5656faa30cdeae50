// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): an image independent of the toolkit.
package fr.ixsario.comete.definition.widget.util;

/**
 * An image, independent of any graphical toolkit.
 */
public interface CometeImage {
}

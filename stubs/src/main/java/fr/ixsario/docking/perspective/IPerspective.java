// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): a layout of views,
// kept as bytes (XML).
package fr.ixsario.docking.perspective;

/**
 * A named layout of the views of a docking area, kept as bytes (an XML document, see
 * {@link fr.ixsario.docking.vl.DockingLayout}).
 */
public interface IPerspective {

    String getName();

    byte[] getByteArray();

    void setByteArray(byte[] data);

}

// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): reads layouts from
// files and resources.
package fr.ixsario.docking.perspective;

import fr.ixsario.docking.exception.DockingException;

import java.io.File;

/**
 * Reads layouts (perspectives) from files and resources and remembers the selected one.
 */
public interface IPerspectiveFactory {

    /**
     * Reads a layout file; the read layout becomes the selected one.
     */
    IPerspective loadPerspectiveFromFile(File file, String name) throws DockingException;

    /**
     * Reads a layout from a class path resource (absolute path, e.g. "/a/b/layout.dock"); the read
     * layout becomes the selected one.
     */
    IPerspective loadPerspectiveFromResource(String resource, String name) throws DockingException;

    IPerspective getSelectedPerspective();

    void setSelectedPerspective(IPerspective perspective);

}

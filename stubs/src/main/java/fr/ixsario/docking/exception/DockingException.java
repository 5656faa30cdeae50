// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): thrown when a
// layout (perspective) cannot be read, written or applied.
package fr.ixsario.docking.exception;

/**
 * Thrown when a layout (perspective) cannot be read, written or applied.
 */
public class DockingException extends Exception {

    private static final long serialVersionUID = -4936120618383398316L;

    public DockingException(String message) {
        super(message);
    }

    public DockingException(String message, Throwable cause) {
        super(message, cause);
    }

}

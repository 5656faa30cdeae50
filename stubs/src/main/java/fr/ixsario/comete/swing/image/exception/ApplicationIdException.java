// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): bad application id.
package fr.ixsario.comete.swing.image.exception;

/**
 * Thrown when a viewer has no application id where one is needed.
 */
public class ApplicationIdException extends RuntimeException {

    private static final long serialVersionUID = 7311698524409221876L;

    public ApplicationIdException(String message) {
        super(message);
    }
}

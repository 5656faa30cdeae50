// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): mask error.
package fr.ixsario.comete.definition.widget.util;

/**
 * Thrown when a mask cannot be built (e.g. values that do not fit its size).
 */
public class MaskException extends Exception {

    private static final long serialVersionUID = -1180634707263305873L;

    public MaskException(String message) {
        super(message);
    }
}

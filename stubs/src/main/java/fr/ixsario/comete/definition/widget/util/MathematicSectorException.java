// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): sector error.
package fr.ixsario.comete.definition.widget.util;

/**
 * Thrown when a sector parameter is unknown or its value cannot be read.
 */
public class MathematicSectorException extends Exception {

    private static final long serialVersionUID = 4419872137820993251L;

    public MathematicSectorException(String message) {
        super(message);
    }

    public MathematicSectorException(String message, Throwable cause) {
        super(message, cause);
    }
}

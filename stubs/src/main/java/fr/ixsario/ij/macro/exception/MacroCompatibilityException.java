// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): thrown when a value,
// an element or an input does not fit what a macro expects.
package fr.ixsario.ij.macro.exception;

/**
 * Thrown when a macro element or input is not compatible with what a macro expects, or when a
 * macro cannot compute its results from its inputs.
 */
public class MacroCompatibilityException extends Exception {

    private static final long serialVersionUID = 3170452127389207462L;

    public MacroCompatibilityException(String message) {
        super(message);
    }

    public MacroCompatibilityException(String message, Throwable cause) {
        super(message, cause);
    }

}

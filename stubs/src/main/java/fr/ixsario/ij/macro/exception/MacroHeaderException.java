// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): thrown when a macro
// file cannot be read or its header does not declare valid parameters and results.
package fr.ixsario.ij.macro.exception;

/**
 * Thrown when a macro file cannot be read or when its header is malformed.
 */
public class MacroHeaderException extends Exception {

    private static final long serialVersionUID = -2278066785839412570L;

    public MacroHeaderException(String message) {
        super(message);
    }

    public MacroHeaderException(String message, Throwable cause) {
        super(message, cause);
    }

}

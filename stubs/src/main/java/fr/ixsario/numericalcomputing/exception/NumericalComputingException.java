// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): the checked exception
// of the numerical computations.
package fr.ixsario.numericalcomputing.exception;

/**
 * Thrown when a numerical computation can not be done.
 */
public class NumericalComputingException extends Exception {

    private static final long serialVersionUID = 6072309215563417816L;

    public NumericalComputingException(String message) {
        super(message);
    }

    public NumericalComputingException(String message, Throwable cause) {
        super(message, cause);
    }

}

// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): thrown for unusable
// computation inputs.
package fr.ixsario.numericalcomputing.exception;

/**
 * Thrown when the inputs of a computation are missing or incompatible.
 */
public class CalculationInputException extends NumericalComputingException {

    private static final long serialVersionUID = -1290480734722353046L;

    public CalculationInputException(String message) {
        super(message);
    }

}

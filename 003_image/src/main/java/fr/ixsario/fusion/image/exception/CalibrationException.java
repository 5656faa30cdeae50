package fr.ixsario.fusion.image.exception;

/**
 * Thrown when an angle calibration cannot be computed.
 */
public class CalibrationException extends Exception {

    private static final long serialVersionUID = 4419306524651470132L;

    public CalibrationException(String message) {
        super(message);
    }

    public CalibrationException(String message, Throwable cause) {
        super(message, cause);
    }

}

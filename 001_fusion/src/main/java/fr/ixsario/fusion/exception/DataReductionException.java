/*
 * Checked exception for failures in data reduction; each of the four constructors passes its
 * message and cause unchanged to Exception, so callers must catch or declare it.
 */
package fr.ixsario.fusion.exception;

/**
 * An {@link Exception} specific to data reduction operations<br/>
 */
public class DataReductionException extends Exception {

    /**
     * Generated serialVersionUID
     */
    private static final long serialVersionUID = 3524045257258989755L;

    public DataReductionException() {
        super();
    }

    public DataReductionException(String message) {
        super(message);
    }

    public DataReductionException(Throwable cause) {
        super(cause);
    }

    public DataReductionException(String message, Throwable cause) {
        super(message, cause);
    }

}

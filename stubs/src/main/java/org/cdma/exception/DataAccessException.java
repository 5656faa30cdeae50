// Stand-in for the outside library org.cdma (Common Data Model Access): raised when reading or
// writing a data file fails.
package org.cdma.exception;

/**
 * Raised when the content of a data file cannot be read or written.
 */
public class DataAccessException extends CDMAException {

    private static final long serialVersionUID = -3051245787120531650L;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}

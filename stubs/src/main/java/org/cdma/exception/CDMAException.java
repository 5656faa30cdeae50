// Stand-in for the outside library org.cdma (Common Data Model Access): base exception of the data
// access layer.
package org.cdma.exception;

/**
 * Raised when a data source cannot be opened, read or written.
 */
public class CDMAException extends Exception {

    private static final long serialVersionUID = 4215763021764916367L;

    public CDMAException(String message) {
        super(message);
    }

    public CDMAException(Throwable cause) {
        super(cause);
    }

    public CDMAException(String message, Throwable cause) {
        super(message, cause);
    }
}

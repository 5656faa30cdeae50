// Stand-in for the outside library org.cdma (Common Data Model Access): raised when a looked-up
// path or key names nothing.
package org.cdma.exception;

/**
 * Raised when a path or key does not lead to any container.
 */
public class NoResultException extends CDMAException {

    private static final long serialVersionUID = 2313357129745331218L;

    public NoResultException(String message) {
        super(message);
    }
}

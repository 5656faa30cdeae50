// Stand-in for the outside library fr.ixsario.image.operation (command-line image operations):
// raised when an operation cannot run.
package fr.ixsario.image.operation.exception;

/**
 * Raised when an image operation cannot run: bad arguments, unreadable input, failed output.
 */
public class ImageOperationException extends Exception {

    private static final long serialVersionUID = -8519196270457712020L;

    public ImageOperationException(String message) {
        super(message);
    }

    public ImageOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}

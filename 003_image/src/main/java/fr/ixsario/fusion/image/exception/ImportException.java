/*
 * A checked exception for a file that cannot be imported, carrying a message and, when known, the
 * failure that caused it.
 */
package fr.ixsario.fusion.image.exception;

/**
 * Thrown when a file cannot be imported.
 */
public class ImportException extends Exception {

    private static final long serialVersionUID = -2761052861302880149L;

    public ImportException(String message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }

}

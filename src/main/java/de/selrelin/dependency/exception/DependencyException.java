package de.selrelin.dependency.exception;

/**
 * Unchecked failure of a runtime dependency profile; the cause tells what went wrong.
 */
public class DependencyException extends RuntimeException {

    /**
     * @param message human-readable failure reason
     * @param cause underlying failure
     */
    public DependencyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

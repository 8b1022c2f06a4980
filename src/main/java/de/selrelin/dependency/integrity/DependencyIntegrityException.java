package de.selrelin.dependency.integrity;

/**
 * Signals that dependency integrity verification failed and installation must stop.
 */
public class DependencyIntegrityException extends Exception {

    /**
     * Creates a dependency integrity exception.
     *
     * @param message human-readable integrity failure reason
     */
    public DependencyIntegrityException(final String message) {

        super(message);
    }

    /**
     * Creates a dependency integrity exception with cause.
     *
     * @param message human-readable integrity failure reason
     * @param cause underlying failure
     */
    public DependencyIntegrityException(final String message, final Throwable cause) {

        // The underlying failure, such as an I/O or URI error, stays attached as the cause while
        // the message remains a fixed, generic reason.
        super(message, cause);
    }
}

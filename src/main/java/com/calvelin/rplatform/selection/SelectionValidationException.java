package com.calvelin.rplatform.selection;

/**
 * Signals invalid selected indexes or selection cardinality.
 */
public final class SelectionValidationException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a validation exception.
     */
    public SelectionValidationException(final String message) {
        // As an IllegalArgumentException, it is also caught by generic argument handlers.
        super(message);
    }
}

package com.calvelin.rplatform.selection;

/**
 * Signals that reachable structural choice still requires caller-supplied indexes.
 */
public final class SelectionRequiredException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception for an unresolved reachable selection node.
     *
     * @param path the first missing decision path in definition order
     */
    public SelectionRequiredException(final SelectionPath path) {
        // As an IllegalStateException, it is also caught by handlers for that broader type.
        super("Selection required at " + path);
    }
}

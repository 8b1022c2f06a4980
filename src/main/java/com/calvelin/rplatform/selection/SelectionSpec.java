package com.calvelin.rplatform.selection;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable, validated collection of all nested selection decisions.
 */
public record SelectionSpec(@NotNull List<SelectionNode> nodes) {
    private static final SelectionSpec EMPTY = new SelectionSpec(List.of());

    /**
     * Creates a defensive copy. Use {@link #empty()} when no selection exists.
     */
    public SelectionSpec {
        // Immutable copy; later changes to the caller's list do not reach the spec.
        nodes = List.copyOf(nodes);
    }

    /** Returns the canonical empty specification. */
    public static @NotNull SelectionSpec empty() {
        return EMPTY;
    }

    /** Whether any real chooseable decision is present. */
    public boolean requiresSelection() {
        // Nodes needing zero picks, or having fewer candidates than required, never demand input
        // and do not count here.
        return nodes.stream().anyMatch(node -> node.requiredSelections() > 0
                && node.candidates().size() >= node.requiredSelections()
                && !node.resolved());
    }
}

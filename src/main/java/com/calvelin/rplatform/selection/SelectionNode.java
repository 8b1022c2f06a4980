package com.calvelin.rplatform.selection;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** One valid selection decision point in declared definition order. */
public record SelectionNode(
        @NotNull SelectionPath path,
        @NotNull SelectionKind kind,
        int requiredSelections,
        int optionCount,
        @NotNull Set<Integer> candidates,
        @NotNull Set<Integer> selected
) {
    /** Creates a node with immutable copies of candidate and selected indexes. */
    public SelectionNode {
        // Zero required selections is allowed, but needing more than the options offered is
        // rejected, e.g. 3 of 2.
        if (requiredSelections < 0 || optionCount < 0 || requiredSelections > optionCount) {
            throw new IllegalArgumentException("Invalid selection cardinality at " + path);
        }
        candidates = Set.copyOf(candidates);
        selected = Set.copyOf(selected);
    }

    /** Whether the stored selection satisfies this node. */
    public boolean resolved() {
        // An exact count is needed: two picks on a one-pick node stay unresolved, and so does a
        // pick outside the candidates.
        return selected.size() == requiredSelections && candidates.containsAll(selected);
    }

    /** Whether this node offers user-visible branch options. */
    public boolean hasChoice() {
        // A node with exactly as many candidates as required picks offers no real choice.
        return candidates.size() > requiredSelections;
    }
}

package com.calvelin.rplatform.selection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Defensively copied committed selection answers keyed by selection path.
 */
public record SelectionPlan(@NotNull Map<SelectionPath, Set<Integer>> selections) {
    private static final SelectionPlan EMPTY = new SelectionPlan(Map.of());

    /** Creates a plan with immutable copies of every path and selected set. */
    public SelectionPlan {
        // Entries are gathered here, then Map.copyOf builds the stored map, whose iteration order
        // is unspecified.
        final Map<SelectionPath, Set<Integer>> copy = new LinkedHashMap<>();
        selections.forEach((path, indexes) -> {
            if (path == null || indexes == null) {
                throw new IllegalArgumentException("Selection paths and index sets are required");
            }
            final Set<Integer> indexCopy = Set.copyOf(indexes);
            if (indexCopy.stream().anyMatch(index -> index == null || index < 0)) {
                throw new IllegalArgumentException("Selected indexes must be non-negative");
            }
            // Each path keeps its own immutable set, so later changes to the caller's sets do not
            // reach the plan.
            copy.put(path, indexCopy);
        });
        selections = Map.copyOf(copy);
    }

    /** Returns the canonical empty plan. */
    public static @NotNull SelectionPlan empty() {
        return EMPTY;
    }

    /** Returns the selected indexes at an exact path, or an empty set when absent. */
    public @NotNull Set<Integer> selectedAt(final @NotNull SelectionPath path) {
        // Absent and empty answers both return an empty set; contains() tells them apart.
        return selections.getOrDefault(path, Set.of());
    }

    /** Whether a path has a stored answer. */
    public boolean contains(final @NotNull SelectionPath path) {
        return selections.containsKey(path);
    }
}

package com.calvelin.rplatform.selection;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/** Stable structural address for a selection decision. */
public record SelectionPath(@NotNull List<Integer> segments) {
    /**
     * Shared instance, so root() always returns the same object; equality still compares segments.
     */
    private static final SelectionPath ROOT = new SelectionPath(List.of());

    /** Creates a path backed by an immutable segment list. */
    public SelectionPath {
        // Validate the copy, so a caller changing its list afterwards cannot alter or unvalidate
        // this path.
        final List<Integer> copy = List.copyOf(segments);
        if (copy.stream().anyMatch(index -> index == null || index < 0)) {
            throw new IllegalArgumentException("Selection path indexes must be non-negative");
        }
        segments = copy;
    }

    /** Returns the shared empty root path. */
    public static @NotNull SelectionPath root() {
        return ROOT;
    }

    /**
     * Returns a child path.
     *
     * @param index the zero-based structural child index
     * @return the extended path
     * @throws IllegalArgumentException if {@code index} is negative
     */
    public @NotNull SelectionPath child(final int index) {
        if (index < 0) {
            throw new IllegalArgumentException("Child index must be non-negative");
        }
        // The parent path is left unchanged; e.g. root().child(2).child(0) prints as 2/0.
        final List<Integer> child = new ArrayList<>(segments);
        child.add(index);
        return new SelectionPath(child);
    }

    /** Formats the path for diagnostics. */
    @Override
    public @NotNull String toString() {
        // An empty path prints as root, so diagnostic messages never end in a blank address.
        return segments.isEmpty() ? "root" : segments.stream().map(String::valueOf).collect(Collectors.joining("/"));
    }
}

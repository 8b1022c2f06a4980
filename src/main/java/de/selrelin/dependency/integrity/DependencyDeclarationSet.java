/*
 * Parses raw dependency declaration strings into coordinates in input order. It stops at the first
 * declaration that is null, malformed or repeated, so no I/O starts with a bad set.
 */
package de.selrelin.dependency.integrity;

import de.selrelin.dependency.model.DependencyCoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class DependencyDeclarationSet {

    /**
     * The constructor is private because this class only offers the static parse method.
     */
    private DependencyDeclarationSet() {
    }

    /**
     * Parses canonical dependency declarations and rejects duplicates before I/O.
     *
     * @param declarations raw dependency declarations
     * @return immutable parsed coordinates
     * @throws DependencyIntegrityException when declarations are unsafe
     */
    @NotNull
    public static List<DependencyCoordinate> parse(@NotNull final Collection<String> declarations)
        throws DependencyIntegrityException {
        final var coordinates = new ArrayList<DependencyCoordinate>(declarations.size());
        final var seen = new HashSet<DependencyCoordinate>();
        for (final var declaration : declarations) {
            if (declaration == null) {
                throw new DependencyIntegrityException("Dependency declaration cannot be null");
            }
            // A null result from DependencyCoordinate.parse marks a malformed declaration.
            final var coordinate = DependencyCoordinate.parse(declaration);
            if (coordinate == null) {
                throw new DependencyIntegrityException("Malformed dependency declaration rejected");
            }
            // Duplicates are found by coordinate equality, not by raw text. Two different strings
            // that parse to equal coordinates are therefore rejected.
            if (!seen.add(coordinate)) {
                throw new DependencyIntegrityException("Duplicate dependency declaration rejected");
            }
            coordinates.add(coordinate);
        }
        // Returns an unmodifiable list. An empty input gives an empty list.
        return List.copyOf(coordinates);
    }
}

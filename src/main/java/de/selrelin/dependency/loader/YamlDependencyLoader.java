package de.selrelin.dependency.loader;

import de.selrelin.dependency.io.BoundedStreams;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a dependency descriptor: a plain YAML list with one {@code group:artifact:version} item a
 * line. It is parsed by hand because it is read before any library is available.
 */
public final class YamlDependencyLoader {

    private static final int MAX_DESCRIPTOR_BYTES = 1024 * 1024;

    /**
     * Reads the required coordinates in file order; checking them is left to the caller.
     *
     * @param anchorClass class whose loader holds the resource
     * @param resource absolute resource path
     * @return the listed coordinate strings
     * @throws IOException when the resource is missing, oversized or not such a list
     */
    @NotNull
    public List<String> loadRequiredDependencies(@NotNull final Class<?> anchorClass, @NotNull final String resource)
            throws IOException {
        final String content;
        try (var input = anchorClass.getResourceAsStream(resource)) {
            if (input == null) {
                throw new IOException("Required dependency descriptor is missing: " + resource);
            }
            content = new String(BoundedStreams.readAllBytes(input, MAX_DESCRIPTOR_BYTES),
                    StandardCharsets.UTF_8);
        }
        final var dependencies = new ArrayList<String>();
        for (final var rawLine : content.split("\r?\n")) {
            final var line = rawLine.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (!line.startsWith("- ")) {
                throw new IOException("Dependency descriptor line is not a list item: " + line);
            }
            dependencies.add(unquote(line.substring(2).strip()));
        }
        return dependencies;
    }

    @NotNull
    private static String unquote(@NotNull final String value) {
        final var quoted = value.length() >= 2
                && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"));
        return quoted ? value.substring(1, value.length() - 1) : value;
    }
}

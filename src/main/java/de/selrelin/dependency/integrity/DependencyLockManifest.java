package de.selrelin.dependency.integrity;

import de.selrelin.dependency.io.BoundedStreams;
import de.selrelin.dependency.model.DependencyCoordinate;
import de.selrelin.dependency.repository.RepositoryPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DependencyLockManifest {

    /**
     * Supported lock schema version.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Canonical JAR resource path.
     */
    public static final String RESOURCE_PATH = "dependency/dependencies.lock";

    private static final String HEADER = "jex-dependency-lock|" + SCHEMA_VERSION;
    private static final String COUNT_PREFIX = "entries|";
    private static final int MAX_MANIFEST_BYTES = 4 * 1024 * 1024;
    private static final int MAX_ENTRIES = 10_000;

    private final List<DependencyLockEntry> entries;
    private final Map<DependencyCoordinate, DependencyLockEntry> entriesByCoordinate;

    private DependencyLockManifest(@NotNull final List<DependencyLockEntry> entries) {
        this.entries = List.copyOf(entries);
        final var indexed = new LinkedHashMap<DependencyCoordinate, DependencyLockEntry>();
        for (final var entry : entries) {
            indexed.put(entry.coordinate(), entry);
        }
        this.entriesByCoordinate = Map.copyOf(indexed);
    }

    /**
     * Parses a strict canonical v1 manifest.
     *
     * @param input manifest bytes
     * @param repositoryPolicy repository policy used for canonical repository URI handling
     * @return parsed manifest
     * @throws DependencyIntegrityException when the bytes are oversized, malformed, duplicate,
     * unsorted, or use weak repositories
     */
    @NotNull
    public static DependencyLockManifest parse(
        @NotNull final InputStream input,
        @NotNull final RepositoryPolicy repositoryPolicy
    ) throws DependencyIntegrityException {

        final byte[] bytes;
        try {
            bytes = BoundedStreams.readAllBytes(input, MAX_MANIFEST_BYTES);
        } catch (final IOException exception) {
            throw new DependencyIntegrityException(
                "Dependency lock exceeds its size limit or cannot be read",
                exception
            );
        }

        final var content = decodeUtf8(bytes);
        final var normalizedLineEndings = normalizeLineEndings(content);
        final var withoutTerminalNewline = normalizedLineEndings.endsWith("\n")
            ? normalizedLineEndings.substring(0, normalizedLineEndings.length() - 1)
            : normalizedLineEndings;
        final var lines = withoutTerminalNewline.split("\n", -1);
        if (lines.length < 2 || !HEADER.equals(lines[0])) {
            throw new DependencyIntegrityException(
                "Missing or unsupported dependency lock schema header"
            );
        }
        if (!lines[1].startsWith(COUNT_PREFIX)) {
            throw new DependencyIntegrityException(
                "Dependency lock is missing its canonical entry count"
            );
        }

        final int declaredCount = parseEntryCount(lines[1].substring(COUNT_PREFIX.length()));
        if (lines.length != declaredCount + 2) {
            throw new DependencyIntegrityException(
                "Dependency lock entry count does not match its contents"
            );
        }

        final var entries = new ArrayList<DependencyLockEntry>(declaredCount);
        final var seenCoordinates = new HashSet<DependencyCoordinate>();
        String previousKey = null;
        for (var index = 2; index < lines.length; index++) {
            final var entry = parseEntry(lines[index], repositoryPolicy);
            if (!seenCoordinates.add(entry.coordinate())) {
                throw new DependencyIntegrityException("Dependency lock contains a duplicate coordinate");
            }
            final var currentKey = entry.canonicalKey();
            if (previousKey != null && previousKey.compareTo(currentKey) >= 0) {
                throw new DependencyIntegrityException("Dependency lock entries are not in canonical order");
            }
            previousKey = currentKey;
            entries.add(entry);
        }

        return new DependencyLockManifest(entries);
    }

    /**
     * Finds a locked entry by exact coordinate.
     *
     * @param coordinate requested coordinate
     * @return matching entry or null
     */
    @Nullable
    public DependencyLockEntry find(@NotNull final DependencyCoordinate coordinate) {
        return this.entriesByCoordinate.get(coordinate);
    }

    /**
     * Requires this lock to pin exactly the provided declarations.
     *
     * @param expectedCoordinates parsed dependency declarations
     * @throws DependencyIntegrityException when coordinates are missing or extra
     */
    public void requireExactCoordinates(
        @NotNull final Collection<DependencyCoordinate> expectedCoordinates
    ) throws DependencyIntegrityException {

        final var expected = new HashSet<DependencyCoordinate>();
        for (final var coordinate : expectedCoordinates) {
            if (!expected.add(coordinate)) {
                throw new DependencyIntegrityException(
                    "Dependency declarations contain a duplicate coordinate"
                );
            }
        }
        final var locked = this.entriesByCoordinate.keySet();
        if (!locked.equals(expected)) {
            final var missing = new HashSet<>(expected);
            missing.removeAll(locked);
            final var extra = new HashSet<>(locked);
            extra.removeAll(expected);
            throw new DependencyIntegrityException(
                "Dependency lock mismatch: missing=" + missing.size() + ", unexpected=" + extra.size()
            );
        }
    }

    /**
     * Returns parsed entries in canonical order.
     *
     * @return immutable entries
     */
    @NotNull
    public List<DependencyLockEntry> entries() {
        return this.entries;
    }

    /**
     * Serializes this parsed manifest to canonical v1 form.
     *
     * @return canonical manifest content
     */
    @NotNull
    public String toCanonicalString() {
        final var builder = new StringBuilder(HEADER).append('\n')
            .append(COUNT_PREFIX).append(this.entries.size()).append('\n');
        for (final var entry : this.entries) {
            builder.append(entry.canonicalLine()).append('\n');
        }
        return builder.toString();
    }

    @NotNull
    private static DependencyLockEntry parseEntry(
        @NotNull final String line,
        @NotNull final RepositoryPolicy repositoryPolicy
    ) throws DependencyIntegrityException {

        final var parts = line.split("\\|", -1);
        if (parts.length != 4) {
            throw new DependencyIntegrityException("Malformed dependency lock entry");
        }

        final var algorithm = StrongDigestAlgorithm.parse(parts[0]);
        final URI repository;
        try {
            repository = repositoryPolicy.normalizeRepository(parts[1]);
        } catch (final IllegalArgumentException exception) {
            throw new DependencyIntegrityException(
                "Dependency lock contains an invalid repository",
                exception
            );
        }
        if (!repository.toASCIIString().equals(parts[1])) {
            throw new DependencyIntegrityException("Dependency lock repository is not canonical");
        }
        final var coordinate = DependencyCoordinate.parse(parts[2]);
        if (coordinate == null || !coordinate.toGavString().equals(parts[2])) {
            throw new DependencyIntegrityException("Dependency lock contains an invalid coordinate");
        }
        try {
            return new DependencyLockEntry(algorithm, repository, coordinate, parts[3]);
        } catch (final IllegalArgumentException exception) {
            throw new DependencyIntegrityException(
                "Dependency lock contains a malformed strong digest",
                exception
            );
        }
    }

    private static int parseEntryCount(@NotNull final String value) throws DependencyIntegrityException {
        if (!value.matches("0|[1-9][0-9]*")) {
            throw new DependencyIntegrityException("Dependency lock entry count is malformed");
        }
        try {
            final var count = Integer.parseInt(value);
            if (count > MAX_ENTRIES) {
                throw new DependencyIntegrityException("Dependency lock contains too many entries");
            }
            return count;
        } catch (final NumberFormatException exception) {
            throw new DependencyIntegrityException("Dependency lock entry count is too large", exception);
        }
    }

    @NotNull
    private static String decodeUtf8(final byte @NotNull [] bytes) throws DependencyIntegrityException {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        } catch (final CharacterCodingException exception) {
            throw new DependencyIntegrityException("Dependency lock is not valid UTF-8", exception);
        }
    }

    @NotNull
    private static String normalizeLineEndings(@NotNull final String value)
        throws DependencyIntegrityException {

        final var normalized = value.replace("\r\n", "\n");
        if (normalized.indexOf('\r') >= 0 || normalized.indexOf('\u0000') >= 0) {
            throw new DependencyIntegrityException("Dependency lock contains invalid control characters");
        }
        return normalized;
    }
}

package de.selrelin.dependency.integrity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable snapshot of the exact artifact bytes that may enter the classloader.
 */
public final class RuntimeArtifactManifest {

    /**
     * Kept in the order given. paths() and requireVerified follow this same order.
     */
    private final List<Entry> artifactEntries;

    private RuntimeArtifactManifest(@NotNull final List<Entry> entries) {
        // Entry paths are already absolute and normalized, so relative and absolute spellings of
        // one location count as duplicates. Symbolic links are not resolved, so two links to one
        // file are not.
        final var uniquePaths = new HashSet<Path>();
        for (final var entry : entries) {
            if (!uniquePaths.add(entry.path())) {
                throw new IllegalArgumentException("Runtime artifact manifest contains a duplicate path");
            }
        }
        this.artifactEntries = List.copyOf(entries);
    }

    /**
     * Creates an empty runtime manifest.
     *
     * @return immutable empty manifest
     */
    @NotNull
    public static RuntimeArtifactManifest empty() {
        return new RuntimeArtifactManifest(List.of());
    }

    /**
     * Creates an immutable runtime manifest from trusted download evidence.
     *
     * @param entries immutable entries with unique absolute paths
     * @return created manifest
     */
    @NotNull
    public static RuntimeArtifactManifest of(@NotNull final List<Entry> entries) {
        Objects.requireNonNull(entries, "entries cannot be null");
        return new RuntimeArtifactManifest(entries);
    }

    /**
     * Returns checked runtime artifact entries.
     *
     * @return immutable entries
     */
    @NotNull
    public List<Entry> entries() {
        return this.artifactEntries;
    }

    /**
     * Returns staged paths in manifest order.
     *
     * @return immutable staged path list
     */
    @NotNull
    public List<Path> paths() {
        return this.artifactEntries.stream().map(Entry::path).toList();
    }

    /**
     * Returns the number of pinned runtime artifacts.
     *
     * @return artifact count
     */
    public int size() {
        return this.artifactEntries.size();
    }

    /**
     * Returns whether the manifest contains no runtime artifacts.
     *
     * @return true when empty
     */
    public boolean isEmpty() {
        return this.artifactEntries.isEmpty();
    }

    /**
     * Re-hashes every artifact and rejects a changed byte stream.
     *
     * @throws IOException when an artifact cannot be read
     * @throws DependencyIntegrityException when an artifact digest does not match
     */
    public void requireVerified() throws IOException, DependencyIntegrityException {
        // Stops at the first changed or unreadable artifact; later entries are not checked.
        for (final var entry : this.artifactEntries) {
            entry.requireVerified();
        }
    }

    /**
     * One runtime artifact path and the strong digest it must continue to satisfy.
     *
     * @param path staged artifact path
     * @param algorithm strong digest algorithm
     * @param digest canonical lowercase digest
     */
    public record Entry(
        @NotNull Path path,
        @NotNull StrongDigestAlgorithm algorithm,
        @NotNull String digest
    ) {
        /**
         * Creates a normalized runtime artifact entry.
         *
         * @param path artifact path
         * @param algorithm strong digest algorithm
         * @param digest canonical lowercase digest
         */
        public Entry(
            @NotNull final Path path,
            @NotNull final StrongDigestAlgorithm algorithm,
            @NotNull final String digest
        ) {
            // Absolute, normalized paths make equality independent of the working directory. The
            // manifest's duplicate check depends on this.
            this.path = Objects.requireNonNull(path, "path cannot be null").toAbsolutePath().normalize();
            this.algorithm = Objects.requireNonNull(algorithm, "algorithm cannot be null");
            this.digest = Objects.requireNonNull(digest, "digest cannot be null");
            // Same canonical rule as DependencyLockEntry. requireVerified decodes this string with
            // HexFormat, so malformed digests must never get that far.
            if (this.digest.length() != this.algorithm.hexadecimalLength()
                || !this.digest.matches("[0-9a-f]+")) {
                throw new IllegalArgumentException("Digest is not canonical for " + this.algorithm.lockName());
            }
        }

        /**
         * Creates an entry pinned to a lock entry's digest and verifies the artifact against it.
         *
         * @param path staged artifact path
         * @param lockEntry lock entry supplying algorithm and digest
         * @return verified runtime manifest entry
         * @throws IOException when the artifact cannot be read
         * @throws DependencyIntegrityException when the artifact does not match the lock entry
         */
        @NotNull
        public static Entry fromLock(
            @NotNull final Path path,
            @NotNull final DependencyLockEntry lockEntry
        ) throws IOException, DependencyIntegrityException {
            Objects.requireNonNull(lockEntry, "lockEntry cannot be null");
            // Verification runs before the entry is returned, so fromLock only yields an entry
            // whose file matched the lock at that moment.
            final var entry = new Entry(path, lockEntry.algorithm(), lockEntry.digest());
            entry.requireVerified();
            return entry;
        }

        /**
         * Captures an already approved artifact without any evidence from its download origin
         * by hashing its current bytes with SHA-256.
         *
         * @param path staged artifact path
         * @return captured runtime manifest entry
         * @throws IOException when the artifact cannot be read
         */
        @NotNull
        public static Entry capture(@NotNull final Path path) throws IOException {
            // Always SHA-256. The digest records only what the file holds now: it catches later
            // changes, but says nothing about whether the download was right.
            return new Entry(
                path,
                StrongDigestAlgorithm.SHA_256,
                RuntimeArtifactManifest.calculateDigest(path, StrongDigestAlgorithm.SHA_256)
            );
        }

        /**
         * Copies this digest constraint to a promoted path.
         *
         * @param promotedPath target path whose bytes are already proven
         * @return unverified retargeted entry
         */
        @NotNull
        public Entry at(@NotNull final Path promotedPath) {
            // Nothing is hashed here. The new path is checked only when requireVerified is later
            // called on the returned entry.
            return new Entry(promotedPath, this.algorithm, this.digest);
        }

        /**
         * Verifies this artifact path against the captured algorithm and digest.
         *
         * @throws IOException when the artifact cannot be read
         * @throws DependencyIntegrityException when the digest changed
         */
        public void requireVerified() throws IOException, DependencyIntegrityException {
            final var expected = HexFormat.of().parseHex(this.digest);
            final var actual = HexFormat.of().parseHex(
                RuntimeArtifactManifest.calculateDigest(this.path, this.algorithm)
            );
            // Digests are compared as decoded bytes in constant time, not as strings.
            if (!MessageDigest.isEqual(expected, actual)) {
                throw new DependencyIntegrityException(
                    "Runtime artifact changed before classloading: " + this.path
                );
            }
        }
    }

    @NotNull
    private static String calculateDigest(
        @NotNull final Path path,
        @NotNull final StrongDigestAlgorithm algorithm
    ) throws IOException {
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm.jcaName());
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Required strong digest is unavailable", exception);
        }
        final var buffer = new byte[65_536];

        try (var input = Files.newInputStream(path)) {
            var bytesRead = input.read(buffer);
            while (bytesRead != -1) {
                messageDigest.update(buffer, 0, bytesRead);
                bytesRead = input.read(buffer);
            }
        }
        // HexFormat.of() emits lowercase hex, for example 64 characters for SHA-256. That matches
        // the canonical form the Entry constructor demands.
        return HexFormat.of().formatHex(messageDigest.digest());
    }
}

package de.selrelin.dependency.integrity;

import de.selrelin.dependency.model.DependencyCoordinate;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Pins one coordinate to the repository that must supply it and to the digest its bytes must hash
 * to.
 */
public record DependencyLockEntry(@NotNull StrongDigestAlgorithm algorithm, @NotNull URI repository,
                                  @NotNull DependencyCoordinate coordinate, @NotNull String digest) {

    /**
     * Creates a lock entry from already canonical release data.
     *
     * @param algorithm strong digest algorithm
     * @param repository repository that must supply the artifact
     * @param coordinate release coordinate
     * @param digest canonical lowercase digest
     */
    public DependencyLockEntry(
        @NotNull final StrongDigestAlgorithm algorithm,
        @NotNull final URI repository,
        @NotNull final DependencyCoordinate coordinate,
        @NotNull final String digest
    ) {
        this.algorithm = Objects.requireNonNull(algorithm, "algorithm cannot be null");
        this.repository = Objects.requireNonNull(repository, "repository cannot be null");
        this.coordinate = Objects.requireNonNull(coordinate, "coordinate cannot be null");
        this.digest = Objects.requireNonNull(digest, "digest cannot be null");
        // Both length and charset are enforced. For SHA-256 the digest must be exactly 64
        // lowercase hex characters, so uppercase or truncated digests fail here. That guarantees
        // parseHex in verifies always gets well-formed input of the right size.
        if (this.digest.length() != this.algorithm.hexadecimalLength() || !this.digest.matches("[0-9a-f]+")) {
            throw new IllegalArgumentException("Digest is not canonical for " + this.algorithm.lockName());
        }
    }

    /**
     * Streams a file through the declared strong digest and compares it in constant time.
     *
     * @param file artifact to verify
     * @return whether the file matches this entry
     * @throws IOException when the file cannot be read
     */
    public boolean verifies(@NotNull final Path file) throws IOException {
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(this.algorithm.jcaName());
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Required strong digest is unavailable", exception);
        }

        // Reading in 64 KiB chunks keeps memory flat regardless of artifact size.
        final var buffer = new byte[65_536];
        try (var input = Files.newInputStream(file)) {
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, bytesRead);
            }
        }

        final var expected = HexFormat.of().parseHex(this.digest);
        final var actual = messageDigest.digest();
        // isEqual takes the same time wherever the first differing byte sits.
        return MessageDigest.isEqual(expected, actual);
    }

    /**
     * Returns the uniqueness key used to reject silent entry replacement.
     *
     * @return canonical identity key
     */
    @NotNull
    public String canonicalKey() {
        // The field order here (coordinate, repository, algorithm) differs from canonicalLine. The
        // manifest checks strict ascending order on this key, so reordering these fields changes
        // which lock files are accepted.
        return this.coordinate.toGavString()
            + '|' + this.repository.toASCIIString()
            + '|' + this.algorithm.lockName();
    }

    /**
     * Returns a canonical field line for this entry.
     *
     * @return canonical serialized entry
     */
    @NotNull
    public String canonicalLine() {
        return this.algorithm.lockName()
            + '|' + this.repository.toASCIIString()
            + '|' + this.coordinate.toGavString()
            + '|' + this.digest;
    }
}

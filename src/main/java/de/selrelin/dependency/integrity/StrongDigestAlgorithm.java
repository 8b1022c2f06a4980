package de.selrelin.dependency.integrity;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The closed set of digests a lock may use. Each carries its lock-file name, its JCA name and its
 * hex digest length.
 */
public enum StrongDigestAlgorithm {

    /**
     * SHA-256 lock algorithm.
     */
    SHA_256("sha256", "SHA-256", 64),

    /**
     * SHA-512 lock algorithm.
     */
    SHA_512("sha512", "SHA-512", 128);

    private final String lockName;
    private final String jcaName;
    /**
     * This is twice the digest byte length: 32 bytes give 64, and 64 bytes give 128.
     */
    private final int hexadecimalLength;

    StrongDigestAlgorithm(
        @NotNull final String lockName,
        @NotNull final String jcaName,
        final int hexadecimalLength
    ) {
        this.lockName = lockName;
        this.jcaName = jcaName;
        this.hexadecimalLength = hexadecimalLength;
    }

    /**
     * Parses a canonical lock algorithm name and rejects unsupported or weak digests.
     *
     * @param value canonical digest algorithm name
     * @return strong digest algorithm
     * @throws DependencyIntegrityException when the algorithm is unsupported or weak
     */
    @NotNull
    public static StrongDigestAlgorithm parse(@NotNull final String value)
        throws DependencyIntegrityException {

        // Uppercase or mixed-case names such as "SHA256" are rejected rather than folded, so
        // accepted locks spell each name exactly one way.
        if (!value.equals(value.toLowerCase(Locale.ROOT))) {
            throw new DependencyIntegrityException(
                "Digest algorithm must use its canonical lowercase name"
            );
        }
        for (final var algorithm : values()) {
            if (algorithm.lockName.equals(value)) {
                return algorithm;
            }
        }
        // Every other name ends here, including weaker digests.
        throw new DependencyIntegrityException("Dependency lock requires SHA-256 or stronger");
    }

    /**
     * Returns the canonical lock file algorithm name.
     *
     * @return lock algorithm identifier
     */
    @NotNull
    public String lockName() {
        return this.lockName;
    }

    /**
     * Returns the corresponding JCA digest algorithm name.
     *
     * @return JCA algorithm name
     */
    @NotNull
    public String jcaName() {
        return this.jcaName;
    }

    /**
     * @return lowercase hexadecimal digest length
     */
    public int hexadecimalLength() {
        return this.hexadecimalLength;
    }
}

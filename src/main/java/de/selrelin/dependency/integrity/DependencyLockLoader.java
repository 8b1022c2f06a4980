package de.selrelin.dependency.integrity;

import de.selrelin.dependency.repository.RepositoryPolicy;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;

/**
 * Finds and parses the single dependency lock that belongs to the code source of a given class.
 * The code source may be an exploded directory or a JAR.
 */
public final class DependencyLockLoader {

    private final RepositoryPolicy repositoryPolicy;

    /**
     * Creates a loader with the strict default repository policy.
     */
    public DependencyLockLoader() {
        this(RepositoryPolicy.strict());
    }

    /**
     * @param repositoryPolicy policy used to canonicalize lock repositories
     */
    public DependencyLockLoader(@NotNull final RepositoryPolicy repositoryPolicy) {
        this.repositoryPolicy = Objects.requireNonNull(repositoryPolicy, "repositoryPolicy cannot be null");
    }

    /**
     * Loads the mandatory lock from the canonical root package of an owning class loader.
     * A nested dependency resource can therefore never replace or shadow the root lock.
     *
     * @param anchorClass class from the consuming plugin or library owner
     * @return parsed dependency lock
     * @throws DependencyIntegrityException when exactly one valid root lock is unavailable
     */
    @NotNull
    public DependencyLockManifest load(@NotNull final Class<?> anchorClass) throws DependencyIntegrityException {
        return this.load(anchorClass, DependencyLockManifest.RESOURCE_PATH);
    }

    /**
     * Loads the mandatory lock from an explicit root-package resource path and the exact code source
     * that owns the anchor class. Classpath scanning across multiple owners is not used.
     *
     * @param anchorClass class from the consuming owner
     * @param resourcePath dependency-free relative resource path
     * @return parsed dependency lock
     * @throws DependencyIntegrityException when exactly one valid root lock is unavailable
     */
    @NotNull
    public DependencyLockManifest load(
        @NotNull final Class<?> anchorClass,
        @NotNull final String resourcePath
    ) throws DependencyIntegrityException {

        final var normalizedResource = normalizeResourcePath(resourcePath);
        final var codeSource = anchorClass.getProtectionDomain().getCodeSource();
        final var location = codeSource == null ? null : codeSource.getLocation();
        // Only file: locations are accepted, because the owner must map to a local path. A missing
        // code source, or any other protocol, fails before anything is read.
        if (location == null || !"file".equalsIgnoreCase(location.getProtocol())) {
            throw new DependencyIntegrityException("Dependency lock owner has no trusted file code source");
        }

        try {
            final var owner = Path.of(location.toURI());
            // An exploded class directory, as in an IDE run, is read from disk. Every other
            // location is opened as a JAR.
            return Files.isDirectory(owner)
                ? this.loadFromDirectory(owner, normalizedResource)
                : this.loadFromJar(owner, normalizedResource);
        } catch (final URISyntaxException exception) {
            throw new DependencyIntegrityException("Dependency lock owner code source is invalid", exception);
        }
    }

    /**
     * Loads the mandatory lock from a plugin JAR.
     *
     * @param jarPath plugin JAR file
     * @return parsed dependency lock
     * @throws DependencyIntegrityException when the lock is missing or invalid
     */
    @NotNull
    public DependencyLockManifest loadFromJar(@NotNull final Path jarPath) throws DependencyIntegrityException {
        return this.loadFromJar(jarPath, DependencyLockManifest.RESOURCE_PATH);
    }

    /**
     * Loads the mandatory lock from a plugin JAR and a dependency-free resource path.
     * Directory separators are normalized to JAR separators.
     *
     * @param jarPath plugin JAR file
     * @param resourcePath relative root resource path
     * @return parsed dependency lock
     * @throws DependencyIntegrityException when the lock is missing or invalid
     */
    @NotNull
    public DependencyLockManifest loadFromJar(
        @NotNull final Path jarPath,
        @NotNull final String resourcePath
    ) throws DependencyIntegrityException {

        final var normalizedResource = normalizeResourcePath(resourcePath);
        // Verification is enabled, so signatures in a signed JAR are checked when entries are
        // read.
        try (var jar = new JarFile(jarPath.toFile(), true)) {
            JarEntry lockEntry = null;
            var matches = 0;
            final var entries = jar.entries();
            // Every entry is scanned instead of a single name lookup. A JAR can list the same name
            // more than once, and a lookup would silently pick one of them.
            while (entries.hasMoreElements()) {
                final var entry = entries.nextElement();
                if (normalizedResource.equals(entry.getName())) {
                    lockEntry = entry;
                    matches++;
                }
            }

            // A directory entry carrying the lock's name is rejected too.
            if (matches != 1 || lockEntry == null || lockEntry.isDirectory()) {
                throw new DependencyIntegrityException("Plugin JAR must contain exactly one dependency lock");
            }
            try (var input = jar.getInputStream(lockEntry)) {
                return DependencyLockManifest.parse(input, this.repositoryPolicy);
            }
        } catch (final IOException exception) {
            throw new DependencyIntegrityException("Dependency lock JAR cannot be read", exception);
        }
    }

    @NotNull
    private DependencyLockManifest loadFromDirectory(
        @NotNull final Path owner,
        @NotNull final String resourcePath
    ) throws DependencyIntegrityException {
        // Normalizing after resolving collapses any remaining dot segments. The prefix check then
        // keeps the result inside the owner directory.
        final var lockPath = owner.resolve(resourcePath).normalize();
        if (!lockPath.startsWith(owner.toAbsolutePath().normalize())) {
            throw new DependencyIntegrityException("Dependency lock path escaped the owning code source");
        }
        if (!Files.isRegularFile(lockPath)) {
            throw new DependencyIntegrityException("Dependency lock is missing from the owning code source");
        }
        try (var input = Files.newInputStream(lockPath)) {
            return DependencyLockManifest.parse(input, this.repositoryPolicy);
        } catch (final IOException exception) {
            throw new DependencyIntegrityException("Dependency lock cannot be read", exception);
        }
    }

    @NotNull
    private static String normalizeResourcePath(@NotNull final String resourcePath) {
        // Backslashes become slashes and one leading slash is dropped. "\dependency\x.lock" and
        // "/dependency/x.lock" both become "dependency/x.lock".
        final var normalized = Objects.requireNonNull(resourcePath, "resourcePath cannot be null")
            .replace('\\', '/');
        final var withoutLeadingSlash = normalized.startsWith("/")
            ? normalized.substring(1)
            : normalized;
        // Any "..", even inside a name like "a..b", is refused. So are empty paths and paths
        // naming a directory.
        if (withoutLeadingSlash.isEmpty()
            || withoutLeadingSlash.endsWith("/")
            || withoutLeadingSlash.contains("..")) {
            // This is unchecked, unlike integrity failures, so it bypasses callers that only
            // handle DependencyIntegrityException.
            throw new IllegalArgumentException("Dependency lock resource path is invalid");
        }
        return withoutLeadingSlash;
    }
}

package de.selrelin.dependency.model;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Maven release coordinate. Its parts end up in URLs and file names, so each is limited to a
 * safe character set.
 *
 * @param groupId Maven group id
 * @param artifactId Maven artifact id
 * @param version Maven version
 */
public record DependencyCoordinate(@NotNull String groupId, @NotNull String artifactId, @NotNull String version) {

    private static final Pattern PART = Pattern.compile("[A-Za-z0-9_.+-]+");

    /**
     * Parses {@code group:artifact:version}, ignoring surrounding white space.
     *
     * @param value raw declaration
     * @return the coordinate, or null when the value is malformed
     */
    @Nullable
    public static DependencyCoordinate parse(@Nullable final String value) {
        if (value == null) {
            return null;
        }
        final var parts = value.trim().split(":", -1);
        if (parts.length != 3) {
            return null;
        }
        for (final var part : parts) {
            // ".." would let a part climb out of the repository path or the cache directory.
            if (!PART.matcher(part).matches() || part.contains("..")) {
                return null;
            }
        }
        return new DependencyCoordinate(parts[0], parts[1], parts[2]);
    }

    /**
     * @return {@code group:artifact:version}
     */
    @NotNull
    public String toGavString() {
        return this.groupId + ':' + this.artifactId + ':' + this.version;
    }

    /**
     * @return the artifact's jar file name, {@code artifact-version.jar}
     */
    @NotNull
    public String fileName() {
        return this.artifactId + '-' + this.version + ".jar";
    }

    /**
     * @return the jar's path below a Maven repository root
     */
    @NotNull
    public String repositoryPath() {
        return this.groupId.replace('.', '/') + '/' + this.artifactId + '/' + this.version + '/' + this.fileName();
    }
}

package de.selrelin.dependency.repository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which repositories a lock may pin and gives each its one canonical spelling.
 */
public final class RepositoryPolicy {

    private static final RepositoryPolicy STRICT = new RepositoryPolicy();

    private RepositoryPolicy() {
    }

    /**
     * @return the policy that admits absolute https repositories only
     */
    @NotNull
    public static RepositoryPolicy strict() {
        return STRICT;
    }

    /**
     * Canonicalizes a repository: lower-case scheme and host, no default port, a normalized path
     * ending in {@code /} so artifact paths resolve below it.
     *
     * @param repository raw repository URI
     * @return canonical repository URI
     * @throws IllegalArgumentException when the repository is invalid or not allowed
     */
    @NotNull
    public URI normalizeRepository(@NotNull final String repository) {
        final URI uri;
        try {
            uri = new URI(repository);
        } catch (final URISyntaxException exception) {
            throw new IllegalArgumentException("Repository is not a valid URI", exception);
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.isOpaque()) {
            throw new IllegalArgumentException("Repository must be an absolute https URI");
        }
        if (uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Repository must name a host and carry no credentials, query or fragment");
        }
        var path = uri.normalize().getPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (path.contains("..") || path.contains("//")) {
            throw new IllegalArgumentException("Repository path is not normalized");
        }
        if (!path.endsWith("/")) {
            path += "/";
        }
        try {
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT),
                    uri.getPort() == 443 ? -1 : uri.getPort(), path, null, null);
        } catch (final URISyntaxException exception) {
            throw new IllegalArgumentException("Repository is not a valid URI", exception);
        }
    }
}

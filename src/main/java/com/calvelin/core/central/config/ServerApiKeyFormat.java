package com.calvelin.core.central.config;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Validates the only managed CalveLin API key format accepted by the
 * shared Core integration.
 */
public final class ServerApiKeyFormat {

    /**
     * The key is "rc_v1_", then 22 characters from [A-Za-z0-9_-], an underscore, and 43 more from
     * the same set.
     */
    private static final Pattern VERSION_ONE = Pattern.compile(
            "^rc_v1_[A-Za-z0-9_-]{22}_[A-Za-z0-9_-]{43}$");

    private ServerApiKeyFormat() {
    }

    /**
     * @throws IllegalArgumentException if a non-blank key is not versioned rc_v1
     */
    public static @Nullable String normalizeOptional(final @Nullable String value) {
        // A null or blank value means no key is configured. Otherwise the trimmed value must
        // match, and the trimmed form is returned.
        if (value == null || value.isBlank()) {
            return null;
        }
        final String normalized = value.trim();
        if (!VERSION_ONE.matcher(normalized).matches()) {
            throw new IllegalArgumentException(
                    "CalveLin API key must use the versioned rc_v1 key format");
        }
        return normalized;
    }
}

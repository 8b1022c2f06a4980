/*
 * Turns a Bukkit configuration section into an immutable settings record for the Central client.
 * The compact constructor normalizes the API key and validates the base URL for every instance,
 * whether built by fromSection, disabled or directly, so a record only exists with a well-formed
 * key or null and an HTTPS (or opted-in loopback HTTP) base. fromSection reads values with
 * defaults and lower bounds and yields a disabled record when the section, URL or key is missing.
 * url appends endpoint paths to the normalized base, and toString hides the key.
 */
package com.calvelin.core.central.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parsed snapshot of the Central configuration section. The base URL and
 * API key are validated and normalized on construction.
 */
public record CentralConfig(
        boolean enabled,
        @NotNull                    URI baseUrl,
        @Nullable                   String apiKey,
        boolean allowInsecureLoopback,
        @NotNull                    Duration heartbeatInterval,
        @NotNull                    Duration connectTimeout,
        @NotNull                    Duration requestTimeout,
        boolean sharePlayerList,
        boolean autoConnectOnEnable,
        boolean disconnectOnDisable,
        boolean vanillaStatsEnabled,
        int vanillaPushBatchSize,
        boolean storeAutoClaim,
        int circuitBreakerThreshold,
        @NotNull Duration circuitBreakerCooldown
) {
    public CentralConfig {
        // Runs for every construction path, so a non-blank key that fails the rc_v1 pattern throws
        // IllegalArgumentException even from fromSection's disabled branch, i.e. even with enabled
        // set to false.
        apiKey = ServerApiKeyFormat.normalizeOptional(apiKey);
        baseUrl = validateBaseUrl(
                Objects.requireNonNull(baseUrl, "baseUrl cannot be null"),
                allowInsecureLoopback);
        Objects.requireNonNull(heartbeatInterval, "heartbeatInterval cannot be null");
        Objects.requireNonNull(connectTimeout, "connectTimeout cannot be null");
        Objects.requireNonNull(requestTimeout, "requestTimeout cannot be null");
        Objects.requireNonNull(circuitBreakerCooldown, "circuitBreakerCooldown cannot be null");
    }

    public static @NotNull CentralConfig disabled() {
        return new CentralConfig(
                false,
                URI.create("https://localhost/"),
                null,
                false,
                Duration.ofMinutes(5),
                Duration.ofSeconds(10),
                Duration.ofSeconds(30),
                false,
                false,
                false,
                false,
                500,
                false,
                3,
                Duration.ofMinutes(2)
        );
    }

    public static @NotNull CentralConfig fromSection(final @Nullable ConfigurationSection section) {
        if (section == null) return disabled();

        final String url = section.getString("baseUrl", "").trim();
        // A missing key reads as "", which keeps the record disabled and is later stored as null.
        final String key = section.getString("apiKey", "").trim();
        final boolean allowInsecureLoopback = section.getBoolean(
                "allowInsecureLoopback",
                false);
        final boolean explicitlyEnabled = section.getBoolean("enabled", true);
        // All three are needed: enabled (default true), a non-blank baseUrl and a non-blank
        // apiKey; for example, enabled true with an empty apiKey still gives a disabled record.
        final boolean enabled = explicitlyEnabled && !url.isBlank() && !key.isBlank();

        // The URL is parsed whenever it is non-blank, so a malformed or plain-HTTP baseUrl throws
        // even when enabled is false.
        final URI base = url.isBlank() ? URI.create("https://localhost/") : parseBaseUrl(url, allowInsecureLoopback);

        // The disabled record keeps base, key and heartbeat interval but ignores the configured
        // timeouts, flags and limits, using fixed defaults instead.
        if (!enabled) return new CentralConfig(
                false, base, key.isBlank() ? null : key, allowInsecureLoopback, Duration.ofMinutes(Math.max(1, section.getInt("heartbeatMinutes", 5))),
                Duration.ofSeconds(10), Duration.ofSeconds(30), false,
                false, false, false, 500, false, 3, Duration.ofMinutes(2));

        // Each number has a floor: heartbeatMinutes 0 becomes 1 minute, batchSize -3 becomes 1,
        // and cooldownSeconds 5 becomes 10 seconds. Dotted names such as "vanillaStats.enabled"
        // are read as nested paths under Bukkit's default '.' separator.
        return new CentralConfig(
                true,
                base,
                key,
                allowInsecureLoopback,
                Duration.ofMinutes(Math.max(1, section.getInt("heartbeatMinutes", 5))),
                Duration.ofSeconds(Math.max(1, section.getInt("connectTimeoutSeconds", 10))),
                Duration.ofSeconds(Math.max(1, section.getInt("requestTimeoutSeconds", 30))),
                section.getBoolean("sharePlayerList", false),
                section.getBoolean("autoConnectOnEnable", true),
                section.getBoolean("disconnectOnDisable", true),
                section.getBoolean("vanillaStats.enabled", true),
                Math.max(1, section.getInt("vanillaStats.batchSize", 500)),
                section.getBoolean("store.autoClaim", true),
                Math.max(1, section.getInt("circuitBreaker.threshold", 3)),
                Duration.ofSeconds(Math.max(10, section.getInt("circuitBreaker.cooldownSeconds", 120)))
        );
    }

    /** Resolves a path against {@code baseUrl}, stripping a trailing slash first. */
    public @NotNull URI url(final @NotNull String relativePath) {
        // A path without a leading slash gets one, so "api/x" and "/api/x" give the same URI; with
        // a base path of /root the result ends in /root/api/x.
        final String path = relativePath.startsWith("/") ? relativePath : "/" + relativePath;
        return URI.create(stripTrailingSlash(baseUrl.toString()) + path);
    }

    @Override
    public @NotNull String toString() {
        // Written out by hand so that logging the record never prints the key, which the generated
        // record toString would include.
        return "CentralConfig[enabled=" + enabled
                + ", baseUrl=" + baseUrl
                + ", apiKey=<redacted>"
                + ", allowInsecureLoopback=" + allowInsecureLoopback
                + ", heartbeatInterval=" + heartbeatInterval
                + ", connectTimeout=" + connectTimeout
                + ", requestTimeout=" + requestTimeout
                + ", sharePlayerList=" + sharePlayerList
                + ", autoConnectOnEnable=" + autoConnectOnEnable
                + ", disconnectOnDisable=" + disconnectOnDisable
                + ", vanillaStatsEnabled=" + vanillaStatsEnabled
                + ", vanillaPushBatchSize=" + vanillaPushBatchSize
                + ", storeAutoClaim=" + storeAutoClaim
                + ", circuitBreakerThreshold=" + circuitBreakerThreshold
                + ", circuitBreakerCooldown=" + circuitBreakerCooldown
                + "]";
    }

    private static @NotNull String stripTrailingSlash(final @NotNull String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private static @NotNull URI parseBaseUrl(final @NotNull String value,
                                             final boolean allowInsecureLoopback) {
        try {
            return validateBaseUrl(new URI(value), allowInsecureLoopback);
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("central.baseUrl is not a valid URI", exception);
        }
    }

    private static @NotNull URI validateBaseUrl(final @NotNull URI baseUrl,
                                                final boolean allowInsecureLoopback) {
        // A scheme-less value fails isAbsolute, a host Java's URI cannot parse as a server name
        // (for example one containing an underscore) has a null host, and port 0 is rejected while
        // an absent port (-1) is allowed.
        if (!baseUrl.isAbsolute() || baseUrl.getHost() == null || baseUrl.getPort() == 0) {
            throw new IllegalArgumentException("central.baseUrl must be absolute and include a valid host");
        }
        // The rebuilt URI below passes null for user info, query and fragment, so rejecting them
        // here means none is silently dropped.
        if (baseUrl.getUserInfo() != null || baseUrl.getQuery() != null || baseUrl.getFragment() != null) {
            throw new IllegalArgumentException("central.baseUrl must not contain user info, a query, or a fragment");
        }
        final String scheme = baseUrl.getScheme().toLowerCase(Locale.ROOT);
        final boolean https = "https".equals(scheme);
        final boolean insecureLoopback = allowInsecureLoopback
                && "http".equals(scheme)
                && isLiteralLoopback(baseUrl.getHost());
        if (!https && !insecureLoopback) {
            throw new IllegalArgumentException(
                    "central.baseUrl must use HTTPS; development HTTP requires an explicit loopback-only flag");
        }

        final String rawPath = baseUrl.getRawPath() == null ? "" : baseUrl.getRawPath();
        final String lowerRawPath = rawPath.toLowerCase(Locale.ROOT);
        // Checks run on the raw path and in lowercase, so encoded slashes, backslashes and dots
        // are caught in either case, e.g. "%2F" or "%2e%2e". The normalize comparison rejects any
        // path containing "." or ".." segments that would change once resolved.
        if (rawPath.contains("\\")
                || lowerRawPath.contains("%2f")
                || lowerRawPath.contains("%5c")
                || lowerRawPath.contains("%2e")
                || !baseUrl.normalize().getRawPath().equals(rawPath)) {
            throw new IllegalArgumentException("central.baseUrl contains an ambiguous path");
        }
        final String decodedPath = baseUrl.getPath() == null ? "" : baseUrl.getPath();
        // The decoded path "/" becomes empty and "/root/" becomes "/root", so url() can always
        // append a path starting with "/". The rebuild lowercases scheme and host, keeps the port
        // (-1 meaning none) and drops everything else.
        final String normalizedPath = decodedPath.equals("/") ? "" : stripTrailingSlash(decodedPath);
        try {
            return new URI(
                    scheme,
                    null,
                    baseUrl.getHost().toLowerCase(Locale.ROOT),
                    baseUrl.getPort(),
                    normalizedPath,
                    null,
                    null);
        } catch (URISyntaxException exception) {
            throw new IllegalArgumentException("central.baseUrl could not be normalized", exception);
        }
    }

    private static boolean isLiteralLoopback(final @NotNull String host) {
        final String normalized = host.startsWith("[") && host.endsWith("]")
                ? host.substring(1, host.length() - 1)
                : host;
        return "localhost".equalsIgnoreCase(normalized)
                || "127.0.0.1".equals(normalized)
                || "::1".equals(normalized)
                || "0:0:0:0:0:0:0:1".equals(normalized);
    }

    public @NotNull URI baseUrl() {
        return this.baseUrl;
    }

    /**
     * Null when the key is unset or blank; otherwise the trimmed key that matched the rc_v1
     * pattern.
     */
    public @Nullable String apiKey() {
        return this.apiKey;
    }

    public @NotNull Duration heartbeatInterval() {
        return this.heartbeatInterval;
    }

    public @NotNull Duration connectTimeout() {
        return this.connectTimeout;
    }

    public @NotNull Duration requestTimeout() {
        return this.requestTimeout;
    }

    public @NotNull Duration circuitBreakerCooldown() {
        return this.circuitBreakerCooldown;
    }
}

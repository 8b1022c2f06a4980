package com.calvelin.core.velocity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * Persists the proxy-local and shared networking settings used by {@link RCoreVelocity}.
 *
 * <p>When no configuration exists, a legacy one is copied if present; otherwise the defaults are
 * written.</p>
 *
 * @param networkId networking namespace shared by cooperating servers
 * @param proxyId proxy identifier used in Redis-backed presence entries
 * @param mode relay backend selected for the proxy
 * @param channel Velocity plugin-message channel used by backend servers
 * @param sharedSecret shared secret used by the network protocol codec
 * @param redisUri Redis connection URI for Redis-backed mode
 * @param redisPrefix namespace prefix applied to Redis keys and channels
 * @param presenceTtlSeconds lifetime of Redis-backed player presence entries
 * @param heartbeatSeconds heartbeat interval refreshing Redis-backed presence
 * @param combatReconnectSeconds how long after a combat hit a player is sent back to that server; 0 disables it
 */
record RCoreVelocityConfig(
        String networkId,
        String proxyId,
        Mode mode,
        String channel,
        String sharedSecret,
        String redisUri,
        String redisPrefix,
        int presenceTtlSeconds,
        int heartbeatSeconds,
        int combatReconnectSeconds
) {

    private static final int MINIMUM_SECRET_BYTES = 16;

    private static final String LEGACY_DATA_DIRECTORY = "raindropnetwork";

    enum Mode {
        VELOCITY,
        REDIS
    }

    static RCoreVelocityConfig load(final Path dataDirectory) throws IOException {
        Files.createDirectories(dataDirectory);
        final Path path = dataDirectory.resolve("config.properties");
        // Defaults are loaded first and the file overlays them, so a key missing from the file
        // keeps its default.
        final Properties properties = defaults();
        // Only when config.properties is missing: a legacy file in the sibling directory is
        // copied, not moved, otherwise the defaults are written. An existing file is never
        // overwritten.
        if (Files.notExists(path)) {
            final Path legacyPath = dataDirectory.resolveSibling(LEGACY_DATA_DIRECTORY)
                    .resolve("config.properties");
            if (Files.isRegularFile(legacyPath)) {
                Files.copy(legacyPath, path);
            } else {
                try (OutputStream output = Files.newOutputStream(path)) {
                    properties.store(output, "RCore Velocity networking");
                }
            }
        }
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        }

        final Mode mode;
        try {
            // Trimmed and case-insensitive, so " redis " selects REDIS; any other value stops
            // startup.
            mode = Mode.valueOf(properties.getProperty("mode", "VELOCITY").trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException exception) {
            throw new IOException("mode must be VELOCITY or REDIS", exception);
        }

        final String secret = properties.getProperty("shared-secret", "");
        // Counted in UTF-8 bytes, not characters: 16 ASCII characters pass, and so do 8 characters
        // of two bytes each.
        if (secret.getBytes(StandardCharsets.UTF_8).length < MINIMUM_SECRET_BYTES) {
            throw new IOException("shared-secret must contain at least 16 UTF-8 bytes");
        }

        // The channel is not validated here; a malformed one fails when RCoreVelocity builds its
        // channel identifier.
        return new RCoreVelocityConfig(
                required(properties, "network-id"),
                required(properties, "proxy-id"),
                mode,
                properties.getProperty("channel", "raindrop:network").trim(),
                secret,
                properties.getProperty("redis-uri", "redis://127.0.0.1:6379/0").trim(),
                properties.getProperty("redis-prefix", "raindrop").trim(),
                positive(properties, "presence-ttl-seconds", 30),
                positive(properties, "heartbeat-seconds", 10),
                nonNegative(properties, "combat-reconnect-seconds", 10)
        );
    }

    private static Properties defaults() {
        final Properties properties = new Properties();
        properties.setProperty("network-id", "default");
        properties.setProperty("proxy-id", "velocity-1");
        properties.setProperty("mode", "VELOCITY");
        properties.setProperty("channel", "raindrop:network");
        properties.setProperty("shared-secret", "");
        properties.setProperty("redis-uri", "redis://127.0.0.1:6379/0");
        properties.setProperty("redis-prefix", "raindrop");
        properties.setProperty("presence-ttl-seconds", "30");
        properties.setProperty("heartbeat-seconds", "10");
        properties.setProperty("combat-reconnect-seconds", "10");
        return properties;
    }

    /**
     * Missing or whitespace-only values stop startup.
     */
    private static String required(final Properties properties, final String key) throws IOException {
        final String value = properties.getProperty(key, "").trim();
        if (value.isEmpty()) {
            throw new IOException(key + " cannot be blank");
        }
        return value;
    }

    /**
     * Values below 1 become 1, and non-numeric text uses the fallback: "0" gives 1, "abc" for the
     * TTL gives 30.
     */
    private static int positive(final Properties properties, final String key, final int fallback) {
        try {
            return Math.max(1, Integer.parseInt(properties.getProperty(key, Integer.toString(fallback))));
        } catch (final NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Negative values become 0, which for combat-reconnect-seconds disables the feature;
     * non-numeric text uses the fallback.
     */
    private static int nonNegative(final Properties properties, final String key, final int fallback) {
        try {
            return Math.max(0, Integer.parseInt(properties.getProperty(key, Integer.toString(fallback))));
        } catch (final NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the Redis Pub/Sub channel reserved for this logical network.
     *
     * @return Redis channel name
     */
    String eventChannel() {
        // With prefix raindrop and network default this is raindrop:default:events.
        return this.redisPrefix + ':' + this.networkId + ":events";
    }

    /**
     * Returns the Redis key storing the network-wide presence of a player.
     *
     * @param playerUuid player whose presence key is requested
     * @return Redis key
     */
    String presenceKey(final UUID playerUuid) {
        // With prefix raindrop and network default this is raindrop:default:presence:<uuid>.
        return this.redisPrefix + ':' + this.networkId + ":presence:" + playerUuid;
    }

}

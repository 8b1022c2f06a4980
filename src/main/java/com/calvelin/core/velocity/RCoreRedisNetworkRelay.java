package com.calvelin.core.velocity;

import io.lettuce.core.RedisClient;
import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.SetArgs;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Redis relay of the proxy on Lettuce: event frames over Pub/Sub and the presence index as keys
 * with a TTL. The packaged jar refers to the relocated Lettuce that the runtime loader provides.
 */
final class RCoreRedisNetworkRelay implements RCoreVelocity.RedisRelay {

    private static final RedisCodec<String, byte[]> CODEC = RedisCodec.of(StringCodec.UTF8, ByteArrayCodec.INSTANCE);
    // Deletes the key only while it still holds the value this proxy wrote, in one atomic step.
    private static final String COMPARE_AND_DELETE =
            "if redis.call('GET', KEYS[1]) == ARGV[1] then return redis.call('DEL', KEYS[1]) else return 0 end";

    private final RCoreVelocityConfig config;
    private final RedisClient client;
    private final StatefulRedisConnection<String, byte[]> connection;
    private final StatefulRedisPubSubConnection<String, byte[]> subscription;

    /**
     * Connects and subscribes to the event channel at once, so a Redis that cannot be reached
     * stops startup.
     *
     * @param config proxy configuration
     * @param frameConsumer receives every frame published on the event channel, echoes included
     */
    RCoreRedisNetworkRelay(final RCoreVelocityConfig config, final Consumer<byte[]> frameConsumer) {
        this.config = config;
        this.client = RedisClient.create(config.redisUri());
        try {
            this.connection = this.client.connect(CODEC);
            this.subscription = this.client.connectPubSub(CODEC);
            this.subscription.addListener(new RedisPubSubAdapter<>() {
                @Override
                public void message(final String channel, final byte[] message) {
                    frameConsumer.accept(message);
                }
            });
            this.subscription.sync().subscribe(config.eventChannel());
        } catch (final RuntimeException exception) {
            this.client.shutdown();
            throw exception;
        }
    }

    @Override
    public CompletableFuture<Void> publish(final byte[] frame) {
        return this.connection.async().publish(this.config.eventChannel(), frame)
                .toCompletableFuture().thenApply(ignored -> null);
    }

    @Override
    public CompletableFuture<Void> updatePresence(final UUID playerUuid, final String serverId, final String leaseToken) {
        // The same value RCoreVelocity keeps, so removePresence can compare it.
        final String value = this.config.proxyId() + "|" + serverId + "|" + leaseToken;
        return this.connection.async().set(this.config.presenceKey(playerUuid), value.getBytes(StandardCharsets.UTF_8),
                SetArgs.Builder.ex(this.config.presenceTtlSeconds())).toCompletableFuture().thenApply(ignored -> null);
    }

    @Override
    public CompletableFuture<Optional<String>> findServer(final UUID playerUuid) {
        return this.connection.async().get(this.config.presenceKey(playerUuid)).toCompletableFuture().thenApply(value -> {
            final String[] parts = value == null ? new String[0] : new String(value, StandardCharsets.UTF_8).split("\\|", -1);
            return parts.length == 3 ? Optional.of(parts[1]) : Optional.empty();
        });
    }

    @Override
    public CompletableFuture<Void> removePresence(final UUID playerUuid, final String expectedValue) {
        return this.connection.async().<Long>eval(COMPARE_AND_DELETE, ScriptOutputType.INTEGER,
                new String[] {this.config.presenceKey(playerUuid)}, expectedValue.getBytes(StandardCharsets.UTF_8))
                .toCompletableFuture().thenApply(ignored -> null);
    }

    @Override
    public void close() {
        this.subscription.close();
        this.connection.close();
        this.client.shutdown();
    }
}

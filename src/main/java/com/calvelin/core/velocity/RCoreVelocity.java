/*
 * Relays signed network events between backend servers through a Velocity plugin channel and, in
 * Redis mode, between proxies through a relay. Each message from a backend is decoded, checked
 * against its sending server, deduplicated by event id, then either answered by the proxy
 * (presence lookups, transfers), recorded as a combat hit that steers the player's next initial
 * server, or sent to the servers hosting its recipients and published to Redis. Frames arriving
 * from Redis pass through the same decode, dedupe and local routing. onInitialize must succeed
 * first, setting config, codec, channel, relay and heartbeat, and the running flag gates every
 * handler. stopRuntime clears all of this, including the three shared maps for dedupe, presence
 * leases and recent combat.
 */
package com.calvelin.core.velocity;

import com.google.inject.Inject;
import com.calvelin.rnetwork.NetworkEventEnvelope;
import com.calvelin.rnetwork.NetworkProtocolCodec;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.scheduler.ScheduledTask;

import de.selrelin.dependency.DependencyLoadRequest;
import de.selrelin.dependency.JEDependency;
import de.selrelin.dependency.integrity.DependencyIntegrityException;
import de.selrelin.dependency.integrity.RuntimeArtifactManifest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.slf4j.Logger;

/**
 * Velocity networking loader of RCore: relays network events between backend servers over the proxy
 * plugin channel and, in Redis mode, across proxies. A dedupe cache makes sure an event arriving over
 * several relay paths is consumed once, and a {@code player -> server} presence index is kept in Redis.
 */
public final class RCoreVelocity {

    /**
     * Envelopes with this module id are handled by the proxy itself and are never routed to other
     * servers.
     */
    private static final String CONTROL_MODULE = "rnetwork";
    private static final String PRESENCE_REQUEST = "presence.request";
    private static final String PRESENCE_RESPONSE = "presence.response";
    private static final String TRANSFER_REQUEST = "transfer.request";
    private static final String TRANSFER_RESPONSE = "transfer.response";
    /**
     * Module and event type that together mark a combat hit, which is recorded rather than
     * delivered to recipients.
     */
    private static final String COMBAT_MODULE = "rcore";
    private static final String COMBAT_HIT = "combat.hit";
    /**
     * Accepted event ids older than 300 000 ms are purged, so the same id arriving after that
     * window is accepted again.
     */
    private static final long DEDUPE_MILLIS = TimeUnit.MINUTES.toMillis(5L);
    /**
     * The dedupe sweep runs at most once every 60 000 ms, triggered by accepted events rather than
     * by a timer.
     */
    private static final long DEDUPE_CLEANUP_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1L);

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    private final RedisRelayFactory redisRelayFactory;
    private final RuntimeDependencyLoader dependencyLoader;
    /**
     * Monotonic clock used only for combat expiry; the dedupe map uses wall-clock milliseconds
     * instead.
     */
    private final LongSupplier nanoClock;
    /**
     * Event id mapped to the wall-clock millisecond at which it was first accepted.
     */
    private final Map<UUID, Long> receivedEvents = new ConcurrentHashMap<>();
    /**
     * Last presence value written for each player, in the form proxyId|serverId|leaseToken, kept
     * so disconnect can name the exact entry to remove.
     */
    private final Map<UUID, String> presenceValues = new ConcurrentHashMap<>();
    /**
     * Player id mapped to the server of their latest accepted combat hit and the nanoClock time of
     * that hit.
     */
    private final Map<UUID, RecentCombat> recentCombat = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first accepted event always triggers a sweep.
     */
    private final AtomicLong nextDedupeCleanupAt = new AtomicLong();
    private RCoreVelocityConfig config;
    private NetworkProtocolCodec codec;
    private MinecraftChannelIdentifier channel;
    private RedisRelay redis;
    private ScheduledTask presenceHeartbeat;
    /**
     * Volatile because scheduler tasks, relay callbacks and future completions read it outside the
     * event that set it.
     */
    private volatile boolean running;
    /**
     * Set only by onShutdown, and it blocks any later initialization.
     */
    private boolean closed;

    @FunctionalInterface
    interface RedisRelayFactory {

        /**
         * The consumer receives raw frames from other proxies; onInitialize passes
         * routeRedisFrame.
         */
        RedisRelay create(RCoreVelocityConfig config, Consumer<byte[]> frameConsumer);
    }

    @FunctionalInterface
    interface RuntimeDependencyLoader {

        /**
         * The returned manifest must pass requireVerified before its paths are added to the plugin
         * classpath.
         */
        RuntimeArtifactManifest load(Path dataDirectory);
    }

    interface RedisRelay extends AutoCloseable {

        CompletableFuture<Void> publish(byte[] frame);

        /**
         * Only the lease token is sent; the full value kept in presenceValues also carries the
         * proxy id.
         */
        CompletableFuture<Void> updatePresence(UUID playerUuid, String serverId, String leaseToken);

        CompletableFuture<Optional<String>> findServer(UUID playerUuid);

        /**
         * Receives the full proxyId|serverId|leaseToken value that this proxy last wrote for the
         * player.
         */
        CompletableFuture<Void> removePresence(UUID playerUuid, String expectedValue);

        @Override
        void close();
    }

    @Inject
    public RCoreVelocity(
            final ProxyServer proxy,
            final Logger logger,
            final @DataDirectory Path dataDirectory
    ) {
        // Velocity's injection path: it loads the real Redis dependencies, and the null factory
        // makes onInitialize build RCoreRedisNetworkRelay directly.
        this(proxy, logger, dataDirectory, RCoreVelocity::loadRedisRuntime, null);
    }

    RCoreVelocity(
            final ProxyServer proxy,
            final Logger logger,
            final Path dataDirectory,
            final RedisRelayFactory redisRelayFactory
    ) {
        // Skips dependency loading by returning an empty manifest, so no classpath entries are
        // added.
        this(proxy, logger, dataDirectory, ignored -> RuntimeArtifactManifest.empty(), redisRelayFactory);
    }

    RCoreVelocity(
            final ProxyServer proxy,
            final Logger logger,
            final Path dataDirectory,
            final RuntimeDependencyLoader dependencyLoader,
            final RedisRelayFactory redisRelayFactory
    ) {
        this(proxy, logger, dataDirectory, dependencyLoader, redisRelayFactory, System::nanoTime);
    }

    RCoreVelocity(
            final ProxyServer proxy,
            final Logger logger,
            final Path dataDirectory,
            final RuntimeDependencyLoader dependencyLoader,
            final RedisRelayFactory redisRelayFactory,
            final LongSupplier nanoClock
    ) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.dependencyLoader = dependencyLoader;
        this.redisRelayFactory = redisRelayFactory;
        this.nanoClock = nanoClock;
    }

    /**
     * Loads configuration and, when Redis is configured, verifies and mounts it before exposing the proxy
     * channel to any backend.
     *
     * @param event Velocity initialization event for the proxy
     */
    @Subscribe
    public void onInitialize(final ProxyInitializeEvent event) {
        // A second initialize, or one after shutdown, does nothing.
        if (this.running || this.closed) {
            return;
        }

        try {
            this.config = RCoreVelocityConfig.load(this.dataDirectory);
            this.codec = new NetworkProtocolCodec(this.config.sharedSecret());
            final MinecraftChannelIdentifier configuredChannel =
                    MinecraftChannelIdentifier.from(this.config.channel());

            if (this.config.mode() == RCoreVelocityConfig.Mode.REDIS) {
                // requireVerified throws DependencyIntegrityException on failure, which reaches
                // the catch below before any path is added to the classpath or any relay is built.
                final RuntimeArtifactManifest runtimeManifest = this.dependencyLoader.load(this.dataDirectory);
                runtimeManifest.requireVerified();
                for (final Path dependency : runtimeManifest.paths()) {
                    this.proxy.getPluginManager().addToClasspath(this, dependency);
                }
                // The relay is built only after its dependencies are on the classpath.
                this.redis =
                        this.redisRelayFactory == null
                                ? new RCoreRedisNetworkRelay(this.config, this::routeRedisFrame)
                                : this.redisRelayFactory.create(this.config, this::routeRedisFrame);
            }

            // The channel is registered only after the config and relay are ready, so a failure
            // above never leaves backends with an open channel. running turns true only after
            // that.
            this.proxy.getChannelRegistrar().register(configuredChannel);
            this.channel = configuredChannel;
            this.running = true;
            this.presenceHeartbeat = this.proxy.getScheduler()
                    .buildTask(this, this::heartbeatPresence)
                    .repeat(this.config.heartbeatSeconds(), TimeUnit.SECONDS)
                    .schedule();
            this.logger.info(
                    "RCore loaded using the Velocity loader for network functionality in {} mode for network {}",
                    this.config.mode(),
                    this.config.networkId()
            );
        } catch (final IOException | DependencyIntegrityException | RuntimeException | LinkageError exception) {
            // LinkageError is caught as well as exceptions, since classes from the loaded
            // dependencies may fail to link. stopRuntime undoes any partial setup and leaves
            // running false.
            stopRuntime();
            this.logger.error("RCore networking could not start: {}", exception.getMessage());
        }
    }

    private static RuntimeArtifactManifest loadRedisRuntime(final Path dataDirectory) {
        // The map gives a shaded package for each bundled library package, keyed by names built at
        // runtime with packageName.
        return JEDependency.load(new DependencyLoadRequest(
                dataDirectory,
                RCoreVelocity.class,
                "/dependency/velocity/dependencies.yml",
                "/dependency/velocity/dependencies.lock",
                "velocity-redis",
                Map.of(
                        packageName("io", "lettuce"),
                        "com.calvelin.core.libs.lettuce",
                        packageName("io", "netty"),
                        "com.calvelin.core.libs.netty",
                        packageName("reactor"),
                        "com.calvelin.core.libs.reactor",
                        packageName("org", "reactivestreams"),
                        "com.calvelin.core.libs.reactivestreams"
                )
        ));
    }

    /**
     * Joins segments with dots, for example ("io", "lettuce") gives "io.lettuce".
     */
    private static String packageName(final String... segments) {
        return String.join(".", segments);
    }

    /**
     * Accepts only backend-originated plugin-channel messages, consumes each event once, and forwards it to
     * local recipients and, when Redis is configured, to other proxies.
     *
     * @param event Velocity plugin-message event
     */
    @Subscribe
    public void onPluginMessage(final PluginMessageEvent event) {
        // Messages on other channels, or any message while stopped, are left untouched for other
        // listeners.
        if (!this.running || this.channel == null || !this.channel.equals(event.getIdentifier())) {
            return;
        }

        // Marked handled before any validation, so even a rejected message is not forwarded past
        // the proxy.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        // Only a backend ServerConnection may send on this channel; a message coming from a client
        // is dropped here.
        if (!(event.getSource() instanceof final ServerConnection source)) {
            this.logger.warn("Rejected Raindrop network message whose source was not a backend server");
            return;
        }

        final NetworkEventEnvelope envelope;
        try {
            // Decoding is checked against the configured network id and the current time, and
            // throws IllegalArgumentException or SecurityException for input it refuses.
            envelope = this.codec.decode(
                    event.getData(),
                    this.config.networkId(),
                    System.currentTimeMillis()
            );
        } catch (final IllegalArgumentException | SecurityException exception) {
            this.logger.warn("Rejected invalid Raindrop network message from {}: {}",
                    source.getServerInfo().getName(),
                    exception.getMessage()
            );
            return;
        }

        // The envelope must name the backend that actually delivered it, so one server cannot
        // speak for another.
        if (!source.getServerInfo().getName().equals(envelope.sourceServerId())) {
            this.logger.warn("Rejected Raindrop network message with mismatched source route from {}",
                    source.getServerInfo().getName()
            );
            return;
        }

        // Dedupe runs only after validation, so a rejected message never takes up an event id.
        if (!acceptOnce(envelope.eventId())) {
            return;
        }

        if (CONTROL_MODULE.equals(envelope.moduleId())) {
            handleControl(source, envelope);
        } else if (isCombatHit(envelope)) {
            // A combat hit is published to Redis only when it was recorded here, and it is never
            // routed to local recipients. The carrier is the player whose connection delivered the
            // message.
            if (recordCombatHit(envelope, source.getPlayer().getUniqueId()) && this.redis != null) {
                this.redis.publish(this.codec.encode(envelope)).exceptionally(throwable -> {
                    this.logger.warn("Redis combat event publish failed: {}", throwable.getMessage());
                    return null;
                });
            }
        } else {
            // One re-encoded frame is used for both local routing and Redis, so both see identical
            // bytes.
            final byte[] frame = this.codec.encode(envelope);
            routeLocal(frame);
            if (this.redis != null) {
                this.redis.publish(frame).exceptionally(throwable -> {
                    this.logger.warn("Redis event publish failed: {}", throwable.getMessage());
                    return null;
                });
            }
        }
    }

    /**
     * Updates the TTL-scoped ownership record after a player reaches a backend server.
     *
     * @param event Velocity server-connected event
     */
    @Subscribe
    public void onServerConnected(final ServerConnectedEvent event) {
        final String serverId = event.getServer().getServerInfo().getName();
        // A combat record survives only when the player lands on the server of the hit. For
        // example, a hit on "survival" followed by a connect to "lobby" drops the record.
        this.recentCombat.computeIfPresent(
                event.getPlayer().getUniqueId(),
                (ignored, combat) -> combat.serverId().equals(serverId) ? combat : null
        );
        updatePresence(event.getPlayer(), serverId);
    }

    @Subscribe
    public void onChooseInitialServer(final PlayerChooseInitialServerEvent event) {
        // running is checked first because config is null while stopped. A value of 0 turns the
        // feature off.
        if (!this.running || this.config.combatReconnectSeconds() == 0) {
            return;
        }
        final UUID playerId = event.getPlayer().getUniqueId();
        final RecentCombat combat = this.recentCombat.get(playerId);
        if (combat == null) {
            return;
        }
        if (expired(combat, this.nanoClock.getAsLong())) {
            // The two-argument remove deletes only this exact record, so a newer hit stored
            // meanwhile is kept.
            this.recentCombat.remove(playerId, combat);
            return;
        }
        // If no server with that name is registered, the proxy's default choice is left unchanged.
        this.proxy.getServer(combat.serverId()).ifPresent(event::setInitialServer);
    }

    /**
     * Removes the presence lease owned by this proxy when a player disconnects.
     *
     * @param event Velocity disconnect event
     */
    @Subscribe
    public void onDisconnect(final DisconnectEvent event) {
        if (this.redis == null) {
            return;
        }

        // The local value is removed even if the Redis call fails, and removal errors are
        // swallowed.
        final String expected = this.presenceValues.remove(event.getPlayer().getUniqueId());
        if (expected != null) {
            this.redis.removePresence(event.getPlayer().getUniqueId(), expected).exceptionally(throwable -> null);
        }
    }

    @Subscribe
    public void onShutdown(final ProxyShutdownEvent event) {
        // Shutdown is idempotent, and closed then also blocks any later onInitialize.
        if (this.closed) {
            return;
        }
        this.closed = true;
        stopRuntime();
    }

    /**
     * Control events of any other type are ignored.
     */
    private void handleControl(final ServerConnection source, final NetworkEventEnvelope envelope) {
        if (PRESENCE_REQUEST.equals(envelope.eventType())) {
            handlePresenceRequest(source, envelope);
        } else if (TRANSFER_REQUEST.equals(envelope.eventType())) {
            handleTransferRequest(source, envelope);
        }
    }

    private void handlePresenceRequest(final ServerConnection source, final NetworkEventEnvelope request) {
        // The "players" payload is a comma-separated UUID list; a missing or blank value yields an
        // empty response.
        final List<UUID> requested = parseUuids(request.payload().get("players"));
        // Concurrent because the Redis lookups below write their results from completion threads.
        final Map<String, String> payload = new ConcurrentHashMap<>();
        payload.put("request_id", request.eventId().toString());

        final List<CompletableFuture<Void>> lookups = new ArrayList<>();
        for (final UUID playerUuid : requested) {
            final Optional<Player> local = this.proxy.getPlayer(playerUuid);
            // A player connected to this proxy is answered from the proxy itself; otherwise the
            // answer comes from Redis, if configured.
            if (local.isPresent() && local.get().getCurrentServer().isPresent()) {
                payload.put(
                        "player." + playerUuid,
                        local.get().getCurrentServer().get().getServerInfo().getName()
                );
            } else if (this.redis != null) {
                // Players found in neither place are left out of the response rather than sent
                // with an empty value.
                lookups.add(this.redis.findServer(playerUuid).thenAccept(server ->
                        server.ifPresent(value -> payload.put("player." + playerUuid, value))
                ));
            }
        }

        // whenComplete also runs when a lookup failed, so the response still goes out with
        // whatever results arrived.
        CompletableFuture.allOf(lookups.toArray(CompletableFuture[]::new)).whenComplete((ignored, throwable) -> {
            // If the runtime stopped while lookups ran, channel and codec may already be null, so
            // no reply is sent.
            if (!this.running) {
                return;
            }
            final Player carrier = source.getPlayer();
            // The response is addressed to the carrying player and returned to the requesting
            // server, with request_id linking it to the request.
            final NetworkEventEnvelope response = NetworkEventEnvelope.create(
                    this.config.networkId(),
                    CONTROL_MODULE,
                    PRESENCE_RESPONSE,
                    carrier.getUniqueId(),
                    List.of(carrier.getUniqueId()),
                    source.getServerInfo().getName(),
                    0L,
                    Map.copyOf(payload)
            );
            source.sendPluginMessage(this.channel, this.codec.encode(response));
        });
    }

    private void handleTransferRequest(final ServerConnection source, final NetworkEventEnvelope request) {
        final Player player = source.getPlayer();
        // A missing target becomes "", which matches no server, so the reply reports
        // accepted=false.
        final String target = request.payload().getOrDefault("target_server", "");
        final boolean accepted = this.proxy.getServer(target).map(server -> {
            // fireAndForget means accepted=true only says the connection was requested, not that
            // it succeeded.
            player.createConnectionRequest(server).fireAndForget();
            return true;
        }).orElse(false);
        final NetworkEventEnvelope response = NetworkEventEnvelope.create(
                this.config.networkId(),
                CONTROL_MODULE,
                TRANSFER_RESPONSE,
                player.getUniqueId(),
                List.of(player.getUniqueId()),
                source.getServerInfo().getName(),
                0L,
                Map.of(
                        "request_id", request.eventId().toString(),
                        "accepted", Boolean.toString(accepted)
                )
        );
        source.sendPluginMessage(this.channel, this.codec.encode(response));
    }

    private void routeRedisFrame(final byte[] frame) {
        // Frames from other proxies are dropped while stopped.
        if (!this.running) {
            return;
        }
        final NetworkEventEnvelope envelope;
        try {
            envelope = this.codec.decode(frame, this.config.networkId(), System.currentTimeMillis());
        } catch (final IllegalArgumentException | SecurityException exception) {
            this.logger.warn("Rejected invalid Redis network event: {}", exception.getMessage());
            return;
        }
        if (acceptOnce(envelope.eventId())) {
            if (isCombatHit(envelope)) {
                // For Redis hits the actor is passed as its own carrier, so only the recipients
                // check can reject it.
                recordCombatHit(envelope, envelope.actorUuid());
            } else {
                // The original bytes are forwarded unchanged, and routeLocal decodes them again
                // for the recipient list.
                routeLocal(frame);
            }
        }
    }

    private static boolean isCombatHit(final NetworkEventEnvelope envelope) {
        return COMBAT_MODULE.equals(envelope.moduleId()) && COMBAT_HIT.equals(envelope.eventType());
    }

    /**
     * Returns true only when the hit was stored. The carrier must be the actor, and the recipients
     * must be exactly that one player.
     */
    private boolean recordCombatHit(final NetworkEventEnvelope envelope, final UUID carrierId) {
        if (this.config.combatReconnectSeconds() == 0) {
            return false;
        }
        if (!carrierId.equals(envelope.actorUuid())
                || !List.of(envelope.actorUuid()).equals(envelope.recipientUuids())) {
            this.logger.warn("Rejected RCore combat hit with a mismatched player carrier");
            return false;
        }
        this.recentCombat.put(
                envelope.actorUuid(),
                new RecentCombat(envelope.sourceServerId(), this.nanoClock.getAsLong())
        );
        return true;
    }

    /**
     * With combatReconnectSeconds = 10, a hit at time t expires once now - t reaches 10 000 000
     * 000 ns; at 9.9 s it still holds.
     */
    private boolean expired(final RecentCombat combat, final long nowNanos) {
        return nowNanos - combat.lastHitNanos()
                >= TimeUnit.SECONDS.toNanos(this.config.combatReconnectSeconds());
    }

    /**
     * Takes raw bytes so Redis frames can be forwarded without re-encoding. Frames that fail to
     * decode are dropped silently.
     */
    private void routeLocal(final byte[] frame) {
        if (!this.running) {
            return;
        }
        final NetworkEventEnvelope envelope;
        try {
            envelope = this.codec.decode(frame, this.config.networkId(), System.currentTimeMillis());
        } catch (final IllegalArgumentException | SecurityException exception) {
            return;
        }
        // Each backend gets the frame once; recipients A and B both on "hub" lead to a single
        // send.
        final HashSet<String> routedServers = new HashSet<>();
        for (final UUID recipientUuid : envelope.recipientUuids()) {
            this.proxy.getPlayer(recipientUuid).flatMap(Player::getCurrentServer)
                    .filter(server -> routedServers.add(server.getServerInfo().getName()))
                    .ifPresent(server -> server.sendPluginMessage(this.channel, frame));
        }
    }

    private void heartbeatPresence() {
        if (!this.running) {
            return;
        }
        final long nowNanos = this.nanoClock.getAsLong();
        // Expired combat records are pruned on every beat, in Velocity mode too, before the
        // Redis-only presence refresh.
        this.recentCombat.entrySet().removeIf(entry -> expired(entry.getValue(), nowNanos));
        if (this.redis == null) {
            return;
        }
        for (final Player player : this.proxy.getAllPlayers()) {
            player.getCurrentServer().ifPresent(server ->
                    updatePresence(player, server.getServerInfo().getName())
            );
        }
    }

    private void updatePresence(final Player player, final String serverId) {
        // onServerConnected calls this without its own checks, so this guard covers the stopped
        // and non-Redis cases.
        if (!this.running || this.redis == null) {
            return;
        }

        // Every refresh issues a fresh lease token, so each heartbeat replaces the previous value
        // for the player.
        final String leaseToken = UUID.randomUUID().toString();
        final String value = this.config.proxyId() + "|" + serverId + "|" + leaseToken;
        // Stored before the Redis write completes, so a disconnect right after still knows the
        // value to remove.
        this.presenceValues.put(player.getUniqueId(), value);
        this.redis.updatePresence(player.getUniqueId(), serverId, leaseToken).exceptionally(throwable -> {
            this.logger.warn("Redis presence update failed: {}", throwable.getMessage());
            return null;
        });
    }

    private boolean acceptOnce(final UUID eventId) {
        final long now = System.currentTimeMillis();
        // putIfAbsent is atomic, so when two relay paths deliver the same id at once, only one
        // caller gets true.
        if (this.receivedEvents.putIfAbsent(eventId, now) != null) {
            return false;
        }
        final long cleanupAt = this.nextDedupeCleanupAt.get();
        if (now >= cleanupAt
                && this.nextDedupeCleanupAt.compareAndSet(cleanupAt, now + DEDUPE_CLEANUP_INTERVAL_MILLIS)) {
            // An entry is purged only when strictly more than 300 000 ms old.
            this.receivedEvents.entrySet().removeIf(entry -> now - entry.getValue() > DEDUPE_MILLIS);
        }
        return true;
    }

    private static List<UUID> parseUuids(final String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        final List<UUID> parsed = new ArrayList<>();
        // Entries are trimmed before parsing. "a-uuid, bad" keeps the valid UUID and skips "bad".
        for (final String entry : value.split(",")) {
            try {
                parsed.add(UUID.fromString(entry.trim()));
            } catch (final IllegalArgumentException ignored) {
                // Malformed player IDs are skipped.
            }
        }
        return List.copyOf(parsed);
    }

    private void stopRuntime() {
        // running is cleared first so in-flight callbacks return before the fields below are
        // nulled.
        this.running = false;
        if (this.presenceHeartbeat != null) {
            // Each resource is released in its own try, so one failure does not stop the later
            // cleanup.
            try {
                this.presenceHeartbeat.cancel();
            } catch (final RuntimeException exception) {
                this.logger.warn("Could not cancel the RCore presence heartbeat: {}", exception.getMessage());
            }
            this.presenceHeartbeat = null;
        }
        if (this.channel != null) {
            try {
                this.proxy.getChannelRegistrar().unregister(this.channel);
            } catch (final RuntimeException exception) {
                this.logger.warn(
                        "Could not unregister the RCore network channel: {}",
                        exception.getMessage()
                );
            }
            this.channel = null;
        }
        if (this.redis != null) {
            try {
                this.redis.close();
            } catch (final RuntimeException exception) {
                this.logger.warn("Could not close the RCore Redis relay: {}", exception.getMessage());
            }
            this.redis = null;
        }
        // Handlers that read config or codec check running first, so nulling them here is ordered
        // after that flag.
        this.config = null;
        this.codec = null;
        this.receivedEvents.clear();
        this.presenceValues.clear();
        this.recentCombat.clear();
    }

    /**
     * Server name of the last combat hit and the nanoClock time at which it was recorded.
     */
    private record RecentCombat(String serverId, long lastHitNanos) {}

}

/*
 * Connects this backend server to a proxy over a Bukkit plugin-message channel, so each outgoing
 * event must travel on an online player's connection (the carrier) and is encoded by the
 * shared-secret codec. Presence and transfer queries work as request and response: a future is
 * stored under the outgoing event id, the proxy's control reply carrying that id as request_id
 * completes it, and a delayed task removes and fails it if no reply arrives in time. Incoming
 * messages are decoded, kept only if addressed to the receiving player, deduplicated by event id
 * and recorded for health. They are then consumed as control replies or routed to the event and
 * action handlers registered for their module and type. close() sets the shared closed flag,
 * unregisters the channel and cancels pending futures.
 */
package com.calvelin.core.network;

import com.calvelin.rnetwork.NetworkEventEnvelope;
import com.calvelin.rnetwork.NetworkEventHandler;
import com.calvelin.rnetwork.NetworkEventSubscription;
import com.calvelin.rnetwork.NetworkHealth;
import com.calvelin.rnetwork.NetworkProtocolCodec;
import com.calvelin.rnetwork.PublishResult;
import com.calvelin.rplatform.proxy.InMemoryPendingArrivalActionStore;
import com.calvelin.rplatform.proxy.PendingArrivalActionStore;
import com.calvelin.rplatform.proxy.PlayerPresenceSnapshot;
import com.calvelin.rplatform.proxy.ProxyActionEnvelope;
import com.calvelin.rplatform.proxy.ProxyActionHandler;
import com.calvelin.rplatform.proxy.ProxyActionResult;
import com.calvelin.rplatform.proxy.ProxyService;
import com.calvelin.rplatform.proxy.ProxyTransferRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

public final class PluginMessagingProxyService implements ProxyService, PluginMessageListener, AutoCloseable {

    /**
     * Used when network.channel is missing or blank.
     */
    public static final String DEFAULT_CHANNEL = "raindrop:network";
    private static final String CONTROL_MODULE = "rnetwork";
    private static final String PRESENCE_REQUEST = "presence.request";
    private static final String PRESENCE_RESPONSE = "presence.response";
    private static final String TRANSFER_REQUEST = "transfer.request";
    private static final String TRANSFER_RESPONSE = "transfer.response";
    /**
     * The configured timeout is clamped into the range of the next two constants, so 20 becomes
     * 100 and 9000 becomes 5000.
     */
    private static final long DEFAULT_REQUEST_TIMEOUT_MILLIS = 750L;
    private static final long MINIMUM_REQUEST_TIMEOUT_MILLIS = 100L;
    private static final long MAXIMUM_REQUEST_TIMEOUT_MILLIS = 5_000L;
    /**
     * Received event ids are remembered this long, so a repeated id inside the window is dropped;
     * the sweep that forgets older ids runs at most once per cleanup interval.
     */
    private static final long DEDUPE_MILLIS = TimeUnit.MINUTES.toMillis(5L);
    private static final long DEDUPE_CLEANUP_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1L);
    /**
     * Counted in UTF-8 bytes rather than characters, so a short secret of multi-byte characters
     * can still pass.
     */
    private static final int MINIMUM_SECRET_BYTES = 16;

    private final JavaPlugin plugin;
    private final String channel;
    private final String networkId;
    private final String routeId;
    private final long requestTimeoutMillis;
    private final NetworkProtocolCodec codec;
    private final PendingArrivalActionStore arrivals = new InMemoryPendingArrivalActionStore();
    private final Map<String, NetworkEventHandler> eventHandlers = new ConcurrentHashMap<>();
    private final Map<String, ProxyActionHandler> actionHandlers = new ConcurrentHashMap<>();
    /**
     * Event id to the time it was received; feeds both duplicate rejection and the periodic sweep.
     */
    private final Map<UUID, Long> receivedEvents = new ConcurrentHashMap<>();
    /**
     * Pending queries keyed by the outgoing event id; whichever comes first, the matching reply or
     * the timeout, removes the entry.
     */
    private final Map<UUID, CompletableFuture<Map<UUID, PlayerPresenceSnapshot>>> presenceRequests = new ConcurrentHashMap<>();
    private final Map<UUID, CompletableFuture<Boolean>> transferRequests = new ConcurrentHashMap<>();
    /**
     * Epoch millis of the last accepted inbound message; zero means none yet, which networkHealth
     * reports as DEGRADED.
     */
    private final AtomicLong lastSuccess = new AtomicLong();
    private final AtomicLong lastLatency = new AtomicLong();
    /**
     * Starts at zero, so the first accepted message triggers a sweep.
     */
    private final AtomicLong nextDedupeCleanupAt = new AtomicLong();
    /**
     * Volatile so that close() on one thread is seen by the message and publish paths on others.
     */
    private volatile boolean closed;

    /**
     * Reads the network settings from the plugin configuration and registers the plugin-message
     * channel in both directions.
     */
    public PluginMessagingProxyService(final JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin cannot be null");
        this.channel = normalize(plugin.getConfig().getString("network.channel"), DEFAULT_CHANNEL);
        this.networkId = normalize(plugin.getConfig().getString("network.network-id"), "default");
        this.routeId = normalize(plugin.getConfig().getString("network.server-id"), "backend");
        // Clamped between MINIMUM_REQUEST_TIMEOUT_MILLIS and MAXIMUM_REQUEST_TIMEOUT_MILLIS; an
        // absent key falls back to 750.
        this.requestTimeoutMillis = Math.max(
                MINIMUM_REQUEST_TIMEOUT_MILLIS,
                Math.min(
                        MAXIMUM_REQUEST_TIMEOUT_MILLIS,
                        plugin.getConfig().getLong("network.request-timeout-millis", DEFAULT_REQUEST_TIMEOUT_MILLIS)));
        // The secret's length is not checked here, only in isConfigured.
        this.codec = new NetworkProtocolCodec(plugin.getConfig().getString("network.shared-secret", ""));
        // The outgoing registration is needed before send can use the channel; the incoming one
        // routes messages to onPluginMessageReceived.
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, channel);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, channel, this);
    }

    /**
     * Tests whether the proxy transport is enabled in the configuration.
     *
     * The transport stays off unless it is enabled and a shared secret of at least
     * {@link #MINIMUM_SECRET_BYTES} UTF-8 bytes is configured.
     */
    public static boolean isConfigured(final JavaPlugin plugin) {
        final FileConfiguration config = plugin.getConfig();
        // With no configuration the transport counts as off.
        if (config == null) {
            return false;
        }
        final String secret = config.getString("network.shared-secret", "");
        return config.getBoolean("network.enabled", false)
                && secret != null
                && secret.getBytes(StandardCharsets.UTF_8).length >= MINIMUM_SECRET_BYTES;
    }

    @Override
    public boolean isAvailable() {
        // Reflects only whether close() has run, not whether a carrier or the proxy is reachable.
        return !closed;
    }

    @Override
    public int protocolVersion() {
        return 2;
    }

    @Override
    public @NotNull String channelName() {
        return channel;
    }

    @Override
    public @NotNull CompletableFuture<Optional<PlayerPresenceSnapshot>> findPresence(final @NotNull UUID playerUuid) {
        // Delegates to the batch lookup; a player absent from the result gives an empty Optional.
        return findPresence(List.of(playerUuid))
                .thenApply(result -> Optional.ofNullable(result.get(playerUuid)));
    }

    @Override
    public @NotNull CompletableFuture<Map<UUID, PlayerPresenceSnapshot>> findPresence(
            final @NotNull Collection<UUID> playerUuids) {
        final List<UUID> requested = List.copyOf(playerUuids);
        final Map<UUID, PlayerPresenceSnapshot> local = new LinkedHashMap<>();
        final List<UUID> remote = new ArrayList<>();
        final long now = System.currentTimeMillis();
        for (final UUID uuid : requested) {
            final Player player = Bukkit.getPlayer(uuid);
            // Players on this server are answered locally under this server's route id, without
            // any network traffic.
            if (player != null && player.isOnline()) {
                local.put(uuid, PlayerPresenceSnapshot.online(uuid, routeId, now));
            } else {
                remote.add(uuid);
            }
        }
        // All players were local, so no request is sent.
        if (remote.isEmpty()) {
            return CompletableFuture.completedFuture(Map.copyOf(local));
        }

        final Player carrier = firstCarrier();
        // With nobody online nothing can be sent, so remote players are simply absent from the
        // result.
        if (carrier == null) {
            return CompletableFuture.completedFuture(Map.copyOf(local));
        }

        // The carrier is both actor and only recipient, so the reply comes back on its connection
        // and passes the recipient check on receipt; the players are sent as one comma-joined list
        // of UUID strings.
        final NetworkEventEnvelope request = NetworkEventEnvelope.create(
                networkId,
                CONTROL_MODULE,
                PRESENCE_REQUEST,
                carrier.getUniqueId(),
                List.of(carrier.getUniqueId()),
                routeId,
                0L,
                Map.of("players", remote.stream().map(UUID::toString).collect(Collectors.joining(","))));
        final CompletableFuture<Map<UUID, PlayerPresenceSnapshot>> future = new CompletableFuture<>();
        // Registered before sending so that a fast reply finds the future.
        presenceRequests.put(request.eventId(), future);
        send(carrier, request);
        timeout(request.eventId(), future, presenceRequests);

        // A timeout or cancellation becomes an empty remote map, so the caller still gets the
        // local results instead of an error.
        return future
                .exceptionally(ignored -> Map.of())
                .thenApply(remotePresence -> {
                    // Remote entries overwrite local ones with the same UUID.
                    local.putAll(remotePresence);
                    return Map.copyOf(local);
                });
    }

    @Override
    public @NotNull CompletableFuture<Boolean> requestPlayerTransfer(final @NotNull ProxyTransferRequest request) {
        final Player player = Bukkit.getPlayer(request.playerUuid());
        // An offline player yields false without contacting the proxy.
        if (player == null || !player.isOnline()) {
            return CompletableFuture.completedFuture(false);
        }
        // The player being moved is the carrier and sole recipient, so the reply returns on that
        // player's connection.
        final NetworkEventEnvelope envelope = NetworkEventEnvelope.create(
                networkId,
                CONTROL_MODULE,
                TRANSFER_REQUEST,
                player.getUniqueId(),
                List.of(player.getUniqueId()),
                routeId,
                0L,
                Map.of(
                        "target_server", request.targetServerId(),
                        "action_token", request.actionToken()));
        final CompletableFuture<Boolean> future = new CompletableFuture<>();
        transferRequests.put(envelope.eventId(), future);
        send(player, envelope);
        timeout(envelope.eventId(), future, transferRequests);
        // A timeout or close-time cancellation yields false rather than an exceptional future.
        return future.exceptionally(ignored -> false);
    }

    @Override
    public @NotNull CompletableFuture<ProxyActionResult> sendAction(final @NotNull ProxyActionEnvelope envelope) {
        // The request id becomes the event id and the original creation time is kept; network and
        // source route come from this instance, so the match check in publishEvent passes. Sending
        // uses the first online player, not necessarily the envelope's player.
        final NetworkEventEnvelope event = new NetworkEventEnvelope(
                envelope.requestId(),
                protocolVersion(),
                networkId,
                envelope.moduleId(),
                envelope.actionId(),
                envelope.playerUuid(),
                List.of(envelope.playerUuid()),
                routeId,
                0L,
                envelope.payload(),
                envelope.createdAtEpochMilli());
        // An accepted publish maps to success; otherwise the publish reason is carried into the
        // failure.
        return publishEvent(event).thenApply(result -> result.accepted()
                ? ProxyActionResult.success("Network action published.")
                : ProxyActionResult.failure("publish_failed", result.reason()));
    }

    @Override
    public void registerActionHandler(
            final @NotNull String moduleId,
            final @NotNull String actionId,
            final @NotNull ProxyActionHandler handler) {
        // Keys are case- and whitespace-insensitive, and a second registration for the same pair
        // replaces the first.
        actionHandlers.put(key(moduleId, actionId), handler);
    }

    @Override
    public void unregisterActionHandler(final @NotNull String moduleId, final @NotNull String actionId) {
        actionHandlers.remove(key(moduleId, actionId));
    }

    @Override
    public @NotNull PendingArrivalActionStore pendingArrivals() {
        return arrivals;
    }

    @Override
    public @NotNull NetworkHealth networkHealth() {
        final long success = lastSuccess.get();
        // DISABLED after close, DEGRADED until the first accepted inbound message, then CONNECTED;
        // nothing here moves it back to DEGRADED.
        final NetworkHealth.State state = closed
                ? NetworkHealth.State.DISABLED
                : success == 0L ? NetworkHealth.State.DEGRADED : NetworkHealth.State.CONNECTED;
        return new NetworkHealth(
                state,
                "VELOCITY",
                routeId,
                protocolVersion(),
                success,
                lastLatency.get(),
                success == 0L ? "awaiting authenticated proxy traffic" : "connected");
    }

    @Override
    public @NotNull CompletableFuture<PublishResult> publishEvent(final @NotNull NetworkEventEnvelope envelope) {
        // Only events stamped with this instance's network id and route id may be published.
        if (!networkId.equals(envelope.networkId()) || !routeId.equals(envelope.sourceServerId())) {
            return CompletableFuture.completedFuture(
                    PublishResult.unavailable("event network or source route does not match RCore configuration"));
        }
        final Player carrier = firstCarrier();
        if (carrier == null || closed) {
            return CompletableFuture.completedFuture(PublishResult.unavailable("no connected player carrier"));
        }
        // A failure while sending is reported as an unavailable result, not as a failed future.
        try {
            send(carrier, envelope);
            return CompletableFuture.completedFuture(
                    new PublishResult(0, envelope.recipientUuids().size(), 0, "published"));
        } catch (final RuntimeException exception) {
            return CompletableFuture.completedFuture(PublishResult.unavailable("plugin message publish failed"));
        }
    }

    @Override
    public @NotNull NetworkEventSubscription registerEventHandler(
            final @NotNull String moduleId,
            final @NotNull String eventType,
            final @NotNull NetworkEventHandler handler) {
        final String handlerKey = key(moduleId, eventType);
        eventHandlers.put(handlerKey, handler);
        // The two-argument remove only unregisters this exact handler, so an older subscription
        // cannot remove a newer handler registered under the same key.
        return () -> eventHandlers.remove(handlerKey, handler);
    }

    @Override
    public void onPluginMessageReceived(
            final @NotNull String incomingChannel,
            final @NotNull Player player,
            final byte[] message) {
        // Messages on other channels or after close are ignored.
        if (closed || !channel.equals(incomingChannel)) {
            return;
        }
        final long receivedAt = System.currentTimeMillis();
        final NetworkEventEnvelope envelope;
        try {
            // The codec validates against this network id and the receive time; anything it
            // rejects is logged and dropped.
            envelope = codec.decode(message, networkId, receivedAt);
        } catch (final IllegalArgumentException | SecurityException exception) {
            plugin.getLogger().warning("Rejected invalid Raindrop network event: " + exception.getMessage());
            return;
        }
        // Messages that do not list the player whose connection delivered them are ignored.
        if (!envelope.recipientUuids().contains(player.getUniqueId())) {
            return;
        }
        // putIfAbsent is atomic, so concurrent copies of the same event id let only one through,
        // and duplicates do not touch the health figures.
        if (receivedEvents.putIfAbsent(envelope.eventId(), receivedAt) != null) {
            return;
        }
        cleanupReceivedEvents(receivedAt);
        lastSuccess.set(receivedAt);
        // Clamped at zero in case the sender's clock is ahead: created at 1000 and received at 990
        // gives 0 rather than -10.
        lastLatency.set(Math.max(0L, receivedAt - envelope.createdAtEpochMilli()));
        // Recognized control replies stop here; other rnetwork events fall through to the
        // registered handlers.
        if (CONTROL_MODULE.equals(envelope.moduleId()) && handleControl(envelope)) {
            return;
        }

        final NetworkEventHandler eventHandler = eventHandlers.get(key(envelope.moduleId(), envelope.eventType()));
        if (eventHandler != null) {
            // Handler failures are swallowed and the result is not awaited, so one handler cannot
            // affect delivery to the next.
            eventHandler.handle(envelope).exceptionally(throwable -> null);
        }
        // Both maps use the same key, so one event can reach both an event handler and an action
        // handler.
        final ProxyActionHandler actionHandler = actionHandlers.get(key(envelope.moduleId(), envelope.eventType()));
        if (actionHandler != null) {
            final ProxyActionEnvelope action = new ProxyActionEnvelope(
                    envelope.eventId(),
                    envelope.protocolVersion(),
                    envelope.moduleId(),
                    envelope.eventType(),
                    envelope.actorUuid(),
                    envelope.sourceServerId(),
                    routeId,
                    "",
                    envelope.payload(),
                    envelope.createdAtEpochMilli());
            actionHandler.handle(action).exceptionally(
                    throwable -> ProxyActionResult.failure("handler_exception", "Network action handler failed."));
        }
    }

    /**
     * Returns true for any presence or transfer reply with a parseable request_id, even when its
     * future is already gone after a timeout, so such late replies are still consumed.
     */
    private boolean handleControl(final NetworkEventEnvelope envelope) {
        final UUID requestId;
        try {
            // A missing request_id becomes an empty string, which fails parsing and makes this
            // return false.
            requestId = UUID.fromString(envelope.payload().getOrDefault("request_id", ""));
        } catch (final IllegalArgumentException exception) {
            return false;
        }
        if (PRESENCE_RESPONSE.equals(envelope.eventType())) {
            final CompletableFuture<Map<UUID, PlayerPresenceSnapshot>> future = presenceRequests.remove(requestId);
            if (future != null) {
                final Map<UUID, PlayerPresenceSnapshot> snapshots = new LinkedHashMap<>();
                final long now = System.currentTimeMillis();
                // Each "player.<uuid>" entry maps a player to the server id in its value, giving
                // an online snapshot there; other keys such as request_id are ignored and
                // malformed UUIDs are skipped.
                envelope.payload().forEach((entryKey, value) -> {
                    if (entryKey.startsWith("player.")) {
                        try {
                            final UUID uuid = UUID.fromString(entryKey.substring("player.".length()));
                            snapshots.put(uuid, PlayerPresenceSnapshot.online(uuid, value, now));
                        } catch (final IllegalArgumentException ignored) {
                        }
                    }
                });
                future.complete(Map.copyOf(snapshots));
            }
            return true;
        }
        if (TRANSFER_RESPONSE.equals(envelope.eventType())) {
            final CompletableFuture<Boolean> future = transferRequests.remove(requestId);
            if (future != null) {
                // Anything other than "true" in any letter case counts as refused, and so does a
                // missing value.
                future.complete(Boolean.parseBoolean(envelope.payload().getOrDefault("accepted", "false")));
            }
            return true;
        }
        return false;
    }

    private void send(final Player carrier, final NetworkEventEnvelope envelope) {
        // Every outbound message is encoded with the shared-secret codec.
        carrier.sendPluginMessage(plugin, channel, codec.encode(envelope));
    }

    /**
     * Fire-and-forget: the hit player carries the event and is its only recipient, and nothing is
     * sent after close or while the player is offline.
     */
    public void reportCombatHit(final Player player) {
        if (closed || !player.isOnline()) {
            return;
        }
        final UUID playerId = player.getUniqueId();
        send(player, NetworkEventEnvelope.create(
                networkId,
                "rcore",
                "combat.hit",
                playerId,
                List.of(playerId),
                routeId,
                0L,
                Map.of()));
    }

    private Player firstCarrier() {
        // Any online player will do; null when the server is empty.
        return Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    }

    private <T> void timeout(
            final UUID requestId,
            final CompletableFuture<T> future,
            final Map<UUID, CompletableFuture<T>> pending) {
        CompletableFuture
                .delayedExecutor(requestTimeoutMillis, TimeUnit.MILLISECONDS)
                .execute(() -> {
                    // The two-argument remove ensures the timeout only acts if the reply has not
                    // already taken the entry; otherwise the completed future is left as is.
                    if (pending.remove(requestId, future)) {
                        future.completeExceptionally(new TimeoutException("network request timed out"));
                    }
                });
    }

    private static String key(final String moduleId, final String eventType) {
        // Trimmed and lower-cased on both sides, so " Shop " and "BUY" give "shop#buy".
        return moduleId.trim().toLowerCase(Locale.ROOT) + '#' + eventType.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalize(final String value, final String fallback) {
        // Blank or null falls back to the default; anything else is trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private void cleanupReceivedEvents(final long now) {
        final long cleanupAt = nextDedupeCleanupAt.get();
        // compareAndSet lets only one thread claim each sweep; with the next sweep due at 60000
        // and now 70000, the winner moves it to 130000 and sweeps, while the others return.
        if (now < cleanupAt || !nextDedupeCleanupAt.compareAndSet(cleanupAt, now + DEDUPE_CLEANUP_INTERVAL_MILLIS)) {
            return;
        }
        // Forgets ids received more than five minutes before now.
        receivedEvents.entrySet().removeIf(entry -> now - entry.getValue() > DEDUPE_MILLIS);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, channel, this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, channel);
        // Cancelling completes the pending futures exceptionally, so the callers' mappings turn
        // them into local-only presence or a false transfer.
        presenceRequests.values().forEach(future -> future.cancel(false));
        transferRequests.values().forEach(future -> future.cancel(false));
        presenceRequests.clear();
        transferRequests.clear();
        eventHandlers.clear();
        actionHandlers.clear();
        receivedEvents.clear();
    }
}

package com.calvelin.core.central.presence;

import com.calvelin.core.central.api.ApiResult;
import com.calvelin.core.central.api.CentralApiClient;
import com.calvelin.core.central.api.dto.ConnectRequest;
import com.calvelin.core.central.api.dto.HeartbeatRequest;
import com.calvelin.core.central.api.dto.ShutdownRequest;
import com.calvelin.core.central.api.dto.WakeupRequest;
import com.calvelin.core.central.config.CentralConfig;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;
import com.calvelin.rplatform.server.ServerDetector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Orchestrates the full Central lifecycle: connect, heartbeat, disconnect.
 *
 * <h3>Heartbeat</h3>
 *
 * <p>A single heartbeat task runs on the shared {@link PlatformScheduler}
 * via {@link PlatformScheduler#runRepeating}. Every tick it:</p>
 * <ol>
 *   <li>asks the {@link CircuitBreaker} whether to allow a request</li>
 *   <li>collects a {@link MetricsCollector#collect(boolean) metrics snapshot}</li>
 *   <li>calls {@link CentralApiClient#heartbeat(HeartbeatRequest)}</li>
 *   <li>records success/failure on the breaker</li>
 *   <li>transitions to / from {@link ConnectionState#DEGRADED} when the
 *       breaker opens / closes</li>
 * </ol>
 *
 * <h3>Thread model</h3>
 *
 * <p>{@code connect()} returns a {@link CompletableFuture} that resolves on
 * HTTP completion; {@code wakeup()} and {@code disconnect()} handle their
 * results asynchronously, while {@code shutdown()} waits for its call with
 * a bounded timeout.</p>
 */
public final class ConnectivityManager {

    private final JavaPlugin plugin;
    private final CentralConfig config;
    private final CentralApiClient client;
    private final CircuitBreaker breaker;
    private final MetricsCollector metrics;
    private final JExLogger logger;
    private final UUID serverUuid;
    private final String pluginVersion;

    /**
     * wakeup() only proceeds from IDLE. connect() refuses only CONNECTING and DISCONNECTING.
     */
    private final AtomicReference<ConnectionState> state = new AtomicReference<>(ConnectionState.IDLE);

    /** Platform scheduler task for the heartbeat repeater — null while no heartbeat is running. */
    private volatile @Nullable TaskHandle heartbeatTask;

    /** Last heartbeat sent (diagnostics). */
    private volatile @Nullable Instant lastHeartbeat;

    /** Last successful call (diagnostics). */
    private volatile @Nullable Instant lastSuccess;

    /** Last failed call (diagnostics). */
    private volatile @Nullable Instant lastFailure;

    /** Last error message (diagnostics). */
    private volatile @Nullable String lastError;

    /**
     * Creates a new manager. Does not start the heartbeat until
     * {@link #connect(Player)} or {@link #wakeup()} succeeds.
     */
    public ConnectivityManager(
            final @NotNull JavaPlugin plugin,
            final @NotNull CentralConfig config,
            final @NotNull CentralApiClient client,
            final @NotNull JExLogger logger,
            final @NotNull UUID serverUuid,
            final @NotNull String pluginVersion
    ) {
        this.plugin = plugin;
        this.config = config;
        this.client = client;
        this.logger = logger;
        this.serverUuid = serverUuid;
        this.pluginVersion = pluginVersion;
        // Threshold and cooldown are read from config once, here. The breaker lives as long as the
        // manager.
        this.breaker = new CircuitBreaker(
                config.circuitBreakerThreshold(),
                config.circuitBreakerCooldown()
        );
        this.metrics = new MetricsCollector();
    }

    /**
     * Initiates a connection to Central. A second call while a connect or
     * disconnect is already in flight immediately resolves with a
     * {@code ClientError}.
     *
     * @param adminPlayer the admin who issued {@code /rcore connect}; their
     *                    UUID/name is forwarded to Central as identifying
     *                    metadata and, on success, persisted locally by
     *                    {@link #persistIdentity(String, String)}
     *
     * @return a future that resolves when the HTTP call finishes
     */
    public @NotNull CompletableFuture<ApiResult<Void>> connect(final @NotNull Player adminPlayer) {
        // Status 0 marks a locally produced ClientError; the state is left untouched.
        if (!this.config.enabled()) {
            this.logger.info("connect() ignored — central is disabled in config");
            return CompletableFuture.completedFuture(ApiResult.client(0, "central disabled in config"));
        }

        // Re-connecting from CONNECTED or DEGRADED is allowed; only the
        // in-flight transitional states CONNECTING / DISCONNECTING reject
        // a concurrent connect().
        ConnectionState prev = this.state.get();
        if (prev == ConnectionState.CONNECTING || prev == ConnectionState.DISCONNECTING) {
            this.logger.info("connect() ignored — already in flight ({})", prev);
            return CompletableFuture.completedFuture(ApiResult.client(0,
                    "another " + prev + " call is in flight; try again in a few seconds"));
        }

        // Stop any stale heartbeat from a previous session.
        stopHeartbeat();
        // The stale heartbeat is stopped first. Otherwise startHeartbeat would see a live task and
        // keep it instead of scheduling a new one.
        this.state.set(ConnectionState.CONNECTING);

        ConnectRequest request = new ConnectRequest(
                this.serverUuid.toString(),
                Bukkit.getServer().getVersion(),
                ServerDetector.detect().name(),
                this.pluginVersion,
                adminPlayer.getUniqueId().toString(),
                adminPlayer.getName(),
                Bukkit.getMaxPlayers()
        );

        // Captured for persistIdentity on success; these are the same values sent in the request.
        final String mcUuid = adminPlayer.getUniqueId().toString();
        final String mcName = adminPlayer.getName();
        this.logger.info("Central /connect → {} (player={}, uuid={})",
                this.config.baseUrl(), mcName, mcUuid);

        // whenComplete passes the original result through to the caller. The callback runs on
        // whichever thread completes the HTTP future.
        return this.client.connect(request).whenComplete((result, throwable) -> {
            // result is null when a throwable is present, so this branch must return before the
            // switch.
            if (throwable != null) {
                this.state.set(ConnectionState.IDLE);
                this.lastFailure = Instant.now();
                this.lastError = "exception: " + throwable.getMessage();
                this.logger.error("connect threw: {}", throwable.getMessage());
                return;
            }
            // A pattern switch with no default must be exhaustive, so these five cases cover every
            // ApiResult variant.
            switch (result) {
                case ApiResult.Success<Void> ok -> {
                    // State goes to CONNECTED before startHeartbeat so the first tick passes the
                    // isLive check. The breaker reset clears any OPEN left from an earlier
                    // session.
                    this.state.set(ConnectionState.CONNECTED);
                    this.breaker.recordSuccess();
                    this.lastSuccess = Instant.now();
                    this.lastError = null;
                    this.logger.info("Central connected — HTTP {}", ok.statusCode());
                    // This file is what wakeup() reads. A write failure is only logged and does
                    // not undo the connection.
                    persistIdentity(mcUuid, mcName);
                    startHeartbeat();
                }
                case ApiResult.AuthFailure<Void> auth -> {
                    this.state.set(ConnectionState.IDLE);
                    this.lastFailure = Instant.now();
                    this.lastError = "auth: " + auth.message();
                    this.logger.error("connect rejected (HTTP {}): {}", auth.statusCode(), auth.message());
                }
                case ApiResult.ClientError<Void> clientErr -> {
                    this.state.set(ConnectionState.IDLE);
                    this.lastFailure = Instant.now();
                    this.lastError = "client: " + clientErr.message();
                    this.logger.error("connect rejected (HTTP {}): {}", clientErr.statusCode(), clientErr.message());
                }
                case ApiResult.Retryable<Void> retry -> {
                    this.state.set(ConnectionState.IDLE);
                    this.lastFailure = Instant.now();
                    this.lastError = "retry: " + retry.message();
                    this.logger.warn("connect transient error (HTTP {}): {}", retry.statusCode(), retry.message());
                }
                case ApiResult.NetworkError<Void> network -> {
                    this.state.set(ConnectionState.IDLE);
                    this.lastFailure = Instant.now();
                    this.lastError = "network: " + network.message();
                    this.logger.warn("connect network error: {}", network.message());
                }
            }
        });
    }

    /**
     * Attempts a wakeup using the locally persisted identity (written by a
     * previous successful connect). If no identity file exists, nothing is
     * sent; the admin runs {@code /rcore connect} explicitly once.
     */
    public void wakeup() {
        if (!this.config.enabled()) return;

        PersistedIdentity identity = readIdentity();
        if (identity == null) {
            this.logger.info("Auto-wakeup skipped — no persisted identity. Run /rcore connect once.");
            return;
        }

        // The CAS makes wakeup a no-op unless IDLE, including after disconnect() left the state
        // DISCONNECTED.
        if (!this.state.compareAndSet(ConnectionState.IDLE, ConnectionState.CONNECTING)) {
            this.logger.debug("wakeup() ignored — current state is {}", this.state.get());
            return;
        }

        WakeupRequest request = new WakeupRequest(
                identity.uuid(),
                identity.name(),
                Bukkit.getServer().getVersion(),
                ServerDetector.detect().name(),
                this.pluginVersion,
                Bukkit.getMaxPlayers()
        );

        // A future that fails instead of giving a result counts as a network error, so the state
        // still leaves CONNECTING.
        this.client.wakeup(request).exceptionally(ConnectivityManager::networkError).thenAccept(result -> {
            if (result.ok()) {
                this.state.set(ConnectionState.CONNECTED);
                this.breaker.recordSuccess();
                this.lastSuccess = Instant.now();
                this.logger.info("Central woke up");
                startHeartbeat();
            } else {
                this.state.set(ConnectionState.IDLE);
                this.lastFailure = Instant.now();
                // Stores the result's string form as the error text.
                this.lastError = String.valueOf(result);
                this.logger.warn("wakeup failed: {}", result);
            }
        });
    }

    /**
     * Initiates an orderly disconnect. When already
     * {@link ConnectionState#DISCONNECTED} / {@code IDLE}, no call is sent
     * and the state simply becomes {@code DISCONNECTED}.
     *
     * <p>Otherwise the state is moved to {@link ConnectionState#DISCONNECTED}
     * once the HTTP call resolves, whether it reports success or failure —
     * a failed disconnect call is a logged warning, not a state-machine
     * block.</p>
     */
    public void disconnect() {
        // getAndSet claims DISCONNECTING atomically, so a concurrent connect() sees an in-flight
        // call.
        ConnectionState prev = this.state.getAndSet(ConnectionState.DISCONNECTING);
        // From IDLE or DISCONNECTED no HTTP call is made; the state just lands on DISCONNECTED.
        if (prev == ConnectionState.IDLE || prev == ConnectionState.DISCONNECTED) {
            this.state.set(ConnectionState.DISCONNECTED);
            return;
        }

        // Heartbeats stop before the disconnect call, so none are sent while it is in flight or
        // after.
        stopHeartbeat();

        this.client.disconnect().exceptionally(ConnectivityManager::networkError).thenAccept(result -> {
            // The state is set before checking the result, so both outcomes end in DISCONNECTED.
            this.state.set(ConnectionState.DISCONNECTED);
            if (result.ok()) {
                this.logger.info("Central disconnected cleanly");
            } else {
                this.logger.warn("disconnect call failed: {} (state still moved to DISCONNECTED locally)", result);
            }
        });
    }

    /**
     * Best-effort: fires a shutdown notification synchronously (bounded
     * wait via {@link CompletableFuture#orTimeout}) then clears its local
     * state flag and closes the client.
     */
    public void shutdown() {
        // Stopping first keeps ticks from firing while the client is being shut down and closed.
        stopHeartbeat();
        // Only notify the server if we actually believed we were connected.
        if (this.config.enabled() && this.state.get().isLive()) {
            try {
                // Bounded at 2s.
                var result = this.client
                        .shutdown(new ShutdownRequest(this.serverUuid.toString(), "Plugin disabling"))
                        .orTimeout(2, TimeUnit.SECONDS)
                        .join();
                if (result.ok()) this.logger.info("Central shutdown acknowledged");
                else this.logger.warn("shutdown call failed: {} (state still moved to DISCONNECTED locally)", result);
            } catch (RuntimeException ex) {
                this.logger.debug("shutdown call best-effort failed: {}", ex.getMessage());
            }
        }
        // Set even when no notification was sent, for example from IDLE or with central disabled.
        this.state.set(ConnectionState.DISCONNECTED);
        this.client.close();
    }

    // ---------------------------------------------------------------------
    // Heartbeat lifecycle
    // ---------------------------------------------------------------------

    private void startHeartbeat() {
        TaskHandle existing = this.heartbeatTask;
        // An existing task that is not cancelled is kept, so repeated successes never stack
        // repeaters.
        if (existing != null && !existing.isCancelled()) return;

        // 20 ticks per second. A 30s interval gives 600 ticks. toSeconds truncates, so anything
        // under 1s gives 0 and is floored to 20 ticks. Delay equals period, so the first beat
        // comes one interval after start.
        long periodTicks = Math.max(20L, this.config.heartbeatInterval().toSeconds() * 20L);
        this.heartbeatTask = PlatformScheduler.of(this.plugin)
                .runRepeating(this::heartbeatTick, periodTicks, periodTicks);
        this.logger.info("Heartbeat scheduler started — interval={}s",
                this.config.heartbeatInterval().toSeconds());
    }

    private void stopHeartbeat() {
        TaskHandle task = this.heartbeatTask;
        if (task != null) {
            try {
                task.cancel();
            } catch (RuntimeException ignored) {
                // best effort
            }
            // Clearing the handle lets a later startHeartbeat schedule a fresh task.
            this.heartbeatTask = null;
        }
    }

    /**
     * Runs on the scheduler. Ticks outside CONNECTED/DEGRADED return at once, so a task left
     * running after disconnect sends nothing.
     */
    private void heartbeatTick() {
        // Only heartbeat when state says we're live.
        if (!this.state.get().isLive()) return;

        // Skip while the breaker is open (cooldown not elapsed) or a probe is in flight.
        if (!this.breaker.allowRequest()) return;

        // Metrics are collected only once the breaker grants the request. In HALF_OPEN that
        // granted request is the single probe.
        MetricsCollector.Snapshot snap = this.metrics.collect(this.config.sharePlayerList());
        HeartbeatRequest req = new HeartbeatRequest(
                snap.currentPlayers(),
                snap.maxPlayers(),
                snap.tps(),
                snap.playerList()
        );

        // Records when the heartbeat was sent, not when it was answered.
        this.lastHeartbeat = Instant.now();
        // A failed future is recorded on the breaker like a network error, so a half-open probe
        // always resolves.
        this.client.heartbeat(req).exceptionally(ConnectivityManager::networkError).thenAccept(result -> {
            if (result.ok()) {
                // Closes the breaker. The CAS below only moves DEGRADED to CONNECTED, so a state
                // set concurrently by disconnect or shutdown is not overwritten.
                this.breaker.recordSuccess();
                this.lastSuccess = Instant.now();
                this.lastError = null;
                // Restore CONNECTED if we were degraded.
                if (this.state.compareAndSet(ConnectionState.DEGRADED, ConnectionState.CONNECTED)) {
                    this.logger.info("Heartbeat recovered — back to CONNECTED");
                }
            } else if (result instanceof ApiResult.AuthFailure<Void> auth) {
                // Auth failure is not something the breaker can fix — record
                // it and stop the scheduler; a fresh `/rcore connect` is
                // required to reset state.
                this.breaker.recordFailure();
                this.lastFailure = Instant.now();
                this.lastError = "auth: " + auth.message();
                // IDLE, not DISCONNECTED, so a later connect() or wakeup() can start over.
                this.state.set(ConnectionState.IDLE);
                stopHeartbeat();
                this.logger.error("Heartbeat auth failure (HTTP {}); stopping scheduler. Error: {}",
                        auth.statusCode(), auth.message());
            } else {
                this.breaker.recordFailure();
                this.lastFailure = Instant.now();
                this.lastError = String.valueOf(result);
                // The mode is checked after recordFailure, so the threshold-reaching failure is
                // the one that degrades. The CAS only fires from CONNECTED, so further failures or
                // a failed probe while DEGRADED log nothing here.
                if (this.breaker.mode() == CircuitBreaker.Mode.OPEN) {
                    if (this.state.compareAndSet(ConnectionState.CONNECTED, ConnectionState.DEGRADED)) {
                        this.logger.warn("Heartbeat circuit OPEN after {} failures — DEGRADED",
                                this.breaker.consecutiveFailures());
                    }
                } else {
                    this.logger.debug("Heartbeat failed (consecutive={}): {}",
                            this.breaker.consecutiveFailures(), this.lastError);
                }
            }
        });
    }

    private static @NotNull ApiResult<Void> networkError(final @NotNull Throwable throwable) {
        return ApiResult.network("exception: " + throwable.getMessage());
    }

    // ---------------------------------------------------------------------
    // Diagnostics
    // ---------------------------------------------------------------------

    /** @return the current connection state */
    public @NotNull ConnectionState state() {
        return this.state.get();
    }

    /** @return a diagnostic snapshot of the manager */
    public @NotNull Status status() {
        // Each field is read separately, so state, breaker mode and count may come from slightly
        // different moments.
        return new Status(
                this.state.get(),
                this.breaker.mode(),
                this.breaker.consecutiveFailures(),
                this.lastHeartbeat,
                this.lastSuccess,
                this.lastFailure,
                this.lastError
        );
    }

    /**
     * Diagnostic snapshot of the manager.
     *
     * @param state               current {@link ConnectionState}
     * @param breakerMode         current {@link CircuitBreaker.Mode}
     * @param consecutiveFailures heartbeat failure streak
     * @param lastHeartbeat       last heartbeat sent (nullable)
     * @param lastSuccess         last successful call (nullable)
     * @param lastFailure         last failed call (nullable)
     * @param lastError           last error message (nullable)
     */
    public record Status(
            @NotNull ConnectionState state,
            @NotNull CircuitBreaker.Mode breakerMode,
            int consecutiveFailures,
            @Nullable Instant lastHeartbeat,
            @Nullable Instant lastSuccess,
            @Nullable Instant lastFailure,
            @Nullable String lastError
    ) {}

    // ---------------------------------------------------------------------
    // Persisted identity (auto-wakeup)
    // ---------------------------------------------------------------------

    private record PersistedIdentity(@NotNull String uuid, @NotNull String name) {}

    private @NotNull Path identityFile() {
        return this.plugin.getDataFolder().toPath().resolve("central-identity.txt");
    }

    private void persistIdentity(final @NotNull String uuid, final @Nullable String name) {
        try {
            Path target = identityFile();
            Files.createDirectories(target.getParent());
            // Format is "uuid<TAB>name". A null name is written as empty, which readIdentity
            // rejects, so wakeup is then skipped.
            Files.writeString(target, uuid + "\t" + (name == null ? "" : name), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            this.logger.warn("Failed to persist central identity: {}", ex.getMessage());
        }
    }

    private @Nullable PersistedIdentity readIdentity() {
        try {
            Path target = identityFile();
            if (!Files.isRegularFile(target)) return null;
            // Limit 2 keeps any later tabs inside the name. "abc" with no tab gives one part and
            // returns null. "abc<TAB>" gives a blank second part and also returns null. trim drops
            // a trailing newline.
            String[] parts = Files.readString(target, StandardCharsets.UTF_8)
                    .split("\t", 2);
            if (parts.length < 2 || parts[0].isBlank() || parts[1].isBlank()) return null;
            return new PersistedIdentity(parts[0].trim(), parts[1].trim());
        } catch (IOException ex) {
            // An unreadable file is treated like a missing one, so wakeup is skipped.
            this.logger.warn("Failed to read central identity: {}", ex.getMessage());
            return null;
        }
    }
}

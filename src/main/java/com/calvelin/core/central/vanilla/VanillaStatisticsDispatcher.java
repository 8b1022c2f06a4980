package com.calvelin.core.central.vanilla;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvelin.core.central.api.ApiResult;
import com.calvelin.core.central.api.CentralApiClient;
import com.calvelin.core.central.config.CentralConfig;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.scheduler.PlatformScheduler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drives the vanilla-statistics upload. Collects each player's statistics,
 * splits them into batches of at most {@value #MAX_STATS_PER_BATCH} entries,
 * and POSTs each batch via {@link CentralApiClient}.
 *
 * <p>Collection runs on the collection executor (the async scheduler by
 * default) and the REST calls complete asynchronously, so neither the
 * statistic snapshot nor the payload encoding runs on the main thread.
 *
 * <p>The wire payload is already in Jackson-ready form: every
 * primitive is a primitive, every container is a Java collection,
 * every value is a {@link String}, {@link Long} or {@link Boolean}.
 * Jackson's default policy ({@code @JsonInclude(NON_NULL)} aside)
 * needs no extra modules to round-trip it.
 */
public final class VanillaStatisticsDispatcher {

    /** Maximum stats per batch. */
    private static final int MAX_STATS_PER_BATCH = 9000;

    private final CentralConfig config;
    private final CentralApiClient client;
    private final VanillaStatisticsCollector collector;
    private final UUID serverUuid;
    private final JExLogger logger;
    private final ObjectMapper mapper;
    private final Executor collectionExecutor;

    /**
     * Construct the dispatcher for a Bukkit-attached server. The {@code serverUuid} is stamped on every
     * outgoing batch so the backend can attribute snapshots to the right instance.
     *
     * @param plugin     plugin — used to schedule the async collection work
     * @param config     contract knobs (vanillaStatsEnabled is read here)
     * @param client     REST transport
     * @param serverUuid stable per-installation identifier
     * @param logger     channelled logger
     */
    public VanillaStatisticsDispatcher(
        @NotNull final JavaPlugin plugin,
        @NotNull final CentralConfig config,
        @NotNull final CentralApiClient client,
        @NotNull final UUID serverUuid,
        @NotNull final JExLogger logger
    ) {
        this(
            config,
            client,
            serverUuid,
            logger,
            new VanillaStatisticsCollector(),
            new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL),
            run -> PlatformScheduler.of(plugin).runAsync(run)
        );
    }

    /**
     * Package-private constructor that takes a pre-built mapper and a direct {@link Executor} for the
     * collection stage, so the dispatcher can be driven without a live Bukkit scheduler.
     */
    VanillaStatisticsDispatcher(
        final CentralConfig config,
        final CentralApiClient client,
        final UUID serverUuid,
        final JExLogger logger,
        final VanillaStatisticsCollector collector,
        final ObjectMapper mapper,
        final Executor collectionExecutor
    ) {
        this.config = config;
        this.client = client;
        this.collector = collector;
        this.serverUuid = serverUuid;
        this.logger = logger;
        this.mapper = mapper;
        this.collectionExecutor = collectionExecutor;
    }

    /**
     * Push a single player's stats. Convenient for {@code /rcore
     * stats-vanilla <player>}.
     *
     * @param player player to push
     * @return future completed once the backend acknowledges (success
     *         or failure mapped to {@link Result})
     */
    @NotNull
    public CompletableFuture<Result> pushPlayer(@NotNull final OfflinePlayer player) {
        return pushPlayers(List.of(player));
    }

    /**
     * Push every {@link Bukkit#getOfflinePlayers() known player}.
     * Heavy — call sparingly.
     *
     * @return aggregated result covering every requested player
     */
    @NotNull
    public CompletableFuture<Result> pushAll() {
        return pushPlayers(List.of(Bukkit.getOfflinePlayers()));
    }

    /**
     * Push a list of players. Batches snapshots up to
     * {@value #MAX_STATS_PER_BATCH} stats and submits them in parallel
     * (one POST per batch). Returns one aggregate result so callers can
     * decide whether to retry the whole set.
     *
     * @param players players to push
     * @return future with per-run aggregated counters
     */
    @NotNull
    public CompletableFuture<Result> pushPlayers(@NotNull final List<OfflinePlayer> players) {
        // A disabled config reports every requested player as a failure with one reason, so
        // callers see failures > 0 rather than a silent success. For example, 3 players give
        // Result(3, 0, 3, [reason]).
        if (!this.config.enabled() || !this.config.vanillaStatsEnabled()) {
            return CompletableFuture.completedFuture(
                new Result(players.size(), 0, players.size(), List.of("vanilla stats disabled in config"))
            );
        }

        // An empty list completes at once without scheduling anything on the collection executor.
        if (players.isEmpty()) {
            return CompletableFuture.completedFuture(new Result(0, 0, 0, List.of()));
        }

        // Snapshot on the collection executor so the main thread never
        // walks every statistic of every player.
        return CompletableFuture
            .supplyAsync(() -> collectBatches(players), this.collectionExecutor)
            .thenCompose(this::dispatchBatches);
    }

    // -------------------------------------------------------------------------
    //  Collection
    // -------------------------------------------------------------------------

    @NotNull
    private List<Map<String, Object>> collectBatches(@NotNull final List<OfflinePlayer> players) {
        // The server name is read once and stamped on every batch of this run.
        final String serverName = Bukkit.getServer().getName();
        final List<Map<String, Object>> batches = new ArrayList<>();
        List<Map<String, Object>> stats = new ArrayList<>();
        Set<UUID> playersInBatch = new HashSet<>();

        for (final OfflinePlayer p : players) {
            final List<VanillaStatisticsCollector.Sample> samples = this.collector.collect(p);
            // Players with no non-zero statistic are skipped entirely, so they land in no batch
            // and are not counted in totalPlayers.
            if (samples.isEmpty()) {
                continue;
            }
            final String pid = p.getUniqueId().toString();
            // One timestamp per player, so all of a player's statistics in this run carry the same
            // instant.
            final String now = Instant.now().toString();
            for (final VanillaStatisticsCollector.Sample s : samples) {
                final String key = translateKey(s.key());
                // Keys that translate to null are dropped without any error entry.
                if (key == null) {
                    continue;
                }
                final Map<String, Object> stat = new LinkedHashMap<>();
                stat.put("playerId", pid);
                stat.put("statisticKey", key);
                // The value is widened to long so the payload value is a Long, as the class
                // description requires.
                stat.put("value", (long) s.value());
                stat.put("dataType", "INTEGER");
                stat.put("timestamp", now);
                stat.put("priority", "BULK");
                stat.put("delta", Boolean.FALSE);
                stats.add(stat);
                // A player whose samples straddle a batch boundary is recorded in the id sets of
                // both batches.
                playersInBatch.add(p.getUniqueId());

                // Flush at the cap: 20,000 statistics become batches of 9000, 9000 and 2000.
                if (stats.size() >= MAX_STATS_PER_BATCH) {
                    batches.add(buildBatch(serverName, stats, playersInBatch));
                    // These are fresh collections, not clear(), because the finished batch still
                    // holds a reference to this stats list. Clearing it would empty the batch just
                    // queued.
                    stats = new ArrayList<>();
                    playersInBatch = new HashSet<>();
                }
            }
        }

        // This adds the trailing partial batch. It is skipped when the last flush left nothing, so
        // no empty batch is ever built.
        if (!stats.isEmpty()) {
            batches.add(buildBatch(serverName, stats, playersInBatch));
        }

        return batches;
    }

    @NotNull
    private Map<String, Object> buildBatch(
        @NotNull final String serverName,
        @NotNull final List<Map<String, Object>> stats,
        @NotNull final Set<UUID> playerIds
    ) {
        final Map<String, Object> batch = new LinkedHashMap<>();
        batch.put("serverId", this.serverUuid.toString());
        batch.put("serverName", serverName);
        // The batch timestamp is taken when the batch is built, separately from each statistic's
        // per-player timestamp.
        batch.put("timestamp", Instant.now().toString());
        batch.put("statistics", stats);
        // Carry player-id list through the batch envelope so the
        // dispatcher's response handler can attribute success/failure
        // back to specific players. Stripped before the POST.
        batch.put("_playerIds", Set.copyOf(playerIds));
        return batch;
    }

    /**
     * Convert the collector's key ({@code STAT} or {@code STAT:TARGET})
     * into the backend's registry shape ({@code minecraft.custom.stat}
     * or {@code minecraft.stat.target}, lowercased).
     * Returns {@code null} when either part is empty.
     */
    private static String translateKey(@NotNull final String bukkitKey) {
        // For example, JUMP becomes minecraft.custom.jump and MINE_BLOCK:STONE becomes
        // minecraft.mine_block.stone. Only the first colon splits the key.
        final int colon = bukkitKey.indexOf(':');
        final String stat;
        final String target;
        if (colon < 0) {
            stat = "custom";
            target = bukkitKey;
        } else {
            stat = bukkitKey.substring(0, colon);
            target = bukkitKey.substring(colon + 1);
        }
        // A leading or trailing colon, as in :STONE or MINE_BLOCK:, yields null. An empty key also
        // yields null.
        if (stat.isEmpty() || target.isEmpty()) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale, which can
        // otherwise change letters such as I.
        return "minecraft." + stat.toLowerCase(Locale.ROOT) + "." + target.toLowerCase(Locale.ROOT);
    }

    // -------------------------------------------------------------------------
    //  Dispatch
    // -------------------------------------------------------------------------

    @NotNull
    private CompletableFuture<Result> dispatchBatches(@NotNull final List<Map<String, Object>> batches) {
        // These are concurrent collections because batch callbacks can complete on different
        // threads at the same time.
        final Set<UUID> successPlayers = ConcurrentHashMap.newKeySet();
        final Set<UUID> failedPlayers = ConcurrentHashMap.newKeySet();
        final List<String> errors = Collections.synchronizedList(new ArrayList<>());

        final CompletableFuture<?>[] sends = batches.stream()
            .map(batch -> {
                // Player ids are read before the key is stripped, since the wire copy no longer
                // carries them.
                final Set<UUID> playerIds = batchPlayerIds(batch.get("_playerIds"));
                // Strip the internal "_playerIds" key before POSTing.
                final Map<String, Object> wire = new LinkedHashMap<>(batch);
                wire.remove("_playerIds");

                final byte[] body;
                try {
                    body = this.mapper.writeValueAsBytes(wire);
                } catch (final JsonProcessingException ex) {
                    failedPlayers.addAll(playerIds);
                    errors.add("encode failed: " + ex.getMessage());
                    // An encoding failure completes normally, so allOf below still fires and the
                    // batch's players count as failed.
                    return CompletableFuture.completedFuture((Void) null);
                }

                // Each batch is submitted immediately, so sends run concurrently rather than one
                // after another.
                return this.client.submitVanillaStatistics(body).thenAccept(result -> {
                    if (result.ok()) {
                        successPlayers.addAll(playerIds);
                    } else {
                        failedPlayers.addAll(playerIds);
                        errors.add(switch (result) {
                            case ApiResult.AuthFailure<Void> a -> "auth: " + a.message();
                            case ApiResult.ClientError<Void> c -> "client: " + c.message();
                            case ApiResult.Retryable<Void> r -> "retry: " + r.message();
                            case ApiResult.NetworkError<Void> n -> "network: " + n.message();
                            // Any other non-ok result is recorded as "?".
                            default -> "?";
                        });
                    }
                });
            })
            .toArray(CompletableFuture[]::new);

        // allOf waits for every send. If one completes exceptionally, the returned future
        // completes exceptionally too and no Result is built.
        return CompletableFuture.allOf(sends).thenApply(v -> {
            // The union is taken before the removal below, so totalPlayers still counts everyone
            // attempted.
            final Set<UUID> allPlayers = new HashSet<>(successPlayers);
            allPlayers.addAll(failedPlayers);
            // A player appearing in BOTH sets succeeded in one batch
            // and failed in another; count them only as a failure.
            successPlayers.removeAll(failedPlayers);
            // After the removal, success plus failures equals total. A player OK in one batch but
            // failed in another gives total 1, success 0, failures 1. Errors keep completion
            // order, not batch order.
            final Result r = new Result(allPlayers.size(), successPlayers.size(),
                failedPlayers.size(), List.copyOf(errors));
            if (r.failures() > 0) {
                this.logger.warn(
                    "Vanilla stats push partial: {}/{} OK, {} failed — first error: {}",
                    r.successPlayers(), r.totalPlayers(), r.failures(),
                    r.errors().isEmpty() ? "?" : r.errors().get(0)
                );
            } else {
                this.logger.info("Vanilla stats push complete — {} player(s) sent", r.successPlayers());
            }
            return r;
        });
    }

    @NotNull
    private static Set<UUID> batchPlayerIds(@Nullable final Object value) {
        // Anything other than a Set, including null, gives an empty set, and non-UUID elements are
        // dropped.
        if (value instanceof Set<?> values) {
            return values.stream()
                .filter(UUID.class::isInstance)
                .map(UUID.class::cast)
                .collect(Collectors.toUnmodifiableSet());
        }
        return Set.of();
    }

    /**
     * Aggregate counts returned to the dispatcher's caller.
     *
     * @param totalPlayers    unique players attempted across all batches
     * @param successPlayers  players whose batches were acknowledged
     * @param failures        players whose batches failed
     * @param errors          short reason strings — same order they were received
     */
    public record Result(
        int totalPlayers,
        int successPlayers,
        int failures,
        @NotNull List<String> errors
    ) {
    }
}

/*
 * Turns five /rcore subcommands into MiniMessage chat output. handlerMap binds route names to
 * private handlers, and each handler checks the sender and the central config, then calls
 * ConnectivityManager or VanillaStatisticsDispatcher. Connect and both stats pushes reply later
 * from future callbacks, while disconnect and status reply at once. The injected Clock is used
 * only for the relative-age text in status. Backend and exception text always goes through escape
 * before it is joined into markup, because send parses the whole string as MiniMessage.
 */
package com.calvelin.core.command.central;

import com.calvelin.commands.v2.CommandContext;
import com.calvelin.commands.v2.CommandHandler;
import com.calvelin.core.central.api.ApiResult;
import com.calvelin.core.central.config.CentralConfig;
import com.calvelin.core.central.presence.CircuitBreaker;
import com.calvelin.core.central.presence.ConnectionState;
import com.calvelin.core.central.presence.ConnectivityManager;
import com.calvelin.core.central.vanilla.VanillaStatisticsDispatcher;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command handlers for {@code /rcore
 * connect|disconnect|status|stats-vanilla|stats-vanilla-all}.
 *
 * <p>Each route is a {@code CommandHandler} invoked with a
 * {@link CommandContext} that carries the sender and, on the
 * single-player stats command, the resolved {@link OfflinePlayer}.
 *
 * <p>The handler takes the connection-state and vanilla-stats
 * managers as collaborators.
 */
public final class CentralHandler {

    /**
     * Shared closing tag for messages that open with <red> and then append escaped text.
     */
    private static final String RED_CLOSE = "</red>";

    /**
     * This single MiniMessage instance does both the deserialize in send and the escapeTags in
     * escape.
     */
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final CentralConfig config;
    private final ConnectivityManager connectivity;
    private final VanillaStatisticsDispatcher vanilla;
    /**
     * Only ago reads this clock. The public constructor supplies the system UTC clock.
     */
    private final Clock clock;

    /**
     * @param config       contract knobs (read for enabled/baseUrl)
     * @param connectivity lifecycle orchestrator
     * @param vanilla      one-shot stat pusher used by {@code stats-vanilla*}
     */
    public CentralHandler(
        @NotNull final CentralConfig config,
        @NotNull final ConnectivityManager connectivity,
        @NotNull final VanillaStatisticsDispatcher vanilla
    ) {
        this(config, connectivity, vanilla, Clock.systemUTC());
    }

    /**
     * Package-private constructor with an injectable {@link Clock}, used for the relative-age
     * formatting (e.g. {@code "5m ago"}) so it does not depend on wall-clock time.
     */
    CentralHandler(
        @NotNull final CentralConfig config,
        @NotNull final ConnectivityManager connectivity,
        @NotNull final VanillaStatisticsDispatcher vanilla,
        @NotNull final Clock clock
    ) {
        this.config = config;
        this.connectivity = connectivity;
        this.vanilla = vanilla;
        this.clock = clock;
    }

    /**
     * Maps each route's handler name to its {@code CommandHandler}.
     */
    @NotNull
    public Map<String, CommandHandler> handlerMap() {
        // Map.ofEntries builds an immutable map and throws on a duplicate key, so adding a route
        // under an existing name fails when handlerMap is called. The method references bind to
        // this instance, so every map it returns shares the same collaborators.
        return Map.ofEntries(
            Map.entry("rcore.connect", this::onConnect),
            Map.entry("rcore.disconnect", this::onDisconnect),
            Map.entry("rcore.status", this::onStatus),
            Map.entry("rcore.stats-vanilla", this::onStatsVanilla),
            Map.entry("rcore.stats-vanilla-all", this::onStatsVanillaAll)
        );
    }

    // -------------------------------------------------------------------------
    //  /rcore connect
    // -------------------------------------------------------------------------

    private void onConnect(@NotNull final CommandContext ctx) {
        // connect takes a Player, so console and command-block senders get an explanation instead
        // of a handshake.
        if (!(ctx.sender() instanceof final Player player)) {
            send(
                ctx.sender(),
                "<red>The connect handshake must run as a player — the backend ties the API key to "
                    + "the running player's account."
            );
            return;
        }
        // This check runs before any network call, so a disabled install never sends a handshake.
        if (!this.config.enabled()) {
            send(
                player,
                "<red>Central is disabled. Set <yellow>central.enabled=true</yellow>, "
                    + "<yellow>central.baseUrl</yellow>, and <yellow>central.apiKey</yellow> in config.yml."
            );
            return;
        }
        send(
            player,
            "<gradient:#a5f3fc:#06b6d4>Sending connect handshake to <yellow>"
                + this.config.baseUrl()
                + "</yellow>…</gradient>"
        );

        // whenComplete gets either a result or a throwable. The callback may run on the thread
        // that completed the future, so the reply can arrive off the main thread.
        this.connectivity.connect(player).whenComplete((result, throwable) -> {
            // An exceptional completion can carry a null message, so throwableMessage falls back
            // to the exception's class name.
            if (throwable != null) {
                send(
                    player,
                    "<gradient:#fca5a5:#dc2626>✘</gradient> "
                        + "<red>Exception: " + escape(throwableMessage(throwable)) + RED_CLOSE
                );
                return;
            }
            // A pattern switch statement must be exhaustive, and this one has no default, so these
            // five cases cover every ApiResult. A new result type needs a case here or the code
            // will not compile.
            switch (result) {
                // The interval is shown in whole seconds because toSeconds truncates. For example,
                // 1500 ms shows as 1s.
                case ApiResult.Success<Void> ok -> send(
                    player,
                    "<gradient:#86efac:#16a34a>✔</gradient> "
                        + "<gray>Connected — backend HTTP <white>" + ok.statusCode() + "</white>. Heartbeats "
                        + "running every <white>" + this.config.heartbeatInterval().toSeconds() + "s</white>."
                );
                // Status codes are numbers and go in raw, while the backend's message is escaped
                // so it cannot add tags.
                case ApiResult.AuthFailure<Void> auth -> send(
                    player,
                    "<gradient:#fca5a5:#dc2626>✘</gradient> "
                        + "<red>Auth failed (HTTP " + auth.statusCode() + "): "
                        + escape(auth.message()) + RED_CLOSE
                        + "<newline><gray>Check that <yellow>central.apiKey</yellow> is correct AND "
                        + "that this Minecraft account is linked to the API key's owner on the dashboard."
                );
                case ApiResult.ClientError<Void> clientErr -> send(
                    player,
                    "<gradient:#fca5a5:#dc2626>✘</gradient> "
                        + "<red>Bad request (HTTP " + clientErr.statusCode() + "): "
                        + escape(clientErr.message()) + RED_CLOSE
                );
                // Transient errors close with </yellow> rather than RED_CLOSE, to match the
                // <yellow> they open.
                case ApiResult.Retryable<Void> retry -> send(
                    player,
                    "<gradient:#fde047:#f59e0b>⚠</gradient> "
                        + "<yellow>Backend transient error (HTTP " + retry.statusCode() + ") — try again "
                        + "shortly: " + escape(retry.message()) + "</yellow>"
                );
                case ApiResult.NetworkError<Void> net -> send(
                    player,
                    "<gradient:#fca5a5:#dc2626>✘</gradient> "
                        + "<red>Network error: " + escape(net.message()) + RED_CLOSE
                        + "<newline><gray>Verify <yellow>central.baseUrl</yellow> is reachable from "
                        + "this server."
                );
            }
        });
    }

    // -------------------------------------------------------------------------
    //  /rcore disconnect
    // -------------------------------------------------------------------------

    private void onDisconnect(@NotNull final CommandContext ctx) {
        // When disabled, connectivity is never touched.
        if (!this.config.enabled()) {
            send(ctx.sender(), "<red>Central is disabled — nothing to disconnect.");
            return;
        }
        send(ctx.sender(), "<gradient:#fde047:#f59e0b>Disconnecting from central…</gradient>");
        // Nothing here waits for the backend, so the next message is sent straight away and says
        // nothing about the outcome. Running /rcore status is the way to check the result.
        this.connectivity.disconnect();
        send(
            ctx.sender(),
            "<gray>Local state will move to <white>DISCONNECTED</white> regardless of the "
                + "backend response. Run <yellow>/rcore status</yellow> to confirm."
        );
    }

    // -------------------------------------------------------------------------
    //  /rcore status
    // -------------------------------------------------------------------------

    private void onStatus(@NotNull final CommandContext ctx) {
        final CommandSender s = ctx.sender();
        // One Status snapshot is taken up front, so every line below describes the same moment.
        final ConnectivityManager.Status st = this.connectivity.status();

        send(s, "<gradient:#a5f3fc:#06b6d4><b>RCore Central — status</b></gradient>");
        send(s, "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        send(s, "<gray>Endpoint: <white>" + this.config.baseUrl() + "</white>");
        send(s, "<gray>Enabled:  " + bool(this.config.enabled()));
        send(s, "<gray>State:    " + stateBadge(st.state()));
        send(
            s,
            "<gray>Breaker:  " + breakerBadge(st.breakerMode())
                + " <dark_gray>(" + st.consecutiveFailures() + " consecutive failures)</dark_gray>"
        );
        send(s, "<gray>Last heartbeat: " + ago(st.lastHeartbeat()));
        send(s, "<gray>Last success:   " + ago(st.lastSuccess()));
        send(s, "<gray>Last failure:   " + ago(st.lastFailure()));
        // lastError may be null. In that case the row is left out rather than shown empty.
        if (st.lastError() != null) {
            send(s, "<gray>Last error:     <red>" + escape(st.lastError()) + RED_CLOSE);
        }
        send(s, "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        send(s, "<gray>Heartbeat interval: <white>" + this.config.heartbeatInterval().toSeconds() + "s</white>");
        send(s, "<gray>Vanilla stats:      " + bool(this.config.vanillaStatsEnabled()));
        send(s, "<gray>Share player list:  " + bool(this.config.sharePlayerList()));
    }

    // -------------------------------------------------------------------------
    //  /rcore stats-vanilla <player>
    // -------------------------------------------------------------------------

    private void onStatsVanilla(@NotNull final CommandContext ctx) {
        // Only the global flag is checked here. If vanillaStatsEnabled is off, the dispatcher
        // returns a Result with every player failed and the reason "vanilla stats disabled in
        // config", so the sender sees it as a failure.
        if (!this.config.enabled()) {
            send(
                ctx.sender(),
                "<red>Central is disabled — set <yellow>central.enabled=true</yellow> "
                    + "in config.yml to push vanilla stats."
            );
            return;
        }
        // getName can return null for a player the server has never seen, and string concatenation
        // then prints null.
        final OfflinePlayer target = ctx.require("target", OfflinePlayer.class);
        send(
            ctx.sender(),
            "<gray>Pushing vanilla stats for <yellow>" + target.getName() + "</yellow>…"
        );
        // With one player, failures is 0 or 1. For example, a failed POST gives total 1, success
        // 0, failures 1 and an error such as "network: …".
        this.vanilla.pushPlayer(target).thenAccept(result -> {
            // This branch also covers a player with no non-zero statistics. No batch is built, the
            // dispatcher returns all zeros, and the message reads "Pushed 0 player".
            if (result.failures() == 0) {
                send(
                    ctx.sender(),
                    "<gradient:#86efac:#16a34a>✔</gradient> "
                        + "<gray>Pushed <white>" + result.successPlayers() + "</white> player"
                );
            } else {
                // firstError falls back to "unknown error" when the list is empty.
                send(
                    ctx.sender(),
                    "<gradient:#fca5a5:#dc2626>✘</gradient> "
                        + "<gray>Failed: " + escape(firstError(result))
                );
            }
        });
    }

    // -------------------------------------------------------------------------
    //  /rcore stats-vanilla-all
    // -------------------------------------------------------------------------

    private void onStatsVanillaAll(@NotNull final CommandContext ctx) {
        if (!this.config.enabled()) {
            send(
                ctx.sender(),
                "<red>Central is disabled — set <yellow>central.enabled=true</yellow> "
                    + "in config.yml to push vanilla stats."
            );
            return;
        }
        send(ctx.sender(), "<gray>Pushing vanilla stats for every tracked player… this may take a moment.");
        // pushAll covers every offline player the server knows. Collection runs on the
        // dispatcher's executor, so only the final summary arrives here.
        this.vanilla.pushAll().thenAccept(result -> {
            // The dispatcher counts a player as a failure if any of their batches failed, so OK
            // plus failed always equals total. For example, 3 players with 1 split across a good
            // and a bad batch gives 2 OK, 1 failed, 3 total.
            send(
                ctx.sender(),
                "<gradient:#86efac:#16a34a>" + result.successPlayers() + "</gradient>"
                    + "<gray> OK · </gray>"
                    + "<gradient:#fca5a5:#dc2626>" + result.failures() + "</gradient>"
                    + "<gray> failed · </gray>"
                    + "<white>" + result.totalPlayers() + "</white>"
                    + "<gray> total"
            );
            // Only the first error is shown. The rest stay in the Result.
            if (!result.errors().isEmpty()) {
                send(ctx.sender(), "<gray>First error: <red>" + escape(result.errors().get(0)) + RED_CLOSE);
            }
        });
    }

    // -------------------------------------------------------------------------
    //  Formatters
    // -------------------------------------------------------------------------

    @NotNull
    private static String stateBadge(@NotNull final ConnectionState state) {
        // A switch expression over an enum with no default must list every constant, so each new
        // ConnectionState needs a badge here.
        return switch (state) {
            case IDLE -> "<gray>○ idle</gray>";
            case CONNECTING -> "<gradient:#93c5fd:#2563eb>… connecting</gradient>";
            case CONNECTED -> "<gradient:#86efac:#16a34a>▸ connected</gradient>";
            case DEGRADED -> "<gradient:#fde047:#f59e0b>▸ degraded</gradient>";
            case DISCONNECTING -> "<gradient:#fde047:#f59e0b>… disconnecting</gradient>";
            case DISCONNECTED -> "<gradient:#fca5a5:#dc2626>○ disconnected</gradient>";
        };
    }

    @NotNull
    private static String breakerBadge(@NotNull final CircuitBreaker.Mode mode) {
        // Like stateBadge, this must cover every breaker mode. OPEN is written in capitals, unlike
        // the other two.
        return switch (mode) {
            case CLOSED -> "<gradient:#86efac:#16a34a>closed</gradient>";
            case HALF_OPEN -> "<gradient:#fde047:#f59e0b>half-open</gradient>";
            case OPEN -> "<gradient:#fca5a5:#dc2626>OPEN</gradient>";
        };
    }

    @NotNull
    private static String bool(final boolean b) {
        return b ? "<gradient:#86efac:#16a34a>yes</gradient>" : "<gradient:#fca5a5:#dc2626>no</gradient>";
    }

    @NotNull
    private String ago(@Nullable final Instant when) {
        if (when == null) {
            return "<dark_gray>never</dark_gray>";
        }
        // If when lies in the future, the duration is negative, so it falls into the seconds
        // branch and prints a negative value.
        final Duration since = Duration.between(when, Instant.now(this.clock));
        // Each branch truncates to its unit. For example, 59 s gives 59s ago, 90 s gives 1m ago, 3
        // h 59 m gives 3h ago, and 26 h gives 1d ago.
        if (since.toSeconds() < 60L) {
            return "<white>" + since.toSeconds() + "s ago</white>";
        }
        if (since.toMinutes() < 60L) {
            return "<white>" + since.toMinutes() + "m ago</white>";
        }
        if (since.toHours() < 24L) {
            return "<white>" + since.toHours() + "h ago</white>";
        }
        return "<white>" + since.toDays() + "d ago</white>";
    }

    @NotNull
    private static String firstError(@NotNull final VanillaStatisticsDispatcher.Result r) {
        // Guards against an empty error list, which the dispatcher can return with failures above
        // zero only if no reason was recorded.
        return r.errors().isEmpty() ? "unknown error" : r.errors().get(0);
    }

    @NotNull
    private static String throwableMessage(@NotNull final Throwable throwable) {
        return throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
    }

    @NotNull
    private static String escape(@NotNull final String s) {
        // Escapes backend/error text so it cannot inject MiniMessage tags, yet shows as written.
        return MINI.escapeTags(s);
    }

    /**
     * Every message goes through here. Tags left open, such as a leading <red> with no closing
     * tag, simply apply to the end of the string.
     */
    private static void send(@NotNull final CommandSender sender, @NotNull final String mini) {
        sender.sendMessage(MINI.deserialize(mini));
    }
}

package com.calvelin.core.central.presence;

import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Reads live metrics off the local server for a heartbeat.
 */
public final class MetricsCollector {

    /**
     * A single point-in-time metrics snapshot. The heartbeat DTO is
     * essentially a projection of this.
     *
     * @param currentPlayers number of currently-online players
     * @param maxPlayers     server's configured max-players
     * @param tps            server TPS (most-recent 1-minute average, capped at 20)
     * @param playerList     comma-separated player names — only populated when
     *                       the player list is requested, otherwise {@code null}
     */
    public record Snapshot(int currentPlayers, int maxPlayers, double tps, String playerList) {
    }

    /**
     * Reads a fresh metrics snapshot.
     *
     * @param includePlayerList whether to include the comma-separated player
     *                          name list
     *
     * @return immutable snapshot
     */
    public @NotNull Snapshot collect(final boolean includePlayerList) {
        // Both counts come from the Bukkit API on whatever thread calls collect.
        int current = Bukkit.getOnlinePlayers().size();
        int max = Bukkit.getMaxPlayers();
        double tps = currentTps();
        // The player list is null, not empty, when sharing is off. It is empty when sharing is on
        // but no one is online.
        String list = includePlayerList ? joinPlayerNames() : null;
        return new Snapshot(current, max, tps, list);
    }

    /**
     * Reads the server's most-recent 1-minute TPS average.
     *
     * <p>Paper exposes {@code Server.getTPS()} as a {@code double[]}
     * containing three windows (1m, 5m, 15m). We use the 1m value and
     * cap it at 20.</p>
     */
    private static double currentTps() {
        try {
            // getTPS is looked up on the runtime server class by reflection. Any failure falls
            // back to 20.0.
            double[] tps = (double[]) Bukkit.getServer().getClass().getMethod("getTPS").invoke(Bukkit.getServer());
            // A null or empty array also reports 20.0.
            if (tps == null || tps.length <= 0) return 20.0;
            // Only the first element is used and it is capped, so 20.3 is reported as 20.0.
            return Math.min(20.0, tps[0]);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Server without getTPS — report a full-speed default.
            return 20.0;
        }
    }

    private static @NotNull String joinPlayerNames() {
        // Names are joined with "," and no spaces, for example "Alex,Steve".
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .collect(Collectors.joining(","));
    }
}

/*
 * Holds the heartbeat body fields; Jackson leaves out playerList when it is null.
 */
package com.calvelin.core.central.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Mirrors CalveLin POST /api/server-data/heartbeat body. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record HeartbeatRequest(
        int currentPlayers,
        int maxPlayers,
        double tps,
        @Nullable String playerList
) {
    /**
     * Builds a heartbeat without a player list, so the encoded JSON omits playerList.
     */
    public @NotNull static HeartbeatRequest of(final int current, final int max, final double tps) {
        return new HeartbeatRequest(current, max, tps, null);
    }
}

package com.calvelin.rplatform.proxy;

import java.util.Objects;
import java.util.UUID;

/**
 * Where a player was seen on the network, and when.
 *
 * @param playerUuid the player
 * @param online whether the player is online
 * @param serverId the server the player is on
 * @param observedAtEpochMilli when this was known
 */
public record PlayerPresenceSnapshot(UUID playerUuid, boolean online, String serverId, long observedAtEpochMilli) {

    public PlayerPresenceSnapshot {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(serverId, "serverId");
    }

    public static PlayerPresenceSnapshot online(final UUID playerUuid, final String serverId,
                                                final long observedAtEpochMilli) {
        return new PlayerPresenceSnapshot(playerUuid, true, serverId, observedAtEpochMilli);
    }
}

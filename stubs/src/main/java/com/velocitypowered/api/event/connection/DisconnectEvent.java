/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/** Fired when a player leaves the proxy. */
public final class DisconnectEvent {

    private final Player player;

    public DisconnectEvent(final Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }
}

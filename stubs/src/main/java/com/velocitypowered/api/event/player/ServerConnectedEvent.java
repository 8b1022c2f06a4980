/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/** Fired when a player has reached a backend server. */
public final class ServerConnectedEvent {

    private final Player player;
    private final RegisteredServer server;

    public ServerConnectedEvent(final Player player, final RegisteredServer server) {
        this.player = player;
        this.server = server;
    }

    public Player getPlayer() {
        return this.player;
    }

    public RegisteredServer getServer() {
        return this.server;
    }
}

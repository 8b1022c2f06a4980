/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;

/** Fired when the proxy picks the first server of a joining player; listeners may change the pick. */
public final class PlayerChooseInitialServerEvent {

    private final Player player;
    private RegisteredServer initialServer;

    public PlayerChooseInitialServerEvent(final Player player, final RegisteredServer initialServer) {
        this.player = player;
        this.initialServer = initialServer;
    }

    public Player getPlayer() {
        return this.player;
    }

    public Optional<RegisteredServer> getInitialServer() {
        return Optional.ofNullable(this.initialServer);
    }

    public void setInitialServer(final RegisteredServer server) {
        this.initialServer = server;
    }
}

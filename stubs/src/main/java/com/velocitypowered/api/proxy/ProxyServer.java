/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/** The proxy as its plugins see it. */
public interface ProxyServer {

    PluginManager getPluginManager();

    ChannelRegistrar getChannelRegistrar();

    Scheduler getScheduler();

    Optional<RegisteredServer> getServer(String name);

    Optional<Player> getPlayer(UUID uuid);

    Collection<Player> getAllPlayers();
}

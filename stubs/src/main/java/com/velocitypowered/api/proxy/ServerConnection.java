/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.ServerInfo;

/** A player's connection to a backend server. */
public interface ServerConnection extends ChannelMessageSource, ChannelMessageSink {

    ServerInfo getServerInfo();

    Player getPlayer();
}

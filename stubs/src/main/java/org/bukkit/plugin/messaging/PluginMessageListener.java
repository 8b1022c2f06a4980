/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives plugin messages of a channel from the proxy, carried by a player's connection. */
public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}

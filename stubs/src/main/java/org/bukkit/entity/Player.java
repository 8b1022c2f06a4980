/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Scoreboard;

/** An online player. */
public interface Player extends Entity, OfflinePlayer, CommandSender, ProjectileSource {

    World getWorld();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void closeInventory();

    void openInventory(Inventory inventory);

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}

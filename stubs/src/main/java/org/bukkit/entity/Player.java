/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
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

    boolean isOp();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    void closeInventory();

    void openInventory(Inventory inventory);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    /** Paper: the name shown in chat. */
    Component displayName();

    /** Bukkit: the chat name in legacy section-sign format. */
    String getDisplayName();

    /** Bukkit: a title in legacy section-sign format; times in ticks. */
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    Spigot spigot();

    /** Spigot's extra player calls. */
    abstract class Spigot {

        /** Sends chat components to a chat position, such as the action bar. */
        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}

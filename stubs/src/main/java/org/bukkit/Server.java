/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** The server. */
public interface Server {

    String getName();

    String getVersion();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    Collection<? extends Player> getOnlinePlayers();

    OfflinePlayer[] getOfflinePlayers();

    Player getPlayer(UUID id);

    int getMaxPlayers();

    boolean isPrimaryThread();

    ScoreboardManager getScoreboardManager();

    ItemFactory getItemFactory();

    Inventory createInventory(InventoryHolder holder, int size, Component title);

    List<World> getWorlds();

    Messenger getMessenger();

    CommandSender getConsoleSender();

    /** Runs a command line; false when no such command exists. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** Paper: a new game profile. */
    com.destroystokyo.paper.profile.PlayerProfile createProfile(UUID id);

    /** Bukkit: a new game profile. */
    org.bukkit.profile.PlayerProfile createPlayerProfile(UUID id);

    PluginCommand getPluginCommand(String name);
}

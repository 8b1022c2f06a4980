/*
 * Stand-in: plain stand-in of the PlaceholderAPI plugin (which cannot be had here), the members and the reload
 * command this project calls. No expansion cloud is reachable: its cloud is the folder "cloud" in the plugin's data
 * folder, seeded with the Player expansion; a download stores an expansion from there in "expansions", and
 * "papi reload" registers what is stored.
 */
package me.clip.placeholderapi;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import me.clip.placeholderapi.expansion.cloud.CloudExpansionManager;
import me.clip.placeholderapi.expansion.manager.LocalExpansionManager;
import net.kyori.adventure.text.Component;
import org.bukkit.plugin.java.JavaPlugin;

/** The PlaceholderAPI plugin, with its /papi reload command. */
public final class PlaceholderAPIPlugin extends JavaPlugin {

    private static PlaceholderAPIPlugin instance;

    private CloudExpansionManager cloud;
    private LocalExpansionManager local;

    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        final Path folder = getDataFolder().toPath();
        try {
            final Path offered = folder.resolve("cloud").resolve("Player.jar");
            if (Files.notExists(offered)) {
                Files.createDirectories(offered.getParent());
                Files.writeString(offered, "identifier: player\n");
            }
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
        this.cloud = new CloudExpansionManager(folder.resolve("cloud"), folder.resolve("expansions"));
        this.local = new LocalExpansionManager(folder.resolve("expansions"), getLogger());
        getCommand("papi").setExecutor((sender, command, label, args) -> {
            if (args.length == 1 && args[0].equals("reload")) {
                this.local.reload();
                sender.sendMessage(Component.text("PlaceholderAPI configuration reloaded!"));
                return true;
            }
            sender.sendMessage(Component.text("Usage: /papi reload"));
            return true;
        });
    }

    public CloudExpansionManager getCloudExpansionManager() {
        return this.cloud;
    }

    public LocalExpansionManager getLocalExpansionManager() {
        return this.local;
    }

    /** Where downloaded expansions are stored. */
    public File getExpansionsFolder() {
        return getDataFolder().toPath().resolve("expansions").toFile();
    }
}

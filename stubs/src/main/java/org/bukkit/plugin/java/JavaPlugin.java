/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plugin's main class. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server before the plugin is enabled. */
    public final void init(final Server server, final PluginDescriptionFile description, final File dataFolder,
                           final Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** Called by the server; runs onEnable or onDisable. */
    public final void setEnabled(final boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                this.onEnable();
            } else {
                this.onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public String getName() {
        return this.description.getName();
    }

    @Override
    public Server getServer() {
        return this.server;
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public File getDataFolder() {
        return this.dataFolder;
    }

    public PluginDescriptionFile getDescription() {
        return this.description;
    }

    public InputStream getResource(final String name) {
        return this.getClass().getClassLoader().getResourceAsStream(name);
    }

    public PluginCommand getCommand(final String name) {
        return this.server.getPluginCommand(name);
    }

    /** Copies config.yml from the jar into the data folder unless it is there. */
    public void saveDefaultConfig() {
        final File file = new File(this.dataFolder, "config.yml");
        try (InputStream defaults = this.getResource("config.yml")) {
            // With no config.yml in the jar this does nothing, while Bukkit's saveDefaultConfig
            // throws IllegalArgumentException for the missing resource.
            if (!file.exists() && defaults != null) {
                Files.createDirectories(this.dataFolder.toPath());
                Files.copy(defaults, file.toPath());
            }
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public FileConfiguration getConfig() {
        if (this.config == null) {
            final File file = new File(this.dataFolder, "config.yml");
            try {
                // Reads the file or the jar's config.yml, never both. Bukkit loads the file and
                // sets the jar's config as its defaults, so keys missing from the file fall back
                // to the jar there, but not here.
                this.config = file.exists()
                        ? FileConfiguration.load(Files.newBufferedReader(file.toPath()))
                        : FileConfiguration.load(new InputStreamReader(this.getResource("config.yml"), StandardCharsets.UTF_8));
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return this.config;
    }
}

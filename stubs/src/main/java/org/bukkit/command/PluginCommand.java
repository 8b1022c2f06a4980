/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command a plugin declares in its plugin.yml. */
public final class PluginCommand extends Command {

    private final Plugin plugin;
    private CommandExecutor executor;

    public PluginCommand(final String name, final Plugin plugin) {
        super(name);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return this.plugin;
    }

    public CommandExecutor getExecutor() {
        return this.executor;
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.plugin;

/** The loaded plugins. */
public interface PluginManager {

    Plugin getPlugin(String name);
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

/** A plugin. */
public interface Plugin {

    String getName();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    boolean isEnabled();
}

/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.plugin;

import java.nio.file.Path;

/** The plugins of the proxy. */
public interface PluginManager {

    /** Adds a jar to the class loader of the given plugin instance. */
    void addToClasspath(Object plugin, Path path);
}

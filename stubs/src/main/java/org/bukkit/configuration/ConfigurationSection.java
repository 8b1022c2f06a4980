/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.configuration;

/** A section of a configuration; paths use dots. */
public interface ConfigurationSection {

    boolean contains(String path);

    boolean getBoolean(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    ConfigurationSection getConfigurationSection(String path);
}

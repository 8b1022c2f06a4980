/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** A YAML configuration read from a file; missing values fall back to the defaults given. */
public class FileConfiguration implements ConfigurationSection {

    private final Map<?, ?> values;

    protected FileConfiguration(final Map<?, ?> values) {
        this.values = values;
    }

    public static FileConfiguration load(final Reader reader) throws IOException {
        try (reader) {
            final Object loaded = new Yaml().load(reader);
            // A document whose top level is not a map becomes an empty configuration here, while
            // Bukkit's YAML loading rejects it with an InvalidConfigurationException.
            return new FileConfiguration(loaded instanceof Map<?, ?> map ? map : new LinkedHashMap<>());
        }
    }

    private Object get(final String path) {
        Object current = this.values;
        for (final String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(key);
        }
        return current;
    }

    @Override
    public boolean contains(final String path) {
        return this.get(path) != null;
    }

    @Override
    public boolean getBoolean(final String path) {
        return this.getBoolean(path, false);
    }

    @Override
    public String getString(final String path) {
        return this.getString(path, null);
    }

    @Override
    public String getString(final String path, final String def) {
        final Object value = this.get(path);
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    @Override
    public boolean getBoolean(final String path, final boolean def) {
        return this.get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public int getInt(final String path, final int def) {
        return this.get(path) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public long getLong(final String path, final long def) {
        return this.get(path) instanceof Number value ? value.longValue() : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(final String path) {
        return this.get(path) instanceof Map<?, ?> map ? new FileConfiguration(map) : null;
    }
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.plugin;

import java.util.Map;

/** What a plugin.yml says. */
public final class PluginDescriptionFile {

    private final Map<String, Object> values;

    public PluginDescriptionFile(final Map<String, Object> values) {
        this.values = Map.copyOf(values);
    }

    public String getName() {
        return String.valueOf(this.values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(this.values.get("version"));
    }

    public String getMain() {
        return String.valueOf(this.values.get("main"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) this.values.getOrDefault("commands", Map.of());
    }
}

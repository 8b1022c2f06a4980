/*
 * Stand-in: small working replacement of the maker's translation library de.selrelin.jextranslate (which cannot be
 * had here). It reads MiniMessage strings from the plugin's translations/en_US.yml.
 */
package de.selrelin.jextranslate;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** The messages of one plugin, by dotted key. */
public final class R18nManager {

    private static volatile R18nManager instance;

    private final Map<String, String> messages;

    private R18nManager(final Map<String, String> messages) {
        this.messages = messages;
    }

    /** Loads the plugin's translations/en_US.yml and makes it the instance. */
    public static R18nManager initialize(final JavaPlugin plugin) {
        try (InputStream input = plugin.getResource("translations/en_US.yml")) {
            if (input == null) {
                throw new IllegalStateException("translations/en_US.yml is missing");
            }
            final Map<String, String> messages = new HashMap<>();
            flatten("", new Yaml().load(input), messages);
            instance = new R18nManager(messages);
            return instance;
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static R18nManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("R18nManager is not initialized");
        }
        return instance;
    }

    public Message msg(final String key) {
        return new Message(key, new HashMap<>());
    }

    /** The MiniMessage text of a key with its placeholders filled in; a missing key shows the key itself. */
    String render(final String key, final Map<String, String> placeholders) {
        String text = this.messages.getOrDefault(key, key);
        for (final Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return text;
    }

    private static void flatten(final String prefix, final Object value, final Map<String, String> into) {
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, child) -> flatten(prefix + key + (child instanceof Map ? "." : ""), child, into));
        } else if (value instanceof java.util.List<?> lines) {
            into.put(prefix, String.join("\n", lines.stream().map(String::valueOf).toList()));
        } else if (value != null) {
            into.put(prefix, String.valueOf(value));
        }
    }

    /** One message being built. */
    public final class Message {

        private final String key;
        private final Map<String, String> placeholders;

        private Message(final String key, final Map<String, String> placeholders) {
            this.key = key;
            this.placeholders = placeholders;
        }

        public Component toComponent(final Player player) {
            return MiniMessage.miniMessage().deserialize(render(this.key, this.placeholders));
        }

        public void send(final Player player) {
            player.sendMessage(this.toComponent(player));
        }
    }
}

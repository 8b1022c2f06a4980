/*
 * Stand-in: part of the small working replacement of the maker's translation library de.selrelin.jextranslate
 * (which cannot be had here): a message for one player with placeholders, as chat, one component or lore lines.
 */
package de.selrelin.jextranslate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.entity.Player;

/** A built message. */
public final class I18n {

    private final Player player;
    private final String text;

    private I18n(final Player player, final String text) {
        this.player = player;
        this.text = text;
    }

    /** A message of the key for the player; {name} placeholders are filled in on build. */
    public static Builder of(final R18nManager manager, final String key, final Player player) {
        return new Builder(manager, key, player);
    }

    public void sendMessage() {
        this.player.sendMessage(this.component());
    }

    public Component component() {
        return MiniMessage.miniMessage().deserialize(this.text);
    }

    /** One component a line, as for lore; a message written as a YAML list has a line an entry. */
    public List<Component> children() {
        return Arrays.stream(this.text.split("\n")).map(MiniMessage.miniMessage()::deserialize).toList();
    }

    /** A message being made. */
    public static final class Builder {

        private final R18nManager manager;
        private final String key;
        private final Player player;
        private final Map<String, String> placeholders = new HashMap<>();
        private boolean prefixed;

        private Builder(final R18nManager manager, final String key, final Player player) {
            this.manager = manager;
            this.key = key;
            this.player = player;
        }

        /** Puts the plugin's {@code prefix} message first. */
        public Builder includePrefix() {
            this.prefixed = true;
            return this;
        }

        public Builder withPlaceholder(final String name, final Object value) {
            this.placeholders.put(name, String.valueOf(value));
            return this;
        }

        public Builder withPlaceholders(final Map<String, ?> values) {
            values.forEach(this::withPlaceholder);
            return this;
        }

        public I18n build() {
            final String text = this.manager.render(this.key, this.placeholders);
            return new I18n(this.player, this.prefixed ? this.manager.render("prefix", Map.of()) + text : text);
        }
    }
}

/*
 * Stand-in: small working replacement of the maker's translation library de.selrelin.jextranslate (which cannot be
 * had here). It reads MiniMessage strings from the plugin's translations/en_US.yml.
 */
package de.selrelin.jextranslate;

import java.util.Map;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.command.CommandSender;

/** Sends the messages of a command framework through the translations. */
public final class R18nCommandMessageSupport {

    private R18nCommandMessageSupport() {
    }

    /**
     * @param prefixed whether the plugin's {@code prefix} message goes before the text
     */
    public static void send(final CommandSender sender, final String key, final Map<String, String> placeholders,
                            final boolean prefixed) {
        final R18nManager manager = R18nManager.getInstance();
        final String text = manager.render(key, placeholders);
        sender.sendMessage(MiniMessage.miniMessage().deserialize(prefixed ? manager.render("prefix", Map.of()) + text : text));
    }
}

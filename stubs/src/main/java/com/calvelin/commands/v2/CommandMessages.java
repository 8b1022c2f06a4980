/*
 * Stand-in: small working replacement of the maker's command framework com.calvelin.commands.v2 (which cannot be had
 * here), the members this project calls and the route registration its start uses.
 */
package com.calvelin.commands.v2;

import java.util.Map;
import org.bukkit.command.CommandSender;

/** Where the framework's own messages come from. */
public interface CommandMessages {

    /** Checked once when commands are registered. */
    void validateLocalization(ClassLoader classLoader);

    void send(CommandSender sender, String key, Map<String, String> placeholders);
}

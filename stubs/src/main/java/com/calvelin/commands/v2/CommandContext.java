/*
 * Stand-in: small working replacement of the maker's command framework com.calvelin.commands.v2 (which cannot be had
 * here), the members this project calls and the route registration its start uses.
 */
package com.calvelin.commands.v2;

import java.util.Map;
import org.bukkit.command.CommandSender;

/** The sender and the resolved arguments of one command. */
public record CommandContext(CommandSender sender, Map<String, Object> arguments) {

    /**
     * @throws IllegalArgumentException when the argument is missing or of another type
     */
    public <T> T require(final String name, final Class<T> type) {
        final Object value = this.arguments.get(name);
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Missing argument " + name);
        }
        return type.cast(value);
    }
}

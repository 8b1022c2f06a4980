/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.proxy.messages;

import java.util.regex.Pattern;

/** A channel named {@code namespace:name}. */
public record MinecraftChannelIdentifier(String getId) implements ChannelIdentifier {

    private static final Pattern VALID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/_.-]+");

    public static MinecraftChannelIdentifier from(final String identifier) {
        if (identifier == null || !VALID.matcher(identifier).matches()) {
            throw new IllegalArgumentException("Invalid channel identifier: " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier);
    }
}

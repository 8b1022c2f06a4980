/*
 * Stand-in: small working replacement of the maker's command framework com.calvelin.commands.v2 (which cannot be had
 * here), the members this project calls and the route registration its start uses.
 */
package com.calvelin.commands.v2;

/** The framework's message keys, which a plugin's translations must hold. */
public final class CommandTranslationContract {

    /** Placeholders: {command}, {usage}. */
    public static final String USAGE = "commands.usage";
    /** Placeholder: {permission}. */
    public static final String NO_PERMISSION = "commands.no-permission";
    /** Placeholder: {player}. */
    public static final String PLAYER_NOT_FOUND = "commands.player-not-found";

    private CommandTranslationContract() {
    }

    /**
     * @throws IllegalStateException when the class loader does not hold the resource
     */
    public static void requireResource(final ClassLoader classLoader, final String path) {
        if (classLoader.getResource(path) == null) {
            throw new IllegalStateException("Missing command translations: " + path);
        }
    }
}

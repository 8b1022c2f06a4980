package com.calvelin.rplatform.view;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.clip.placeholderapi.expansion.cloud.CloudExpansionManager;

import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI's Player expansion, installed through PlaceholderAPI's own calls and commands.
 * Only {@link #isPlaceholderApiSupported} is safe without PlaceholderAPI; the others link to its
 * classes and fail with a LinkageError when it is absent.
 */
public final class PapiPlayerExpansionSupport {

    private static final String PLUGIN_NAME = "PlaceholderAPI";
    private static final String EXPANSION_NAME = "Player";
    private static final String EXPANSION_IDENTIFIER = "player";
    private static final String RELOAD_COMMAND = "papi reload";

    private PapiPlayerExpansionSupport() {
    }

    /**
     * Whether PlaceholderAPI is present and enabled.
     */
    public static boolean isPlaceholderApiSupported(final @NotNull PluginManager plugins) {
        final Plugin plugin = plugins.getPlugin(PLUGIN_NAME);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Downloads the Player expansion from PlaceholderAPI's cloud.
     *
     * @return true once it is stored, false when the cloud does not offer it
     */
    public static @NotNull CompletableFuture<Boolean> downloadPlayerExpansion(final @NotNull PluginManager plugins) {
        final CloudExpansionManager cloud = ((PlaceholderAPIPlugin) plugins.getPlugin(PLUGIN_NAME)).getCloudExpansionManager();
        return cloud.findCloudExpansionByName(EXPANSION_NAME)
                .map(expansion -> cloud.downloadExpansion(expansion, expansion.getVersion(expansion.getLatestVersion()))
                        .thenApply(file -> file != null && file.isFile()))
                .orElseGet(() -> CompletableFuture.completedFuture(false));
    }

    /**
     * Runs PlaceholderAPI's reload command, which registers downloaded expansions.
     *
     * @param dispatcher runs a console command line and tells whether it ran
     */
    public static boolean dispatchReload(final @NotNull Predicate<String> dispatcher) {
        return dispatcher.test(RELOAD_COMMAND);
    }

    /**
     * Whether the Player expansion is registered.
     */
    public static boolean playerExpansionRegistered(final @NotNull PluginManager plugins) {
        return ((PlaceholderAPIPlugin) plugins.getPlugin(PLUGIN_NAME)).getLocalExpansionManager()
                .findExpansionByIdentifier(EXPANSION_IDENTIFIER).isPresent();
    }
}

/*
 * Declares the HUD service contract that other plugins reach through the ServicesManager. Most
 * methods are abstract. The two defaults, pin and enable, share a private helper. That helper
 * finds the provider's descriptor, loads the player's preferences, and hands update a change
 * applied against the revision it just loaded, so the optimistic revision check in update also
 * covers these shortcuts.
 */
package com.calvelin.core.api.display;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The HUD of sidebar and boss bars, offered in the ServicesManager: other plugins register display
 * providers, and each player's preferences decide which of them show.
 */
public interface PlayerDisplayService {

    /**
     * Registers a provider of a plugin; closing the handle unregisters it.
     */
    @NotNull AutoCloseable register(@NotNull Plugin owner, @NotNull DisplayProvider provider);

    /**
     * The registered providers' descriptors; the private change helper searches this list by id.
     */
    @NotNull List<DisplayProvider.Descriptor> providers();

    /**
     * Unlike load, this gives only what is already held in memory and returns empty otherwise.
     */
    @NotNull Optional<DisplayPreferences> cached(@NotNull UUID player);

    @NotNull CompletableFuture<DisplayPreferences> load(@NotNull UUID player);

    /**
     * Saves a change made on the preferences of the given revision; fails when they have changed
     * since.
     */
    @NotNull CompletableFuture<DisplayPreferences> update(@NotNull UUID player, long revision,
                                                          @NotNull UnaryOperator<DisplayPreferences> change);

    void openSettings(@NotNull Player player, @Nullable String provider, @Nullable Runnable returnTo);

    void invalidate(@NotNull UUID player, @NotNull String provider);

    void event(@NotNull UUID player, @NotNull String provider, @NotNull String event, @NotNull String subject,
               @NotNull DisplaySnapshot content);

    void preview(@NotNull Player player, @NotNull String provider);

    void pause(@NotNull UUID player, boolean paused);

    void hide(@NotNull UUID player, boolean hidden);

    boolean paused(@NotNull UUID player);

    boolean hidden(@NotNull UUID player);

    @NotNull Map<DisplayChannel, String> status(@NotNull UUID player);

    void retry(@NotNull Player player);

    void command(@NotNull Player player, @NotNull String provider, @NotNull String action);

    /**
     * Enables a provider and pins it in its channel.
     */
    default @NotNull CompletableFuture<DisplayPreferences> pin(@NotNull final UUID player, @NotNull final String provider) {
        // Pinning always enables too: the helper gets enabled = true and pinned = true.
        return this.change(player, provider, true, true);
    }

    /**
     * Enables or disables a provider.
     */
    default @NotNull CompletableFuture<DisplayPreferences> enable(@NotNull final UUID player,
                                                                  @NotNull final String provider,
                                                                  final boolean enabled) {
        // Leaves the channel's pin as it is; only the provider's enabled flag changes.
        return this.change(player, provider, enabled, false);
    }

    /**
     * Private interface method, so implementations cannot override it; pin and enable both route
     * through here.
     */
    private CompletableFuture<DisplayPreferences> change(final UUID player, final String provider,
                                                         final boolean enabled, final boolean pinned) {
        final Optional<DisplayProvider.Descriptor> descriptor = this.providers().stream()
                .filter(candidate -> candidate.id().equals(provider)).findFirst();
        // An unknown id comes back as a failed future rather than a thrown exception, so callers
        // handle it in the same chain as save failures.
        if (descriptor.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown display provider " + provider));
        }
        final DisplayProvider.Descriptor found = descriptor.get();
        // The revision comes from the freshly loaded preferences. If another change is saved
        // between the load and the update, update fails by its contract and the future completes
        // exceptionally.
        return this.load(player).thenCompose(current -> this.update(player, current.revision(), preferences -> {
            // Takes the provider's current settings, sets only the enabled flag, and stores them
            // back under the descriptor's id.
            final DisplayPreferences changed = preferences.withProvider(found.id(), preferences.provider(found).enabled(enabled));
            // For a pin, the provider's channel is also changed to pin this id.
            return pinned ? changed.withChannel(found.channel(), channel -> channel.pin(found.id())) : changed;
        }));
    }
}

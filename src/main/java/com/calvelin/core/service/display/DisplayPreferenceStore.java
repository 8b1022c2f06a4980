package com.calvelin.core.service.display;

import com.calvelin.core.api.display.DisplayPreferences;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Retrieves and replaces one player's display preferences, independent of transport. */
public interface DisplayPreferenceStore {
    /** @return the player's preference aggregate. */
    CompletableFuture<DisplayPreferences> load(UUID playerUuid);

    /**
     * Stores the replacement against {@code expectedRevision}.
     *
     * @return the resulting aggregate.
     */
    CompletableFuture<DisplayPreferences> save(UUID playerUuid,
        long expectedRevision, DisplayPreferences replacement);
}

package com.calvelin.core.api.combat;

import java.time.Duration;
import java.util.UUID;

/**
 * Combat-tag information sourced from RCore-observed player damage.
 */
public interface CombatStateService {

    /**
     * Returns whether an unexpired RCore combat tag currently exists for the player.
     *
     * @param playerId player UUID
     * @return {@code true} while the tag is active
     */
    boolean isTagged(UUID playerId);

    /**
     * Returns the remaining active combat-tag duration.
     *
     * @param playerId player UUID
     * @return the remaining duration of the tag
     */
    Duration remaining(UUID playerId);
}

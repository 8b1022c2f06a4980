package com.calvelin.core.api.combat;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when an already active RCore combat tag is refreshed by another qualifying observed PvP hit.
 */
public final class CombatTagRefreshEvent extends Event {

    /**
     * One handler list shared by every instance, as Bukkit's getHandlerList registration requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final UUID opponentId;
    private final Duration duration;

    /**
     * Creates a combat-refresh notification for an already tagged player.
     *
     * @param playerId   refreshed player UUID, never {@code null}
     * @param opponentId latest RCore-observed opponent UUID, never {@code null}
     * @param duration   active combat duration, never {@code null}
     */
    public CombatTagRefreshEvent(
            final UUID playerId,
            final UUID opponentId,
            final Duration duration
    ) {
        // Bukkit rejects events called off the main thread unless they are marked async. Deriving
        // the flag here means the event must be called on the thread that constructed it.
        super(!Bukkit.isPrimaryThread());
        // Null values fail immediately, so listeners never need null checks.
        this.playerId = Objects.requireNonNull(playerId);
        this.opponentId = Objects.requireNonNull(opponentId);
        this.duration = Objects.requireNonNull(duration);
    }

    /** @return refreshed player UUID */
    public UUID playerId() {
        return playerId;
    }

    /** @return latest RCore-observed opponent UUID */
    public UUID opponentId() {
        return opponentId;
    }

    /** @return active combat duration */
    public Duration duration() {
        return duration;
    }

    /** {@inheritDoc} */
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** Standard Bukkit handler-list accessor for event registration. */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

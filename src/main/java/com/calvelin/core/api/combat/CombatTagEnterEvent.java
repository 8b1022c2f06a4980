package com.calvelin.core.api.combat;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player receives an RCore combat tag.
 */
public final class CombatTagEnterEvent extends Event {

    /**
     * One handler list shared by every instance, as Bukkit's registration through getHandlerList
     * requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final UUID opponentId;
    private final Duration duration;

    /**
     * Creates a combat-enter notification from an observed player pairing.
     *
     * @param playerId   newly tagged player UUID, never {@code null}
     * @param opponentId RCore-observed opponent UUID, never {@code null}
     * @param duration   active combat duration, never {@code null}
     */
    public CombatTagEnterEvent(
            final UUID playerId,
            final UUID opponentId,
            final Duration duration
    ) {
        // Bukkit rejects events called off the main thread unless they are marked async, so the
        // flag follows the constructing thread. The event must be called on the thread that
        // created it.
        super(!Bukkit.isPrimaryThread());
        // Null identifiers or durations fail here, so listeners never see them.
        this.playerId = Objects.requireNonNull(playerId);
        this.opponentId = Objects.requireNonNull(opponentId);
        this.duration = Objects.requireNonNull(duration);
    }

    /** @return newly tagged player UUID */
    public UUID playerId() {
        return playerId;
    }

    /** @return RCore-observed opponent UUID */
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

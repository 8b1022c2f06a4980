package com.calvelin.core.api.combat;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a previously active RCore combat tag ends.
 */
public final class CombatTagExitEvent extends Event {

    /** Reasons an RCore combat tag can exit. */
    public enum Reason { EXPIRED, DEATH, LOGOUT, PLUGIN_DISABLE }

    /**
     * One handler list shared by every instance, as Bukkit requires for registration.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerId;
    private final Reason reason;

    /**
     * Creates a combat-exit notification for an earlier RCore-observed combat tag.
     *
     * @param playerId player UUID, never {@code null}
     * @param reason normalized exit reason, never {@code null}
     */
    public CombatTagExitEvent(final UUID playerId, final Reason reason) {
        // The async flag follows the constructing thread, so the event must be called on the same
        // thread that created it.
        super(!Bukkit.isPrimaryThread());
        // Null player or reason fails at construction.
        this.playerId = Objects.requireNonNull(playerId);
        this.reason = Objects.requireNonNull(reason);
    }

    /** @return player UUID */
    public UUID playerId() {
        return playerId;
    }

    /** @return normalized exit reason */
    public Reason reason() {
        return reason;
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

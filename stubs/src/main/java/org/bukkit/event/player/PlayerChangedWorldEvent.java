/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player moved to another world. */
public class PlayerChangedWorldEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final World from;

    public PlayerChangedWorldEvent(final Player player, final World from) {
        this.player = player;
        this.from = from;
    }

    public Player getPlayer() {
        return this.player;
    }

    public World getFrom() {
        return this.from;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}

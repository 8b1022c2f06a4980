/*
 * Stand-in: small working replacement of the inventory menu library the code uses in its relocated package
 * (which cannot be had here): views registered in a frame, opened per player, rendered into a Bukkit inventory,
 * clicks cancelled and routed to the slot handlers.
 */
package com.calvelin.remapped.me.devnatan.inventoryframework.context;

/** A click on a slot; the click itself is always cancelled. */
public interface SlotClickContext extends Context {

    int getClickedSlot();

    /** Clicks here are always cancelled; a view may say so again. */
    void setCancelled(boolean cancelled);
}

/*
 * Stand-in: small working replacement of the inventory menu library the code uses in its relocated package
 * (which cannot be had here): views registered in a frame, opened per player, rendered into a Bukkit inventory,
 * clicks cancelled and routed to the slot handlers.
 */
package com.calvelin.remapped.me.devnatan.inventoryframework;

import com.calvelin.remapped.me.devnatan.inventoryframework.context.CloseContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;

/** A menu; one instance serves every player that opens it. */
public abstract class View {

    /** Before the inventory is made: the title and size may be set here. */
    public void onOpen(final OpenContext open) {
    }

    /** Fills the slots when the menu is shown, and again on each update. */
    public void onFirstRender(final RenderContext render) {
    }

    /** Any click in the menu, before the slot's own handler. */
    public void onClick(final SlotClickContext click) {
    }

    public void onClose(final CloseContext close) {
    }
}

/*
 * Stand-in: small working replacement of the inventory menu library the code uses in its relocated package
 * (which cannot be had here): views registered in a frame, opened per player, rendered into a Bukkit inventory,
 * clicks cancelled and routed to the slot handlers.
 */
package com.calvelin.remapped.me.devnatan.inventoryframework.context;

import net.kyori.adventure.text.Component;

/** A menu being opened. */
public interface OpenContext extends Context {

    void setTitle(Component title);

    void setRows(int rows);

    /** Rows of characters naming the slots that layoutSlot fills. */
    void setLayout(String[] layout);
}

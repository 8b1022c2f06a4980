/*
 * Stand-in: small working replacement of the inventory menu library the code uses in its relocated package
 * (which cannot be had here): views registered in a frame, opened per player, rendered into a Bukkit inventory,
 * clicks cancelled and routed to the slot handlers.
 */
package com.calvelin.remapped.me.devnatan.inventoryframework.context;

import com.calvelin.remapped.me.devnatan.inventoryframework.component.BukkitItemComponentBuilder;
import org.bukkit.inventory.ItemStack;

/** A menu being rendered. */
public interface RenderContext extends Context {

    BukkitItemComponentBuilder slot(int slot, ItemStack item);

    /** A slot whose item is given later, for example with renderWith. */
    BukkitItemComponentBuilder slot(int slot);

    /** Every slot the character stands for in the layout gets the item and the returned handler. */
    BukkitItemComponentBuilder layoutSlot(char character, ItemStack item);
}

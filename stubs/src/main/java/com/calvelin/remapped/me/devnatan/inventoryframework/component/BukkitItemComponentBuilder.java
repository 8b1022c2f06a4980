/*
 * Stand-in: small working replacement of the inventory menu library the code uses in its relocated package
 * (which cannot be had here): views registered in a frame, opened per player, rendered into a Bukkit inventory,
 * clicks cancelled and routed to the slot handlers.
 */
package com.calvelin.remapped.me.devnatan.inventoryframework.component;

import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.bukkit.inventory.ItemStack;

/** The item and click handler of one slot. */
public interface BukkitItemComponentBuilder {

    BukkitItemComponentBuilder withItem(ItemStack item);

    /** The item is made anew on each render. */
    BukkitItemComponentBuilder renderWith(Supplier<ItemStack> item);

    BukkitItemComponentBuilder onClick(Consumer<? super SlotClickContext> handler);
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** Slots of items. */
public interface Inventory {

    int getSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();

    /** Paper: the title it was created with. */
    Component title();
}

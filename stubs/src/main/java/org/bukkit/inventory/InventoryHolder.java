/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.inventory;

/** What an inventory belongs to. */
public interface InventoryHolder {

    Inventory getInventory();
}

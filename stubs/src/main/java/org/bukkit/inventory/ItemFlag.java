/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.inventory;

/** Parts of an item's tooltip to hide. */
public enum ItemFlag {
    HIDE_ATTRIBUTES
}

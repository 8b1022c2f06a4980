/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit;

/** Item and block types, a few of them. */
public enum Material {
    AIR,
    CAVE_AIR,
    STONE,
    DIRT,
    DIAMOND_SWORD,
    PLAYER_HEAD,
    PAINTING,
    BEACON,
    CLOCK,
    ENDER_EYE,
    BARRIER,
    COMPASS,
    BOOK,
    OAK_DOOR,
    LEVER,
    ITEM_FRAME,
    COMPARATOR,
    BELL,
    WRITABLE_BOOK,
    FILLED_MAP,
    FEATHER,
    PAPER,
    REPEATER,
    ARROW,
    IRON_BARS,
    GRASS_BLOCK,
    GRAY_CONCRETE,
    GRAY_DYE,
    HOPPER,
    LIME_WOOL,
    RED_WOOL,
    EXPERIENCE_BOTTLE,
    GOLD_INGOT,
    COMMAND_BLOCK,
    REDSTONE_TORCH,
    CHEST,
    NAME_TAG,
    LIME_DYE,
    RED_DYE,
    LEGACY_STONE;

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }
}

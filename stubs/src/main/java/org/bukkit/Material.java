/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit;

/** Item and block types, a few of them. */
public enum Material {
    STONE,
    DIRT,
    DIAMOND_SWORD,
    PLAYER_HEAD,
    LEGACY_STONE;

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.entity;

/** Entity types, a few of them. */
public enum EntityType {
    PLAYER,
    ZOMBIE,
    SKELETON
}

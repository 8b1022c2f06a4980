/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.scoreboard;

/** Where an objective shows. */
public enum DisplaySlot {
    SIDEBAR
}

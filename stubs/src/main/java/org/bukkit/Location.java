/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit;

/** A position in a world. */
public record Location(String world, double x, double y, double z) {
}

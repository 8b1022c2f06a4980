/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.event;

/** A class whose @EventHandler methods receive events. */
public interface Listener {
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit;

import java.util.UUID;

/** A world. */
public interface World {

    UUID getUID();

    String getName();
}

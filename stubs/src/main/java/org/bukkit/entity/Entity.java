/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;

/** An entity in a world. */
public interface Entity {

    UUID getUniqueId();

    /** The scheduler that follows this entity across regions. */
    EntityScheduler getScheduler();
}

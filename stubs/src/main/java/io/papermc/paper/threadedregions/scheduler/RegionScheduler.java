/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the region that owns a location. */
public interface RegionScheduler {

    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}

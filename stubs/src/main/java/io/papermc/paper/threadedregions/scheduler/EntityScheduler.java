/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks where an entity is; null when the entity is gone, and then retired runs instead. */
public interface EntityScheduler {

    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}

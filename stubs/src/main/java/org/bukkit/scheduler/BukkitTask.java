/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    boolean isCancelled();

    void cancel();
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package io.papermc.paper.threadedregions.scheduler;

/** A task of the Paper region schedulers. */
public interface ScheduledTask {

    void cancel();

    boolean isCancelled();
}

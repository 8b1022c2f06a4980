/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.scheduler;

/** A scheduled task. */
public interface ScheduledTask {

    void cancel();
}

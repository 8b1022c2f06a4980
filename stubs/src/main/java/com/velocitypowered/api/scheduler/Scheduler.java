/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

/** Runs plugin tasks. */
public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable task);

    /** A task being set up. */
    interface TaskBuilder {

        TaskBuilder repeat(long time, TimeUnit unit);

        ScheduledTask schedule();
    }
}

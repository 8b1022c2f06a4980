package com.calvelin.rplatform.scheduler;

import org.jetbrains.annotations.NotNull;

/**
 * Handle for a scheduled task that can be cancelled.
 *
 * @see PlatformScheduler#runDelayed(Runnable, long)
 * @see PlatformScheduler#runRepeating(Runnable, long, long)
 * @see PlatformScheduler#runRepeatingAsync(Runnable, long, long)
 */
public interface TaskHandle {

    /**
     * Attempts to cancel this task.
     *
     * @return {@code true} if the cancellation was successful,
     *         {@code false} otherwise
     */
    boolean cancel();

    /**
     * Checks whether this task has been cancelled.
     *
     * @return {@code true} if this task was cancelled,
     *         {@code false} otherwise
     */
    boolean isCancelled();

    /**
     * Creates a no-operation handle that is always considered cancelled.
     *
     * <p>
     * This is useful as a null object pattern implementation or placeholder
     * when no actual task is scheduled.
     * </p>
     *
     * @return a no-op task handle
     */
    static @NotNull TaskHandle noop() {
        // Every call returns the same enum constant, so identity comparison with noop() holds.
        return NoOp.INSTANCE;
    }

    /**
     * Singleton enum implementation of the no-operation task handle.
     *
     * <p>
     * This enum backs {@link #noop()} and always returns {@code false} for
     * cancellation attempts and {@code true} for cancellation checks.
     * </p>
     */
    enum NoOp implements TaskHandle {
        /**
         * The singleton instance of the no-op handle.
         */
        INSTANCE;

        @Override
        public boolean cancel() {
            // There is nothing to cancel, so this reports failure. isCancelled still reports true,
            // so callers treat the handle as never going to run.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return true;
        }
    }
}

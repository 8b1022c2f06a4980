/*
 * Schedules work on the Bukkit main thread or its async pool, while a SchedulerTaskRegistry
 * decides whether new tasks are admitted and keeps count of live ones. Each public method first
 * checks admission. It then wraps the task so failures are logged at SEVERE and rethrown, passes
 * it through a registry guard and schedules it with Bukkit. The returned BukkitTask is wrapped in
 * a TaskHandle that untracks itself when cancellation is seen. Entity and location variants run on
 * the global thread after a null check. Shutdown goes through the lifecycle when this scheduler
 * owns it, otherwise straight to the registry.
 */
package com.calvelin.rplatform.scheduler;

import com.calvelin.rplatform.lifecycle.LifecycleCoordinator;
import com.calvelin.rplatform.lifecycle.ShutdownPhase;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Implements {@code PlatformScheduler} using the Bukkit scheduler API.
 * <p>
 * Tasks are admitted and tracked through {@code SchedulerTaskRegistry}, and wrapped
 * handles keep cancellation consistent with the registry.
 * </p>
 */
public final class BukkitScheduler implements PlatformScheduler {

    /**
     * Bounds in ticks: a delay may be zero, a repeating period must be at least one tick.
     */
    private static final long MINIMUM_DELAY = 0L;
    private static final long MINIMUM_PERIOD = 1L;

    private final JavaPlugin plugin;
    private final LifecycleCoordinator lifecycle;
    private final SchedulerTaskRegistry tasks;
    /**
     * When true, the constructor registers the registry shutdown as a PRODUCERS-phase hook and
     * shutdown() drives the whole lifecycle instead of only this scheduler's tasks.
     */
    private final boolean ownsLifecycle;

    BukkitScheduler(
        final @NotNull JavaPlugin plugin,
        final @NotNull LifecycleCoordinator lifecycle,
        final boolean ownsLifecycle
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
        this.tasks = new SchedulerTaskRegistry(lifecycle);
        this.ownsLifecycle = ownsLifecycle;
        if (ownsLifecycle) {
            lifecycle.onShutdown(
                ShutdownPhase.PRODUCERS,
                () -> tasks.shutdown(PlatformScheduler.DEFAULT_SHUTDOWN_TIMEOUT)
            );
        }
    }

    @Override
    public void runGlobal(final @NotNull Runnable task) {
        tasks.requireAdmission("global scheduler task");
        // One-shot tasks are passed to trackOneShot with a function that schedules whichever
        // runnable the registry hands it and wraps the resulting BukkitTask, so the runnable that
        // reaches Bukkit comes from the registry.
        tasks.trackOneShot(
            guard(task),
            runnable -> wrap(Bukkit.getScheduler().runTask(this.plugin, runnable))
        );
    }

    @Override
    public void runInitializationGlobal(final @NotNull Runnable task) {
        // Initialization tasks use their own admission check and guardInitialization instead of
        // the regular guard, so they follow the registry's initialization rules.
        tasks.requireInitializationAdmission("global initialization task");
        tasks.trackOneShot(
            tasks.guardInitialization(logFailures(task)),
            runnable -> wrap(Bukkit.getScheduler().runTask(this.plugin, runnable))
        );
    }

    @Override
    public @NotNull CompletableFuture<Void> runGlobalFuture(final @NotNull Runnable task) {
        tasks.requireAdmission("global scheduler future");
        final CompletableFuture<Void> future = new CompletableFuture<>();
        // The future goes to the registry's guardFuture together with the logging wrapper and is
        // returned right after scheduling; nothing here completes it.
        final Runnable guarded = tasks.guardFuture(logFailures(task), future);
        tasks.trackOneShot(
            guarded,
            runnable -> wrap(Bukkit.getScheduler().runTask(this.plugin, runnable))
        );
        return future;
    }

    @Override
    public void runAsync(final @NotNull Runnable task) {
        tasks.requireAdmission("async scheduler task");
        tasks.trackOneShot(
            guard(task),
            runnable -> wrap(Bukkit.getScheduler().runTaskAsynchronously(this.plugin, runnable))
        );
    }

    @Override
    public @NotNull TaskHandle runDelayed(final @NotNull Runnable task, final long delayTicks) {
        // Arguments are checked before admission, so a negative delay is reported as
        // IllegalArgumentException before any admission check runs.
        requireNonNegative(delayTicks, "delayTicks");
        tasks.requireAdmission("delayed global scheduler task");
        return tasks.trackOneShot(
            guard(task),
            runnable -> wrap(Bukkit.getScheduler()
                .runTaskLater(this.plugin, runnable, delayTicks))
        );
    }

    @Override
    public @NotNull TaskHandle runRepeating(
        final @NotNull Runnable task,
        final long delayTicks,
        final long periodTicks
    ) {
        requireNonNegative(delayTicks, "delayTicks");
        requirePositive(periodTicks, "periodTicks");
        tasks.requireAdmission("repeating global scheduler task");
        // Repeating tasks are scheduled at once with the guarded runnable, and only the resulting
        // handle is registered through track, unlike the one-shot path; a period of 20 repeats
        // every 20 ticks.
        return tasks.track(wrap(Bukkit.getScheduler()
            .runTaskTimer(this.plugin, guard(task), delayTicks, periodTicks)));
    }

    @Override
    public @NotNull TaskHandle runRepeatingAsync(
        final @NotNull Runnable task,
        final long delayTicks,
        final long periodTicks
    ) {
        requireNonNegative(delayTicks, "delayTicks");
        requirePositive(periodTicks, "periodTicks");
        tasks.requireAdmission("repeating async scheduler task");
        return tasks.track(wrap(Bukkit.getScheduler()
            .runTaskTimerAsynchronously(this.plugin, guard(task), delayTicks, periodTicks)));
    }

    @Override
    public void runAtEntity(final @NotNull Entity entity, final @NotNull Runnable task) {
        // Bukkit has no per-entity threads, so after the null check the task runs as a global task
        // with runGlobal's admission and tracking.
        Objects.requireNonNull(entity, "entity");
        runGlobal(task);
    }

    @Override
    public void runAtLocation(final @NotNull Location location, final @NotNull Runnable task) {
        Objects.requireNonNull(location, "location");
        runGlobal(task);
    }

    @Override
    public @NotNull CompletableFuture<Void> runAsyncFuture(final @NotNull Runnable task) {
        tasks.requireAdmission("async scheduler future");
        final CompletableFuture<Void> future = new CompletableFuture<>();
        final Runnable guarded = tasks.guardFuture(logFailures(task), future);
        tasks.trackOneShot(
            guarded,
            runnable -> wrap(Bukkit.getScheduler().runTaskAsynchronously(this.plugin, runnable))
        );
        return future;
    }

    @Override
    public void shutdown(final @NotNull Duration timeout) {
        // An owning scheduler shuts down the whole lifecycle; the registry is then shut down by
        // the PRODUCERS hook from the constructor, which passes DEFAULT_SHUTDOWN_TIMEOUT rather
        // than this timeout.
        if (this.ownsLifecycle) {
            this.lifecycle.shutdown(timeout);
            return;
        }
        this.tasks.shutdown(timeout);
    }

    @Override
    public boolean isShutdown() {
        return this.tasks.isShutdown();
    }

    @Override
    public int scheduledTaskCount() {
        return this.tasks.taskCount();
    }

    /**
     * Regular tasks are wrapped twice: logging innermost, then the registry guard around it.
     */
    private Runnable guard(final @NotNull Runnable task) {
        Objects.requireNonNull(task, "task");
        return this.tasks.guard(logFailures(task));
    }

    /**
     * Logs any RuntimeException or Error at SEVERE and rethrows it unchanged, so outer wrappers
     * and Bukkit still see the failure.
     */
    private Runnable logFailures(final @NotNull Runnable task) {
        Objects.requireNonNull(task, "task");
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error failure) {
                this.plugin.getLogger().log(Level.SEVERE, "Scheduled task failed", failure);
                throw failure;
            }
        };
    }

    private TaskHandle wrap(final @NotNull BukkitTask bukkitTask) {
        return new TaskHandle() {
            @Override
            public boolean cancel() {
                // Cancelling an already-cancelled task returns false but still untracks, so a task
                // cancelled directly through Bukkit leaves the count on the next call.
                if (bukkitTask.isCancelled()) {
                    BukkitScheduler.this.tasks.untrack(this);
                    return false;
                }
                bukkitTask.cancel();
                BukkitScheduler.this.tasks.untrack(this);
                return true;
            }

            @Override
            public boolean isCancelled() {
                final boolean cancelled = bukkitTask.isCancelled();
                if (cancelled) {
                    BukkitScheduler.this.tasks.untrack(this);
                }
                return cancelled;
            }
        };
    }

    private static void requireNonNegative(
        final long value,
        final String name
    ) {
        // Zero passes; -1 fails with "delayTicks must not be negative".
        if (value < MINIMUM_DELAY) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
    }

    private static void requirePositive(
        final long value,
        final String name
    ) {
        if (value < MINIMUM_PERIOD) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }

}

package com.calvelin.rplatform.scheduler;

import com.calvelin.rplatform.lifecycle.LifecycleCoordinator;
import com.calvelin.rplatform.server.ServerDetector;
import com.calvelin.rplatform.server.ServerType;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Cross-platform scheduler facade that abstracts Bukkit and Folia scheduling differences.
 *
 * <p>
 * This sealed interface provides a unified API for scheduling synchronous and asynchronous tasks,
 * with adaptation to the underlying server type (Bukkit or Folia).
 * The scheduler supports global tasks, entity-scoped tasks, and location-scoped tasks.
 * </p>
 *
 * <p>
 * Implementations:
 * <ul>
 *   <li>{@link BukkitScheduler} — Bukkit implementation</li>
 *   <li>{@link FoliaScheduler} — Folia implementation</li>
 * </ul>
 * </p>
 *
 * <p>
 * Schedulers can be obtained via {@link #of(JavaPlugin)} to cache instances per-plugin,
 * and released via {@link #release(JavaPlugin)}.
 * </p>
 *
 * @see BukkitScheduler
 * @see FoliaScheduler
 * @see ServerType
 */
public sealed interface PlatformScheduler extends AutoCloseable permits BukkitScheduler, FoliaScheduler {

    /**
     * Default graceful drain window for shutdown.
     */
    Duration DEFAULT_SHUTDOWN_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Runs a task on the global synchronous executor.
     *
     * @param task the task to execute
     */
    void runGlobal(@NotNull Runnable task);

    /**
     * Runs plugin initialization work on the global executor.
     *
     * @param task the initialization task to execute
     */
    void runInitializationGlobal(@NotNull Runnable task);

    /**
     * Runs a task on the global executor and returns a future tracking its completion.
     *
     * @param task the task to execute
     * @return a future that completes when the task finishes
     */
    @NotNull CompletableFuture<Void> runGlobalFuture(@NotNull Runnable task);

    /**
     * Runs a task on the main synchronous thread.
     *
     * <p>
     * Equivalent to {@link #runGlobal(Runnable)}.
     * </p>
     *
     * @param task the task to execute
     */
    default void runSync(final @NotNull Runnable task) {
        runGlobal(task);
    }

    /**
     * Executes a task asynchronously.
     *
     * <p>
     * The task runs on a background thread and should not perform world or entity mutations.
     * </p>
     *
     * @param task the task to execute asynchronously
     */
    void runAsync(@NotNull Runnable task);

    /**
     * Schedules a one-time delayed task on the global executor.
     *
     * @param task the task to execute
     * @param delayTicks the delay in server ticks (1/20th of a second)
     * @return a handle for cancelling the task
     */
    @NotNull TaskHandle runDelayed(@NotNull Runnable task, long delayTicks);

    /**
     * Schedules a repeating task on the global executor.
     *
     * @param task the task to execute
     * @param initialDelayTicks the delay before the first execution in server ticks
     * @param periodTicks the period between repeated executions in server ticks
     * @return a handle for cancelling the repeating task
     */
    @NotNull TaskHandle runRepeating(
            @NotNull Runnable task,
            long initialDelayTicks,
            long periodTicks
    );

    /**
     * Schedules a repeating asynchronous task.
     *
     * @param task the task to execute
     * @param initialDelayTicks the delay before the first execution in server ticks
     * @param periodTicks the period between repeated executions in server ticks
     * @return a handle for cancelling the repeating task
     */
    @NotNull TaskHandle runRepeatingAsync(
            @NotNull Runnable task,
            long initialDelayTicks,
            long periodTicks
    );

    /**
     * Runs a task scoped to a specific entity.
     *
     * @param entity the entity to scope the task to
     * @param task the task to execute
     */
    void runAtEntity(@NotNull Entity entity, @NotNull Runnable task);

    /**
     * Runs a task scoped to a specific location.
     *
     * @param location the location to scope the task to
     * @param task the task to execute
     */
    void runAtLocation(@NotNull Location location, @NotNull Runnable task);

    /**
     * Executes a task asynchronously and returns a future tracking its completion.
     *
     * @param task the task to execute asynchronously
     * @return a future that completes when the task finishes
     */
    @NotNull CompletableFuture<Void> runAsyncFuture(@NotNull Runnable task);

    /**
     * Stops accepting tasks, cancels queued work, and drains active callbacks within a configured
     * timeout.
     *
     * @param timeout maximum duration to wait for running callbacks
     */
    void shutdown(@NotNull Duration timeout);

    /**
     * Reports whether the scheduler is no longer accepting tasks.
     *
     * @return {@code true} after shutdown has begun
     */
    boolean isShutdown();

    /**
     * Returns the number of tasks still owned by the scheduler.
     *
     * @return current tracked operation count
     */
    int scheduledTaskCount();

    /**
     * Shuts down using {@link #DEFAULT_SHUTDOWN_TIMEOUT}.
     *
     * @see #shutdown(Duration)
     */
    @Override
    default void close() {
        shutdown(DEFAULT_SHUTDOWN_TIMEOUT);
    }

    /**
     * Creates a scheduler for the specified server type with its own running lifecycle.
     *
     * @param plugin the owning plugin
     * @param serverType the detected server type
     * @return a new scheduler instance
     */
    static @NotNull PlatformScheduler create(
            final @NotNull JavaPlugin plugin,
            final @NotNull ServerType serverType
    ) {
        // The lifecycle is named after the plugin with a "-scheduler" suffix, starts already
        // running, and uses the plugin's class loader. The scheduler is marked as its owner.
        final LifecycleCoordinator lifecycle = LifecycleCoordinator.running(
                plugin.getName() + "-scheduler",
                plugin.getClass().getClassLoader()
        );
        return create(plugin, serverType, lifecycle, true);
    }

    /**
     * Creates a scheduler participating in a larger plugin lifecycle.
     *
     * @param plugin     owning plugin
     * @param serverType detected server capability
     * @param lifecycle  language-level lifecycle coordinator
     * @return supervised scheduler
     */
    static @NotNull PlatformScheduler create(final @NotNull JavaPlugin plugin,
                                             final @NotNull ServerType serverType,
                                             final @NotNull LifecycleCoordinator lifecycle) {
        // Joins the caller's lifecycle and passes false, so the scheduler is not marked as its
        // owner.
        return create(plugin, serverType, lifecycle, false);
    }

    private static @NotNull PlatformScheduler create(final JavaPlugin plugin,
                                                     final ServerType serverType,
                                                     final LifecycleCoordinator lifecycle,
                                                     final boolean ownsLifecycle) {
        // Only a Folia server type gets FoliaScheduler. Every other type, including ones added
        // later, falls back to BukkitScheduler.
        return switch (serverType) {
            case final ServerType.Folia ignored -> new FoliaScheduler(plugin, lifecycle, ownsLifecycle);
            default -> new BukkitScheduler(plugin, lifecycle, ownsLifecycle);
        };
    }

    /**
     * Gets or creates a cached scheduler for the specified plugin.
     *
     * <p>
     * Schedulers are lazily created on first access and cached per-plugin. Calling this
     * method multiple times with the same plugin returns the same instance until it is shut down.
     * </p>
     *
     * <p>
     * Cache eviction is automatic via <code>WeakHashMap</code> when the plugin is unloaded.
     * </p>
     *
     * @param plugin the owning plugin
     * @return a cached or newly created scheduler instance
     */
    static @NotNull PlatformScheduler of(final @NotNull JavaPlugin plugin) {
        // WeakHashMap is not thread-safe. Holding the lock across lookup, creation and put means
        // concurrent first calls for one plugin get a single instance.
        synchronized (CacheHolder.SCHEDULERS) {
            final WeakReference<PlatformScheduler> reference = CacheHolder.SCHEDULERS.get(plugin);
            if (reference != null) {
                final PlatformScheduler existing = reference.get();
                // A collected or shut-down scheduler is replaced, so calling this after release or
                // close returns a fresh scheduler instead of a dead one.
                if (existing != null && !existing.isShutdown())
                    return existing;
            }

            final PlatformScheduler created = PlatformScheduler.create(
                    plugin,
                    ServerDetector.detect()
            );
            // The value is held weakly, so the map never keeps the scheduler alive. A scheduler
            // that refers to its plugin therefore cannot pin its own key. If callers drop every
            // reference, the next call creates a new scheduler.
            CacheHolder.SCHEDULERS.put(plugin, new WeakReference<>(created));
            return created;
        }
    }

    /**
     * Shuts down and removes the cached scheduler for the specified plugin.
     *
     * @param plugin the owning plugin
     */
    static void release(final @NotNull JavaPlugin plugin) {
        final WeakReference<PlatformScheduler> reference;
        synchronized (CacheHolder.SCHEDULERS) {
            // Only the removal is locked. Closing happens outside the lock because it may wait up
            // to the drain timeout, and other plugins' of/release calls should not block on that.
            reference = CacheHolder.SCHEDULERS.remove(plugin);
        }
        if (reference == null)
            return;
        final PlatformScheduler scheduler = reference.get();
        if (scheduler == null)
            return;
        // The entry is already gone when this runs, so a close that fails on timeout still leaves
        // the cache without the scheduler.
        scheduler.close();
    }

    /**
     * Returns the number of live cached plugin schedulers.
     *
     * @return number of cached schedulers still reachable
     */
    static int cachedSchedulerCount() {
        synchronized (CacheHolder.SCHEDULERS) {
            // Entries whose scheduler was collected stay in the map until removed. Purging first
            // keeps them out of the count.
            CacheHolder.SCHEDULERS.entrySet().removeIf(entry -> entry.getValue().get() == null);
            return CacheHolder.SCHEDULERS.size();
        }
    }

    /**
     * Interface fields are always public, so the cache lives in a nested class where it can be
     * private.
     */
    final class CacheHolder {
        private static final Map<JavaPlugin, WeakReference<PlatformScheduler>> SCHEDULERS =
                new WeakHashMap<>();

        private CacheHolder() {
        }
    }
}

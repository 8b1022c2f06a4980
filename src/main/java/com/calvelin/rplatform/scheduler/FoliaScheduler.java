/*
 * Schedules work on Folia's global region, region, entity and async schedulers without compiling
 * against Folia. Each scheduler is fetched by reflection from a static Bukkit method or from the
 * entity's getScheduler. Its methods are then found through AccessibleMethodResolver by name and
 * exact parameter types. Tasks pass the same admission, logging and registry guard as the Bukkit
 * variant and are adapted to Consumer callbacks. The returned scheduled-task object is wrapped in
 * a TaskHandle that cancels and queries it reflectively. Failed reflective lookups and calls, and
 * null results, surface as RejectedExecutionException; delays below one tick become one tick, and
 * async repeating schedules are converted from ticks to milliseconds.
 */
package com.calvelin.rplatform.scheduler;

import com.calvelin.rplatform.lifecycle.LifecycleCoordinator;
import com.calvelin.rplatform.lifecycle.ShutdownPhase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Implements {@code PlatformScheduler} for Folia by reflectively invoking region-aware schedulers.
 * <p>
 * Scheduled handles are tracked through {@code SchedulerTaskRegistry} and async repeating schedules convert
 * tick values to millisecond periods.
 * </p>
 */
public final class FoliaScheduler implements PlatformScheduler {

    private static final long MINIMUM_DELAY = 0L;
    private static final long MINIMUM_PERIOD = 1L;
    /**
     * Name shared by the global, region and entity schedulers' immediate-run methods.
     */
    private static final String RUN_METHOD = "run";

    private final JavaPlugin plugin;
    private final LifecycleCoordinator lifecycle;
    private final SchedulerTaskRegistry tasks;
    /**
     * When true, the registry shutdown is registered as a PRODUCERS-phase hook and shutdown()
     * delegates to the lifecycle.
     */
    private final boolean ownsLifecycle;

    FoliaScheduler(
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
        this.tasks.requireAdmission("Folia global task");
        // No Folia types are referenced directly. Schedulers and tasks are handled as Object, and
        // methods are matched by name and exact parameter types.
        // A null result is turned into RejectedExecutionException before anything is tracked.
        this.tasks.trackOneShot(guard(task), runnable -> reflectiveHandle(requireScheduled(invokeResult(
            globalScheduler(),
            RUN_METHOD,
            signature(Plugin.class, Consumer.class),
            this.plugin,
            consumer(runnable)
        ), "global task")));
    }

    @Override
    public void runInitializationGlobal(final @NotNull Runnable task) {
        this.tasks.requireInitializationAdmission("Folia global initialization task");
        // Initialization tasks skip the regular guard in favour of the registry's initialization
        // admission and guard, but are scheduled on the global region scheduler like runGlobal.
        this.tasks.trackOneShot(this.tasks.guardInitialization(logFailures(task)), runnable -> reflectiveHandle(requireScheduled(invokeResult(
            globalScheduler(),
            RUN_METHOD,
            signature(Plugin.class, Consumer.class),
            this.plugin,
            consumer(runnable)
        ), "global initialization task")));
    }

    @Override
    public @NotNull CompletableFuture<Void> runGlobalFuture(final @NotNull Runnable task) {
        this.tasks.requireAdmission("Folia global future");
        final CompletableFuture<Void> future = new CompletableFuture<>();
        final Runnable guarded = this.tasks.guardFuture(logFailures(task), future);
        try {
            this.tasks.trackOneShot(guarded, runnable -> reflectiveHandle(requireScheduled(invokeResult(
                globalScheduler(),
                RUN_METHOD,
                signature(Plugin.class, Consumer.class),
                this.plugin,
                consumer(runnable)
            ), "global future")));
            return future;
        } catch (final RuntimeException failure) {
            // The future was already handed to guardFuture, so it is completed exceptionally with
            // the scheduling failure before that failure is rethrown; an example is a
            // RejectedExecutionException from a null Folia result.
            future.completeExceptionally(failure);
            throw failure;
        }
    }

    @Override
    public void runAsync(final @NotNull Runnable task) {
        this.tasks.requireAdmission("Folia async task");
        // Async one-shot work uses runNow on the async scheduler, whose signature takes no delay.
        this.tasks.trackOneShot(guard(task), runnable -> reflectiveHandle(requireScheduled(invokeResult(
            asyncScheduler(),
            "runNow",
            signature(Plugin.class, Consumer.class),
            this.plugin,
            consumer(runnable)
        ), "async task")));
    }

    @Override
    public @NotNull TaskHandle runDelayed(final @NotNull Runnable task, final long delayTicks) {
        requireNonNegative(delayTicks, "delayTicks");
        this.tasks.requireAdmission("Folia delayed global task");
        // The delay is clamped to at least one tick, so delayTicks 0 is sent as 1 while 5 stays 5;
        // the Bukkit variant passes 0 through unchanged.
        return this.tasks.trackOneShot(guard(task), runnable -> reflectiveHandle(requireScheduled(invokeResult(
            globalScheduler(),
            "runDelayed",
            signature(Plugin.class, Consumer.class, long.class),
            this.plugin,
            consumer(runnable),
            Math.max(MINIMUM_PERIOD, delayTicks)
        ), "delayed global task")));
    }

    @Override
    public @NotNull TaskHandle runRepeating(
        final @NotNull Runnable task,
        final long delayTicks,
        final long periodTicks
    ) {
        requireNonNegative(delayTicks, "delayTicks");
        requirePositive(periodTicks, "periodTicks");
        this.tasks.requireAdmission("Folia repeating global task");
        // The global region scheduler takes tick values directly, but refuses a delay below one tick.
        final Object scheduled = invokeResult(
            globalScheduler(),
            "runAtFixedRate",
            signature(Plugin.class, Consumer.class, long.class, long.class),
            this.plugin,
            consumer(guard(task)),
            Math.max(MINIMUM_PERIOD, delayTicks),
            periodTicks
        );
        // Scheduling happens before track is called, so a rejection throws before anything is
        // registered.
        return this.tasks.track(reflectiveHandle(requireScheduled(scheduled, "repeating global task")));
    }

    @Override
    public @NotNull TaskHandle runRepeatingAsync(
        final @NotNull Runnable task,
        final long delayTicks,
        final long periodTicks
    ) {
        requireNonNegative(delayTicks, "delayTicks");
        requirePositive(periodTicks, "periodTicks");
        this.tasks.requireAdmission("Folia repeating async task");
        // Async timers take wall-clock units: a delay of 0 and a period of 20 ticks become 50 ms
        // and 1000 ms with TimeUnit.MILLISECONDS.
        final Object scheduled = invokeResult(
            asyncScheduler(),
            "runAtFixedRate",
            signature(Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class),
            this.plugin,
            consumer(guard(task)),
            ticksToMillis(delayTicks),
            ticksToMillis(periodTicks),
            TimeUnit.MILLISECONDS
        );
        return this.tasks.track(reflectiveHandle(requireScheduled(scheduled, "repeating async task")));
    }

    @Override
    public void runAtEntity(final @NotNull Entity entity, final @NotNull Runnable task) {
        Objects.requireNonNull(entity, "entity");
        this.tasks.requireAdmission("Folia entity task");
        // The third argument is the retired callback, which the entity scheduler runs instead of
        // the task if the entity is removed before the task starts; here it only logs a warning.
        // Scheduling on an entity that is already retired returns null, which requireScheduled
        // turns into RejectedExecutionException.
        this.tasks.trackOneShot(guard(task), runnable -> reflectiveHandle(requireScheduled(invokeResult(
            entityScheduler(entity),
            RUN_METHOD,
            signature(Plugin.class, Consumer.class, Runnable.class),
            this.plugin,
            consumer(runnable),
            (Runnable) () -> plugin.getLogger()
                .warning("Entity retired before scheduled task admission")
        ), "entity task")));
    }

    @Override
    public void runAtLocation(final @NotNull Location location, final @NotNull Runnable task) {
        Objects.requireNonNull(location, "location");
        this.tasks.requireAdmission("Folia region task");
        // The location is passed ahead of the consumer to match the region scheduler's run
        // signature, so the task runs on the region owning that location.
        this.tasks.trackOneShot(guard(task), runnable -> reflectiveHandle(requireScheduled(invokeResult(
            regionScheduler(),
            RUN_METHOD,
            signature(Plugin.class, Location.class, Consumer.class),
            this.plugin,
            location,
            consumer(runnable)
        ), "region task")));
    }

    @Override
    public @NotNull CompletableFuture<Void> runAsyncFuture(final @NotNull Runnable task) {
        this.tasks.requireAdmission("Folia async future");
        final CompletableFuture<Void> future = new CompletableFuture<>();
        final Runnable guarded = this.tasks.guardFuture(logFailures(task), future);
        try {
            this.tasks.trackOneShot(guarded, runnable -> reflectiveHandle(requireScheduled(invokeResult(
                asyncScheduler(),
                "runNow",
                signature(Plugin.class, Consumer.class),
                this.plugin,
                consumer(runnable)
            ), "async future")));
            return future;
        } catch (final RuntimeException failure) {
            future.completeExceptionally(failure);
            throw failure;
        }
    }

    @Override
    public void shutdown(final @NotNull Duration timeout) {
        // Owning schedulers shut down the whole lifecycle; the registry then shuts down through
        // the PRODUCERS hook with DEFAULT_SHUTDOWN_TIMEOUT instead of this timeout.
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
     * Each call looks the scheduler up again through Bukkit rather than caching it.
     */
    private @NotNull Object globalScheduler() {
        return invokeBukkitFactory("getGlobalRegionScheduler");
    }

    private @NotNull Object regionScheduler() {
        return invokeBukkitFactory("getRegionScheduler");
    }

    private @NotNull Object asyncScheduler() {
        return invokeBukkitFactory("getAsyncScheduler");
    }

    private @NotNull Object entityScheduler(
        final @NotNull Entity entity
    ) {
        try {
            // Resolved on the entity's runtime class because no compile-time type declares
            // getScheduler here; resolve prefers a public interface method so invoke does not fail
            // the access check on the implementation class.
            final Method method = AccessibleMethodResolver.resolve(entity.getClass(), "getScheduler");
            return requireScheduled(method.invoke(entity), "entity scheduler");
        } catch (final ReflectiveOperationException | RuntimeException exception) {
            // A null scheduler throws inside the try and is rewrapped, so callers see "Folia
            // entity scheduler unavailable" with the original rejection as its cause.
            throw rejection("Folia entity scheduler unavailable", exception);
        }
    }

    private @NotNull Object invokeBukkitFactory(final String methodName) {
        try {
            final Method method = Bukkit.class.getMethod(methodName);
            // invoke(null) calls the static factory; a null result ends in
            // RejectedExecutionException naming the method, just as a missing method does.
            return requireScheduled(method.invoke(null), methodName);
        } catch (final ReflectiveOperationException | RuntimeException exception) {
            throw rejection("Folia scheduler API unavailable: " + methodName, exception);
        }
    }

    private @NotNull Object invokeResult(
        final @NotNull Object target,
        final @NotNull String methodName,
        final @NotNull Class<?>[] parameterTypes,
        final Object... arguments
    ) {
        try {
            final Method method = AccessibleMethodResolver.resolve(
                target.getClass(),
                methodName,
                parameterTypes
            );
            return method.invoke(target, arguments);
        } catch (final InvocationTargetException exception) {
            // Exceptions thrown by the Folia method itself are unwrapped from
            // InvocationTargetException and reported as rejections. Lookup or access failures
            // below are reported as the API being unavailable instead.
            final Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            throw rejection("Folia scheduler rejected " + methodName, cause);
        } catch (final ReflectiveOperationException | RuntimeException exception) {
            throw rejection("Folia scheduler API unavailable: " + methodName, exception);
        }
    }

    private @NotNull TaskHandle reflectiveHandle(final @NotNull Object scheduled) {
        return new TaskHandle() {
            // Latches cancellation, whether it was done through this handle or observed from the
            // scheduled task.
            private final AtomicBoolean cancelled = new AtomicBoolean();

            @Override
            public boolean cancel() {
                // compareAndSet lets only the first cancel call reach Folia and untrack the
                // handle; concurrent or later calls return false.
                if (!this.cancelled.compareAndSet(false, true)) {
                    return false;
                }
                invokeResult(scheduled, "cancel", signature());
                FoliaScheduler.this.tasks.untrack(this);
                return true;
            }

            @Override
            public boolean isCancelled() {
                if (this.cancelled.get()) {
                    return true;
                }
                try {
                    // Queries the scheduled task only while the local flag is unset; a Boolean
                    // true is latched, and any other result leaves the flag false. Unlike the
                    // Bukkit handle, observing cancellation here does not untrack.
                    final Object result = invokeResult(scheduled, "isCancelled", signature());
                    if (result instanceof Boolean value && value) {
                        this.cancelled.set(true);
                    }
                } catch (final RejectedExecutionException ignored) {
                    // status unavailable; fall back to the locally recorded state
                }
                return this.cancelled.get();
            }
        };
    }

    private @NotNull Runnable guard(final @NotNull Runnable task) {
        return this.tasks.guard(logFailures(task));
    }

    /**
     * Logs any RuntimeException or Error at SEVERE and rethrows it, so the registry guard and
     * Folia still see the failure.
     */
    private @NotNull Runnable logFailures(final @NotNull Runnable task) {
        Objects.requireNonNull(task, "task");
        return () -> {
            try {
                task.run();
            } catch (final RuntimeException | Error failure) {
                this.plugin.getLogger().log(Level.SEVERE, "Scheduled task failed", failure);
                throw failure;
            }
        };
    }

    private static @NotNull Consumer<Object> consumer(final @NotNull Runnable task) {
        // Folia's schedulers call back with a Consumer; the value they pass is ignored and the
        // wrapped runnable runs.
        return ignored -> task.run();
    }

    private static @NotNull Object requireScheduled(
        final Object value,
        final String operation
    ) {
        if (value == null) {
            // Null means Folia declined to schedule, for example on an entity that is already
            // retired; the operation label names which call it was.
            throw new RejectedExecutionException(operation + " was rejected by Folia");
        }
        return value;
    }

    private static @NotNull RejectedExecutionException rejection(
        final String message,
        final Throwable cause
    ) {
        return new RejectedExecutionException(message, cause);
    }

    private static Class<?>[] signature(final Class<?>... types) {
        // Varargs packs the types into the array that resolve expects; signature() with no types
        // gives an empty array for no-argument methods such as cancel and isCancelled.
        return types;
    }

    // One tick is 50 ms; values below one tick are raised to a single tick.
    private static long ticksToMillis(final long ticks) {
        try {
            // multiplyExact catches overflow: Long.MAX_VALUE ticks fail with
            // IllegalArgumentException instead of wrapping to a negative period, while 3 ticks
            // become 150 ms.
            return Math.multiplyExact(Math.max(MINIMUM_PERIOD, ticks), 50L);
        } catch (final ArithmeticException exception) {
            throw new IllegalArgumentException("tick duration is too large", exception);
        }
    }

    private static void requireNonNegative(
        final long value,
        final String name
    ) {
        // Zero is accepted for delays; negative values fail before admission or scheduling.
        if (value < MINIMUM_DELAY) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
    }

    private static void requirePositive(
        final long value,
        final String name
    ) {
        // A period must be at least one tick; 0 fails with "periodTicks must be positive".
        if (value < MINIMUM_PERIOD) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }

}

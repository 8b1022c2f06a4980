/*
 * Tracks the tasks, futures and running callbacks of one scheduler so that shutdown can cancel
 * queued work and wait for callbacks already in progress. Callers check admission with
 * requireAdmission or requireInitializationAdmission, wrap the task with guard,
 * guardInitialization or guardFuture, then register the returned handle through track or
 * trackOneShot. Each wrapper rechecks the shutdown flag and lifecycle state when it actually runs
 * and counts itself in runningCallbacks under callbackMonitor. shutdown flips the flag once,
 * cancels every tracked handle, fails pending futures, then waits on callbackMonitor until only
 * callbacks on its own thread remain.
 */
package com.calvelin.rplatform.scheduler;

import com.calvelin.rplatform.lifecycle.LifecycleCoordinator;
import com.calvelin.rplatform.lifecycle.LifecycleState;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

final class SchedulerTaskRegistry {

    private final LifecycleCoordinator lifecycle;
    /**
     * Handles cancelled by shutdown; their count is what taskCount reports.
     */
    private final Set<TaskHandle> handles = ConcurrentHashMap.newKeySet();
    /**
     * Futures from guardFuture that have not completed yet, so shutdown can fail them.
     */
    private final Set<CompletableFuture<?>> futures = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean shutdown = new AtomicBoolean();
    private final Object callbackMonitor = new Object();
    /**
     * Nesting depth of guarded callbacks on the current thread, so a shutdown called from inside a
     * callback does not wait for itself.
     */
    private final ThreadLocal<Integer> callbackDepth = ThreadLocal.withInitial(() -> 0);
    /**
     * Read and written only while holding callbackMonitor.
     */
    private int runningCallbacks;

    SchedulerTaskRegistry(final @NotNull LifecycleCoordinator lifecycle) {
        this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
    }

    void requireAdmission(final @NotNull String operation) {
        if (shutdown.get()) {
            throw new RejectedExecutionException(operation + " rejected after scheduler shutdown");
        }
        lifecycle.requireRunning(operation);
    }

    /**
     * Unlike requireAdmission, the STARTING state is accepted here as well as RUNNING.
     */
    void requireInitializationAdmission(final @NotNull String operation) {
        Objects.requireNonNull(operation, "operation");
        if (shutdown.get()) {
            throw new RejectedExecutionException(operation + " rejected after scheduler shutdown");
        }

        final LifecycleState current = lifecycle.state();
        if (current == LifecycleState.STARTING || current == LifecycleState.RUNNING) {
            return;
        }
        throw new RejectedExecutionException(operation + " rejected while runtime is " + current);
    }

    @NotNull Runnable guard(final @NotNull Runnable task) {
        Objects.requireNonNull(task, "task");
        // Checking state and incrementing the counter in one monitor block means a shutdown
        // waiting on the monitor always sees this callback as running or sees it skip.
        return () -> {
            synchronized (callbackMonitor) {
                if (shutdown.get() || lifecycle.state() != LifecycleState.RUNNING) {
                    return;
                }
                runningCallbacks++;
                callbackDepth.set(callbackDepth.get() + 1);
            }
            try {
                task.run();
            } finally {
                synchronized (callbackMonitor) {
                    runningCallbacks--;
                    leaveCallback();
                    // Wakes a shutdown that is waiting for runningCallbacks to drop.
                    callbackMonitor.notifyAll();
                }
            }
        };
    }

    /**
     * Same as guard, except the callback also runs while the lifecycle is STARTING.
     */
    @NotNull Runnable guardInitialization(final @NotNull Runnable task) {
        Objects.requireNonNull(task, "task");
        return () -> {
            synchronized (callbackMonitor) {
                final LifecycleState current = lifecycle.state();
                if (shutdown.get()
                        || (current != LifecycleState.STARTING && current != LifecycleState.RUNNING)) {
                    return;
                }
                runningCallbacks++;
                callbackDepth.set(callbackDepth.get() + 1);
            }
            try {
                task.run();
            } finally {
                synchronized (callbackMonitor) {
                    runningCallbacks--;
                    leaveCallback();
                    callbackMonitor.notifyAll();
                }
            }
        };
    }

    @NotNull Runnable guardFuture(final @NotNull Runnable task,
                                  final @NotNull CompletableFuture<Void> future) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(future, "future");
        // The future is registered when wrapped, not when run, so a shutdown before execution can
        // still fail it; whenComplete drops it again once it completes by any path.
        futures.add(future);
        future.whenComplete((ignored, failure) -> futures.remove(future));
        return () -> {
            synchronized (callbackMonitor) {
                if (shutdown.get() || lifecycle.state() != LifecycleState.RUNNING) {
                    // A skipped run completes the future exceptionally rather than leaving it
                    // pending.
                    future.completeExceptionally(new RejectedExecutionException(
                            "Scheduled future rejected while runtime is " + lifecycle.state()
                    ));
                    return;
                }
                runningCallbacks++;
                callbackDepth.set(callbackDepth.get() + 1);
            }
            try {
                task.run();
                future.complete(null);
            } catch (final Throwable failure) {
                future.completeExceptionally(failure);
                // The failure is rethrown after completing the future, so the platform scheduler
                // still sees it.
                throw failure;
            } finally {
                synchronized (callbackMonitor) {
                    runningCallbacks--;
                    leaveCallback();
                    callbackMonitor.notifyAll();
                }
            }
        };
    }

    @NotNull TaskHandle track(final @NotNull TaskHandle handle) {
        Objects.requireNonNull(handle, "handle");
        // Added before the flag is read: a shutdown that began earlier is seen here, and one that
        // begins later finds the handle in its cancel loop.
        handles.add(handle);
        if (shutdown.get()) {
            handles.remove(handle);
            handle.cancel();
            // The handle is cancelled before the exception, so nothing stays scheduled after
            // rejection.
            throw new RejectedExecutionException("Task scheduled during scheduler shutdown");
        }
        return handle;
    }

    /**
     * Wraps a single-run task so its handle leaves the registry once it has run, keeping taskCount
     * from growing with finished one-shot tasks.
     */
    @NotNull TaskHandle trackOneShot(
            final @NotNull Runnable task,
            final @NotNull Function<Runnable, TaskHandle> schedule
    ) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(schedule, "schedule");
        final AtomicReference<TaskHandle> handleRef = new AtomicReference<>();
        final AtomicBoolean finished = new AtomicBoolean();
        final Runnable completionAware = () -> {
            try {
                task.run();
            } finally {
                finished.set(true);
                final TaskHandle registered = handleRef.get();
                if (registered != null) {
                    handles.remove(registered);
                }
            }
        };
        final TaskHandle handle = track(schedule.apply(completionAware));
        handleRef.set(handle);
        // The task may have finished before its handle was known.
        if (finished.get()) {
            handles.remove(handle);
        }
        return handle;
    }

    void untrack(final @NotNull TaskHandle handle) {
        handles.remove(Objects.requireNonNull(handle, "handle"));
    }

    boolean isShutdown() {
        return shutdown.get();
    }

    int taskCount() {
        return handles.size();
    }

    void shutdown(final @NotNull Duration timeout) {
        Objects.requireNonNull(timeout, "timeout");
        // A zero or negative timeout is rejected before any state changes.
        if (timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("timeout must be positive");
        }
        // Only the first call cancels and fails work; later calls skip to the wait below.
        if (shutdown.compareAndSet(false, true)) {
            for (final TaskHandle handle : handles) {
                try {
                    // The loop tolerates handles finished or removed meanwhile, since the set is
                    // concurrent.
                    handle.cancel();
                } catch (final RuntimeException ignored) {
                    // Keep cancelling the remaining tasks.
                }
            }
            handles.clear();
            final RejectedExecutionException rejection =
                    new RejectedExecutionException("Scheduler stopped before task execution");
            futures.forEach(future -> future.completeExceptionally(rejection));
            futures.clear();
        }

        final long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (callbackMonitor) {
            // Callbacks running on this thread cannot finish while it waits here.
            final Integer callbacksOwnedByCurrentThread = callbackDepth.get();
            // For example, shutdown called from inside one guarded callback has depth 1 and
            // runningCallbacks 1, so it returns without waiting; from an outside thread depth is 0
            // and it waits until every callback ends.
            while (runningCallbacks > callbacksOwnedByCurrentThread) {
                final long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    throw new IllegalStateException(
                            runningCallbacks + " scheduler callback(s) exceeded shutdown timeout"
                    );
                }
                try {
                    // Waiting zero milliseconds would block indefinitely, so under a millisecond
                    // left, such as 400000 nanoseconds, rounds up to 1.
                    final long millis = Math.max(1L, remaining / 1_000_000L);
                    callbackMonitor.wait(millis);
                } catch (final InterruptedException exception) {
                    // The interrupt flag is restored before the exception so callers further up
                    // can still see it.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while awaiting scheduler callbacks",
                            exception);
                }
            }
        }
    }

    private void leaveCallback() {
        final int remainingDepth = callbackDepth.get() - 1;
        if (remainingDepth == 0) {
            // The thread-local value is removed at depth zero so no entry lingers on pooled
            // threads.
            callbackDepth.remove();
        } else {
            callbackDepth.set(remainingDepth);
        }
    }
}

package com.calvelin.rplatform.lifecycle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * Language-level lifecycle of a plugin runtime: admits work while running and, on shutdown, runs
 * the registered hooks phase by phase on the calling thread.
 */
public final class LifecycleCoordinator {

    private final String name;
    private final ClassLoader classLoader;
    private final AtomicReference<LifecycleState> state;
    private final Map<ShutdownPhase, List<Runnable>> hooks = new EnumMap<>(ShutdownPhase.class);
    private final Set<CompletableFuture<?>> producers = ConcurrentHashMap.newKeySet();

    private LifecycleCoordinator(
            final @NotNull String name,
            final @NotNull ClassLoader classLoader,
            final @NotNull LifecycleState state
    ) {
        this.name = Objects.requireNonNull(name, "name");
        this.classLoader = Objects.requireNonNull(classLoader, "classLoader");
        this.state = new AtomicReference<>(state);
    }

    /**
     * Creates a coordinator that is already running.
     *
     * @param name diagnostic name
     * @param classLoader loader of the owning plugin
     * @return running coordinator
     */
    public static @NotNull LifecycleCoordinator running(
            final @NotNull String name,
            final @NotNull ClassLoader classLoader
    ) {
        return new LifecycleCoordinator(name, classLoader, LifecycleState.RUNNING);
    }

    public @NotNull LifecycleState state() {
        return this.state.get();
    }

    /**
     * @param operation what is asked, for the message
     * @throws RejectedExecutionException when the coordinator is not running
     */
    public void requireRunning(final @NotNull String operation) {
        final LifecycleState current = this.state.get();
        if (current != LifecycleState.RUNNING) {
            throw new RejectedExecutionException(operation + " rejected while " + this.name + " is " + current);
        }
    }

    /**
     * Registers a hook that shutdown runs in its phase.
     */
    public void onShutdown(final @NotNull ShutdownPhase phase, final @NotNull Runnable hook) {
        synchronized (this.hooks) {
            this.hooks.computeIfAbsent(Objects.requireNonNull(phase, "phase"), ignored -> new ArrayList<>())
                    .add(Objects.requireNonNull(hook, "hook"));
        }
    }

    /**
     * Records an in-flight producer; shutdown cancels it if it is still pending.
     */
    public void trackProducer(final @NotNull CompletableFuture<?> future) {
        this.producers.add(future);
        future.whenComplete((ignored, failure) -> this.producers.remove(future));
    }

    /**
     * Leaves the running state, then runs the hooks by phase on the calling thread. Hook failures
     * propagate; a repeated call does nothing.
     *
     * @param timeout upper bound the hooks are asked to respect
     */
    public void shutdown(final @NotNull Duration timeout) {
        Objects.requireNonNull(timeout, "timeout");
        final LifecycleState previous = this.state.getAndUpdate(current ->
                current == LifecycleState.STARTING || current == LifecycleState.RUNNING ? LifecycleState.STOPPING : current);
        if (previous != LifecycleState.STARTING && previous != LifecycleState.RUNNING) {
            return;
        }
        final Thread thread = Thread.currentThread();
        final ClassLoader previousLoader = thread.getContextClassLoader();
        // Hooks may load plugin classes while the host is tearing the plugin down.
        thread.setContextClassLoader(this.classLoader);
        try {
            for (final ShutdownPhase phase : ShutdownPhase.values()) {
                if (phase == ShutdownPhase.PRODUCERS) {
                    this.producers.forEach(future -> future.cancel(false));
                }
                final List<Runnable> phaseHooks;
                synchronized (this.hooks) {
                    phaseHooks = List.copyOf(this.hooks.getOrDefault(phase, List.of()));
                }
                phaseHooks.forEach(Runnable::run);
            }
        } finally {
            thread.setContextClassLoader(previousLoader);
            this.state.set(LifecycleState.STOPPED);
        }
    }
}

package com.calvelin.rplatform.service;

import com.calvelin.rplatform.lifecycle.LifecycleCoordinator;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Type-safe service locator for plugin dependency injection.
 *
 * <p><b>Thread Safety:</b> bindings use atomic map operations. Delayed discovery
 * checks Bukkit's service manager from a platform-managed global
 * thread; callbacks must define their own thread requirement.
 */
public final class ServiceRegistry implements AutoCloseable {

    /**
     * Zero is allowed; millisToTicks still turns it into one tick.
     */
    private static final long MINIMUM_RETRY_DELAY = 0L;

    /**
     * One instance per exact class key; binding the same type again replaces the previous
     * instance.
     */
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    /**
     * Running discoveries, kept so stopDiscoveries() can cancel them; each removes itself when its
     * future completes.
     */
    private final Set<DiscoveryOperation<?>> discoveries = ConcurrentHashMap.newKeySet();
    private final JavaPlugin plugin;
    private final LifecycleCoordinator lifecycle;
    private final PlatformScheduler scheduler;

    /**
     * Constructs a new ServiceRegistry for the given plugin.
     *
     * @param plugin    The owning plugin
     * @param lifecycle The lifecycle guarding bindings and discoveries
     * @param scheduler The scheduler running discovery attempts
     */
    public ServiceRegistry(
        final @NotNull JavaPlugin plugin,
        final @NotNull LifecycleCoordinator lifecycle,
        final @NotNull PlatformScheduler scheduler
    ) {
        this.plugin = plugin;
        this.lifecycle = lifecycle;
        this.scheduler = scheduler;
    }

    /**
     * Binds a service instance to the registry.
     *
     * @param type     The service class type
     * @param instance The service instance
     * @throws NullPointerException if type or instance is null
     */
    public <T> void bind(final @NotNull Class<T> type, final @NotNull T instance) {
        // Discovery attempts also call bind(), so this check applies to them too.
        lifecycle.requireRunning("service binding");
        services.put(type, instance);
        this.plugin.getLogger().fine(() -> "Bound service: " + type.getSimpleName());
    }

    /**
     * Retrieves a service by type.
     *
     * @param type The service class type
     * @param <T>  The service type
     * @return Optional containing the service, or empty if not found
     */
    @SuppressWarnings("unchecked")
    public <T> @NotNull Optional<T> get(final @NotNull Class<T> type) {
        // The unchecked cast holds because bind() only stores an instance under its own Class<T>
        // key.
        return Optional.ofNullable((T) services.get(type));
    }

    /**
     * Retrieves a required service by type.
     *
     * @param type The service class type
     * @param <T>  The service type
     * @return The service instance
     * @throws IllegalStateException if the service is not found
     */
    public <T> @NotNull T require(final @NotNull Class<T> type) {
        return get(type).orElseThrow(() ->
            new IllegalStateException("Required service not found: " + type.getSimpleName())
        );
    }

    /**
     * Checks if a service is bound.
     *
     * @param type The service class type
     * @return true if the service is bound, false otherwise
     */
    public boolean has(final @NotNull Class<?> type) {
        return services.containsKey(type);
    }

    /**
     * Unbinds a service from the registry.
     *
     * @param type The service class type
     */
    public void unbind(final @NotNull Class<?> type) {
        // No lifecycle check here, so unbinding also works once the lifecycle has stopped.
        services.remove(type);
        this.plugin.getLogger().fine(() -> "Unbound service: " + type.getSimpleName());
    }

    /**
     * Clears all bound services.
     */
    public void clear() {
        // Running discoveries are not cancelled; close() does both.
        services.clear();
    }

    /**
     * Begins service discovery with fluent builder syntax.
     *
     * <p><b>Example:</b>
     * <pre>
     * registry.discover(ShopService.class)
     *     .maxAttempts(20)
     *     .retryDelay(500)
     *     .onSuccess(service -> logger.info("Found service"))
     *     .load();
     * </pre>
     *
     * @param type The service class type to discover
     * @param <T>  The service type
     * @return A DiscoveryBuilder for configuration
     */
    public <T> @NotNull DiscoveryBuilder<T> discover(final @NotNull Class<T> type) {
        lifecycle.requireRunning("service discovery");
        return new DiscoveryBuilder<>(type);
    }

    /**
     * Builder for configuring service discovery.
     *
     * @param <T> The service type
     */
    public final class DiscoveryBuilder<T> {
        
        private final Class<T> type;
        /**
         * Defaults: 10 lookups 500 ms apart, which is 10 ticks each, so 9 waits of 90 ticks in
         * all, about 4.5 s at 20 ticks per second.
         */
        private int maxAttempts = 10;
        private long retryDelayMs = 500L;
        private Consumer<T> onSuccess = s -> {};
        private Runnable onFailure = () -> {};
        private DiscoveryBuilder(final Class<T> type) {
            this.type = type;
        }
        
        /**
         * Sets the maximum number of discovery attempts.
         *
         * @param max Maximum attempts
         * @return This builder for chaining
         */
        public @NotNull DiscoveryBuilder<T> maxAttempts(final int max) {
            if (max <= 0) {
                throw new IllegalArgumentException("maxAttempts must be positive");
            }
            maxAttempts = max;
            return this;
        }
        
        /**
         * Sets the retry delay between attempts.
         *
         * @param ms Delay in milliseconds
         * @return This builder for chaining
         */
        public @NotNull DiscoveryBuilder<T> retryDelay(final long ms) {
            if (ms < MINIMUM_RETRY_DELAY) {
                throw new IllegalArgumentException("retryDelay must not be negative");
            }
            retryDelayMs = ms;
            return this;
        }
        
        /**
         * Sets the success callback.
         *
         * @param callback Callback receiving the discovered service
         * @return This builder for chaining
         */
        public @NotNull DiscoveryBuilder<T> onSuccess(final @NotNull Consumer<T> callback) {
            this.onSuccess = callback;
            return this;
        }
        
        /**
         * Sets the failure callback (called when max attempts reached).
         *
         * @param callback Callback invoked on failure
         * @return This builder for chaining
         */
        public @NotNull DiscoveryBuilder<T> onFailure(final @NotNull Runnable callback) {
            this.onFailure = callback;
            return this;
        }
        
        /**
         * Starts the configured discovery process.
         *
         * <p>This method creates a discovery operation and enqueues its first global
         * scheduler task, so it must be called while the lifecycle remains open.
         *
         * @return a future completed with the discovered service, or empty when discovery fails or is cancelled
         */
        public @NotNull CompletableFuture<Optional<T>> load() {
            // Checked again because a builder can be held past shutdown before load() is called.
            lifecycle.requireRunning("service discovery load");
            final DiscoveryOperation<T> operation = new DiscoveryOperation<>(
                    type,
                    maxAttempts,
                    retryDelayMs,
                    onSuccess,
                    onFailure
            );
            // Add before attaching removal, so an already completed future cannot leave a stale
            // entry behind.
            discoveries.add(operation);
            operation.result.whenComplete((ignored, failure) -> discoveries.remove(operation));
            lifecycle.trackProducer(operation.result);
            // Started only after registration, so stopDiscoveries() can reach an operation whose
            // first attempt is already queued.
            operation.start();
            return operation.result;
        }
    }

    /**
     * Cancels every delayed discovery check issued by this registry.
     *
     * <p>Callers should invoke this before shutting down the platform scheduler they
     * supplied. Cancelling a pending delay prevents callbacks from touching the
     * plugin or service registry after disable.
     */
    public void stopDiscoveries() {
        // Cancel completes each future, which fires its self-removal; removing during forEach is
        // allowed on this concurrent set, and clear() drops any left.
        discoveries.forEach(DiscoveryOperation::cancel);
        discoveries.clear();
    }

    /** Cancels discovery checks and clears all service bindings. */
    @Override
    public void close() {
        // Discoveries stop first, so no later scheduled attempt binds into the freshly cleared
        // map.
        stopDiscoveries();
        clear();
    }

    private final class DiscoveryOperation<T> {

        private final Class<T> type;
        private final int maxAttempts;
        private final long retryDelayMs;
        private final Consumer<T> onSuccess;
        private final Runnable onFailure;
        private final CompletableFuture<Optional<T>> result = new CompletableFuture<>();
        /**
         * Volatile because cancel() may run on a different thread from the attempt that stores the
         * handle; noop until a retry is scheduled.
         */
        private volatile TaskHandle delayed = TaskHandle.noop();
        /**
         * Only touched in attempt(), and each attempt schedules the next only at its end, so runs
         * never overlap.
         */
        private int attemptNumber;

        private DiscoveryOperation(
                final Class<T> type,
                final int maxAttempts,
                final long retryDelayMs,
                final Consumer<T> onSuccess,
                final Runnable onFailure
        ) {
            this.type = type;
            this.maxAttempts = maxAttempts;
            this.retryDelayMs = retryDelayMs;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        private void start() {
            try {
                scheduler.runGlobal(this::attempt);
            } catch (final RejectedExecutionException exception) {
                result.completeExceptionally(exception);
            }
        }

        private void attempt() {
            // A cancelled or finished operation ignores a delayed attempt that had already fired.
            if (result.isDone()) {
                return;
            }

            // Counted from 1, so the first lookup logs as attempt 1.
            attemptNumber++;

            try {
                final RegisteredServiceProvider<T> registration =
                    Bukkit.getServicesManager().getRegistration(type);

                if (registration != null) {
                    final T service = registration.getProvider();
                    bind(type, service);
                    plugin.getLogger().info(
                        () -> "Discovered " + type.getSimpleName()
                        + " (attempt " + attemptNumber + ")"
                    );
                    // If onSuccess throws, the service stays bound but the future completes with
                    // that exception.
                    onSuccess.accept(service);
                    result.complete(Optional.of(service));
                    return;
                }

                // maxAttempts counts lookups, not retries: with 3, the third miss fails.
                if (attemptNumber >= maxAttempts) {
                    plugin.getLogger().warning(
                        () -> "Failed to discover " + type.getSimpleName()
                        + " after " + maxAttempts + " attempts"
                    );
                    // Callbacks run before the future completes, so future listeners see their
                    // effects.
                    onFailure.run();
                    result.complete(Optional.empty());
                    return;
                }

                // Stored so cancel() can stop the pending retry; a retry that still fires after
                // cancel returns at the isDone check.
                delayed = scheduler.runDelayed(this::attempt, millisToTicks(retryDelayMs));
            } catch (final RuntimeException failure) {
                // Any runtime failure ends discovery without another retry.
                result.completeExceptionally(failure);
            }
        }

        private void cancel() {
            // The future gets an empty result rather than being cancelled; this has no effect if
            // it is already done.
            delayed.cancel();
            result.complete(Optional.empty());
        }
    }

    /** Rounds milliseconds up to server ticks, at least one tick. */
    private static long millisToTicks(final long milliseconds) {
        // Rounds up at 50 ms per tick: 500 ms gives 549 / 50 = 10 ticks, 51 ms gives 2, and 0 ms
        // gives 0 and is raised to 1; addExact throws on overflow near Long.MAX_VALUE.
        return Math.max(1L, Math.addExact(milliseconds, 49L) / 50L);
    }
}

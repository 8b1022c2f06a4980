/*
 * Keeps the highest-priority registered provider of one exact service class published, so readers
 * can get it through current() and generation() without locks. start registers this object as an
 * event listener and runs a first lookup. A register event re-runs the lookup at once. An
 * unregister event withdraws the removed instance first, then re-runs the lookup later on the
 * global scheduler. An atomic active flag gates every event and refresh, and close clears the
 * published state.
 */
package com.calvelin.rplatform.service;

import com.calvelin.rplatform.scheduler.PlatformScheduler;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Tracks one Bukkit service provider and its replacement generations.
 */
public final class ServiceProviderTracker<T> implements Listener, AutoCloseable {
    private final Class<T> serviceType;
    private final Consumer<Listener> listenerRegistrar;
    private final Consumer<Listener> listenerUnregistrar;
    private final Supplier<RegisteredServiceProvider<T>> registrationLookup;
    private final Consumer<Runnable> globalScheduler;
    private final ProviderPublication<T> publication = new ProviderPublication<>();
    /**
     * Set only between a successful start and close; events and scheduled refreshes that arrive
     * outside that window publish nothing.
     */
    private final AtomicBoolean active = new AtomicBoolean();

    /** Creates a tracker backed by the supplied platform plugin and scheduler. */
    public ServiceProviderTracker(
            final @NotNull JavaPlugin plugin,
            final @NotNull PlatformScheduler scheduler,
            final @NotNull Class<T> serviceType
    ) {
        final JavaPlugin nonNullPlugin = Objects.requireNonNull(plugin, "plugin");
        final PlatformScheduler nonNullScheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.serviceType = Objects.requireNonNull(serviceType, "serviceType");
        this.listenerRegistrar = listener -> nonNullPlugin.getServer().getPluginManager().registerEvents(listener, nonNullPlugin);
        // Unregisters this listener from every handler list it was added to.
        this.listenerUnregistrar = HandlerList::unregisterAll;
        this.registrationLookup = () -> nonNullPlugin.getServer().getServicesManager().getRegistration(serviceType);
        this.globalScheduler = nonNullScheduler::runGlobal;
    }

    /**
     * Takes each platform interaction as a separate function instead of a plugin and scheduler;
     * the public constructor builds the same functions from those two.
     */
    ServiceProviderTracker(
            final @NotNull Class<T> serviceType,
            final @NotNull Consumer<Listener> listenerRegistrar,
            final @NotNull Consumer<Listener> listenerUnregistrar,
            final @NotNull Supplier<RegisteredServiceProvider<T>> registrationLookup,
            final @NotNull Consumer<Runnable> globalScheduler
    ) {
        this.serviceType = Objects.requireNonNull(serviceType, "serviceType");
        this.listenerRegistrar = Objects.requireNonNull(listenerRegistrar, "listenerRegistrar");
        this.listenerUnregistrar = Objects.requireNonNull(listenerUnregistrar, "listenerUnregistrar");
        this.registrationLookup = Objects.requireNonNull(registrationLookup, "registrationLookup");
        this.globalScheduler = Objects.requireNonNull(globalScheduler, "globalScheduler");
    }

    /** Registers the listener and publishes the current provider, if present. */
    public void start() {
        // Compare-and-set makes a second start fail until close resets the flag, so the listener
        // is not registered twice.
        if (!active.compareAndSet(false, true)) {
            throw new IllegalStateException("Service provider tracker is already active");
        }
        try {
            listenerRegistrar.accept(this);
            refresh(null);
        } catch (final RuntimeException | Error failure) {
            // Rolls back so a failed start leaves the tracker inactive, unregistered and empty,
            // and start can be called again; an unregister failure is attached to the original
            // failure rather than replacing it.
            active.set(false);
            try {
                listenerUnregistrar.accept(this);
            } catch (final RuntimeException | Error cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
            publication.clear();
            throw failure;
        }
    }

    /** Publishes the services manager's top provider when a provider of this tracker's type registers. */
    @EventHandler
    public void onServiceRegister(final @NotNull ServiceRegisterEvent event) {
        publishRegistration(event.getProvider());
    }

    void publishRegistration(final RegisteredServiceProvider<?> registration) {
        // Exact class match only: a registration for a subtype or supertype of serviceType is
        // ignored, as are events while inactive. A new provider of lower priority than the
        // current one leaves the highest-priority provider published.
        if (active.get() && registration.getService() == serviceType) {
            refresh(null);
        }
    }

    /** Removes a replaced provider and promotes a Bukkit successor on the global scheduler. */
    @EventHandler
    public void onServiceUnregister(final @NotNull ServiceUnregisterEvent event) {
        withdrawRegistration(event.getProvider());
    }

    void withdrawRegistration(final RegisteredServiceProvider<?> registration) {
        if (!active.get() || registration.getService() != serviceType) {
            return;
        }
        // Withdrawing at once drops the provider before the scheduled lookup runs; withdraw does
        // nothing if a different instance is currently published.
        final T removed = serviceType.cast(registration.getProvider());
        publication.withdraw(removed);
        try {
            // The removed instance is passed as excluded, so if the later lookup still returns it,
            // the publication is cleared instead of republishing it.
            globalScheduler.accept(() -> refresh(removed));
        } catch (final RuntimeException exception) {
            // If the scheduler throws, no refresh will follow, so the publication is emptied
            // rather than left waiting.
            publication.clear();
        }
    }

    /** Returns the currently accepted provider. */
    public @NotNull Optional<T> current() {
        return publication.snapshot().provider();
    }

    /** Returns the current provider-publication generation. */
    public long generation() {
        return publication.snapshot().generation();
    }

    /** Unregisters listeners and clears publication state. */
    @Override
    public void close() {
        // Only the first close after a start does work; later calls return at once.
        if (!active.compareAndSet(true, false)) {
            return;
        }
        try {
            listenerUnregistrar.accept(this);
        } finally {
            // In a finally block so the published provider is dropped even when unregistering
            // throws.
            publication.clear();
        }
    }

    private void refresh(final T excludedProvider) {
        // A refresh queued before close can still run afterwards; this keeps it from republishing.
        if (!active.get()) {
            publication.clear();
            return;
        }
        final RegisteredServiceProvider<T> registration = registrationLookup.get();
        if (registration == null || registration.getProvider() == excludedProvider) {
            publication.clear();
            return;
        }
        // Republishing the same instance keeps the generation. For example, a start that finds A
        // gives generation 1, withdrawing A gives 2, and a later lookup that finds B gives 3.
        publication.publish(registration.getProvider());
    }
}

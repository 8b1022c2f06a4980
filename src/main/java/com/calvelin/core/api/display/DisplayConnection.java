/*
 * Keeps a plugin's display providers registered with whichever PlayerDisplayService the Bukkit
 * services manager currently offers. connect builds the connection, registers it as a listener and
 * attaches to any service already loaded; later register and unregister events move it to a new
 * service or drop the current one. Attaching runs the legacy-suspension callback, marks the owner
 * as managed and registers each provider, keeping the returned handles so detach can close them.
 * close sets a flag that blocks further attaches, releases the handles and unregisters the
 * listener.
 */
package com.calvelin.core.api.display;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;

/** Keeps a compatibility adapter connected to an authoritative provider service. */
public final class DisplayConnection implements Listener, AutoCloseable {
    private final Plugin owner;
    private final List<DisplayProvider> providers;
    private final Runnable suspendLegacy;
    /**
     * Handles from the current service's register calls; detach closes and clears them, so they
     * only ever belong to one service.
     */
    private final List<AutoCloseable> registrations = new ArrayList<>();
    private volatile PlayerDisplayService connectedService;
    /**
     * Set on the first attach attempt and never reset here, so managed() stays true after detach
     * or a failed registration.
     */
    private volatile boolean managedOwner;
    private volatile boolean closed;

    private DisplayConnection(final Plugin owner, final List<DisplayProvider> providers, final Runnable suspendLegacy) {
        this.owner = owner;
        this.providers = List.copyOf(providers);
        this.suspendLegacy = suspendLegacy;
    }

    public static DisplayConnection connect(
            final Plugin owner,
            final List<DisplayProvider> providers,
            final Runnable suspendLegacy
    ) {
        final DisplayConnection connection = new DisplayConnection(owner, providers, suspendLegacy);
        // Without a running server the connection is returned with no listener and no service.
        if (Bukkit.getServer() != null) {
            Bukkit.getPluginManager().registerEvents(connection, owner);
            connection.attach(Bukkit.getServicesManager().load(PlayerDisplayService.class));
        }
        return connection;
    }

    public boolean managed() { return managedOwner; }

    public Optional<PlayerDisplayService> service() { return Optional.ofNullable(connectedService); }

    @EventHandler
    public void registered(final ServiceRegisterEvent event) {
        if (event.getProvider().getService() == PlayerDisplayService.class) {
            attach((PlayerDisplayService) event.getProvider().getProvider());
        }
    }

    @EventHandler
    public void unregistered(final ServiceUnregisterEvent event) {
        // Compares by identity with the attached provider object, so unregistering any other
        // service is ignored.
        if (event.getProvider().getProvider() == connectedService) detach();
    }

    private void attach(final PlayerDisplayService next) {
        // Skips null, the service already attached, and any attach after close, so a repeated
        // register event does not duplicate registrations.
        if (next == null || connectedService == next || closed) return;
        // Drops the old service's registrations first, so providers are never registered with two
        // services at once.
        detach();
        suspendLegacy.run();
        managedOwner = true;
        try {
            for (final DisplayProvider provider : providers) registrations.add(next.register(owner, provider));
            // Reached only when every register call succeeded; if one throws, the catch closes the
            // handles gathered so far and connectedService stays null.
            connectedService = next;
        } catch (final RuntimeException failure) {
            detach();
            owner.getLogger().log(Level.WARNING, "Display provider registration failed", failure);
        }
    }

    private void detach() {
        for (final AutoCloseable registration : registrations) {
            try {
                registration.close();
            } catch (final Exception failure) {
                owner.getLogger().warning("Display cleanup failed: " + failure.getMessage());
            }
        }
        registrations.clear();
        connectedService = null;
    }

    @Override
    public void close() {
        closed = true;
        detach();
        HandlerList.unregisterAll(this);
    }
}

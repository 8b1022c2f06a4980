/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.plugin;

/** One registration of a service. */
public record RegisteredServiceProvider<T>(Class<T> getService, Plugin getPlugin, T getProvider,
                                           ServicePriority getPriority) {
}

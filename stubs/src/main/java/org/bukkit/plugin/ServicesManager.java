/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.plugin;

/** Services plugins offer each other, by type. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The registration of the highest priority, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** The provider of the highest priority, or null. */
    <T> T load(Class<T> service);
}

package com.calvelin.rplatform.server;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * {@link PlatformApi} implementation for Folia servers.
 *
 * <p>Inherits all behaviour from {@link PaperPlatformApi} without overrides.
 *
 * <p>This class is never instantiated directly. Obtain an instance via
 * {@link PlatformApi#create(JavaPlugin, ServerType)} with a {@code Folia} server type.
 *
 * @see PlatformApi
 * @see PaperPlatformApi
 */
public final class FoliaPlatformApi extends PaperPlatformApi {

    /**
     * Creates a new Folia platform adapter.
     *
     * @param plugin the plugin that owns this adapter
     */
    FoliaPlatformApi(@NotNull final JavaPlugin plugin) {
        // Package-private, so only code in this package such as PlatformApi.create builds it; all
        // behaviour comes from Paper.
        super(plugin);
    }
}

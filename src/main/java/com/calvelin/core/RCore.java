package com.calvelin.core;

import com.calvelin.commands.v2.CommandRoutes;
import com.calvelin.core.api.RCoreAPI;
import com.calvelin.core.central.api.HttpCentralApiClient;
import com.calvelin.core.central.config.CentralConfig;
import com.calvelin.core.central.presence.ConnectivityManager;
import com.calvelin.core.central.vanilla.VanillaStatisticsDispatcher;
import com.calvelin.core.command.R18nCommandMessages;
import com.calvelin.core.command.central.CentralHandler;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.scheduler.PlatformScheduler;

import de.selrelin.jextranslate.R18nManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Main class of the core plugin: the one place that creates the parts and joins them on enable,
 * and stops them on disable.
 */
public final class RCore extends JavaPlugin implements RCoreAPI {

    /**
     * Fixed identifier of this build.
     */
    private static final String EDITION = "standard";
    private static final String SERVER_UUID_FILE = "server-uuid.txt";

    private CentralConfig centralConfig;
    private ConnectivityManager connectivity;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        R18nManager.initialize(this);
        final JExLogger logger = new JExLogger(getLogger());

        CentralConfig central;
        try {
            central = CentralConfig.fromSection(getConfig().getConfigurationSection("central"));
        } catch (final IllegalArgumentException exception) {
            // A bad value leaves Central disabled instead of failing the whole plugin.
            getLogger().warning("Central stays disabled, its configuration is invalid: " + exception.getMessage());
            central = CentralConfig.disabled();
        }
        this.centralConfig = central;
        final HttpCentralApiClient client = new HttpCentralApiClient(central);
        final UUID serverUuid = serverUuid();
        this.connectivity = new ConnectivityManager(this, central, client, logger, serverUuid, version());
        final VanillaStatisticsDispatcher vanilla =
                new VanillaStatisticsDispatcher(this, central, client, serverUuid, logger);

        CommandRoutes.register(this, "rcore", new R18nCommandMessages())
                .route("connect", "rcore.connect", "rcore.connect")
                .route("disconnect", "rcore.disconnect", "rcore.disconnect")
                .route("status", "rcore.status", "rcore.status")
                .route("stats-vanilla <target:player>", "rcore.stats-vanilla", "rcore.stats-vanilla")
                .route("stats-vanilla-all", "rcore.stats-vanilla-all", "rcore.stats-vanilla-all")
                .handlers(new CentralHandler(central, this.connectivity, vanilla).handlerMap());

        getServer().getServicesManager().register(RCoreAPI.class, this, this, ServicePriority.Normal);

        if (central.autoConnectOnEnable()) {
            this.connectivity.wakeup();
        }
    }

    @Override
    public void onDisable() {
        if (this.connectivity != null && this.centralConfig.disconnectOnDisable()) {
            this.connectivity.shutdown();
        }
        PlatformScheduler.release(this);
    }

    @Override
    public String edition() {
        return EDITION;
    }

    @Override
    public String version() {
        return getDescription().getVersion();
    }

    /**
     * The installation's id for Central: created once and kept in the data folder.
     */
    private @NotNull UUID serverUuid() {
        final Path file = getDataFolder().toPath().resolve(SERVER_UUID_FILE);
        try {
            if (Files.isRegularFile(file)) {
                return UUID.fromString(Files.readString(file).trim());
            }
            final UUID created = UUID.randomUUID();
            Files.createDirectories(file.getParent());
            Files.writeString(file, created.toString());
            return created;
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}

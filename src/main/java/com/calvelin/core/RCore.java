/*
 * Starts and stops the core plugin. On enable it reads the Central settings (falling back to a
 * disabled config when they are invalid) and builds the connectivity and vanilla-statistics parts
 * around one HTTP client and a stored server id. It then opens the preference database on a
 * dedicated thread pool and builds the HUD display service and its menus on top of it. It also
 * starts the combat tag tracker, adds the proxy messaging service only when it is configured, and
 * routes the /rcore subcommands. Each part is kept in a field so that onDisable can close it, and
 * every close is null-checked because enabling may have stopped partway.
 */
package com.calvelin.core;

import com.calvelin.commands.v2.CommandContext;
import com.calvelin.commands.v2.CommandRoutes;
import com.calvelin.core.api.RCoreAPI;
import com.calvelin.core.api.combat.CombatStateService;
import com.calvelin.core.api.display.PlayerDisplayService;
import com.calvelin.core.central.api.HttpCentralApiClient;
import com.calvelin.core.central.config.CentralConfig;
import com.calvelin.core.central.presence.ConnectivityManager;
import com.calvelin.core.central.vanilla.VanillaStatisticsDispatcher;
import com.calvelin.core.command.R18nCommandMessages;
import com.calvelin.core.command.central.CentralHandler;
import com.calvelin.core.database.entity.BossBarPreference;
import com.calvelin.core.database.entity.BossBarPreferenceOption;
import com.calvelin.core.database.entity.PlayerDisplayChannelPreference;
import com.calvelin.core.database.entity.PlayerDisplayEventPreference;
import com.calvelin.core.database.entity.PlayerDisplayMigrationState;
import com.calvelin.core.database.entity.PlayerDisplayOption;
import com.calvelin.core.database.entity.PlayerDisplayProfile;
import com.calvelin.core.database.entity.PlayerDisplayProviderPreference;
import com.calvelin.core.database.entity.PlayerDisplayWorldOverride;
import com.calvelin.core.database.repository.BossBarPreferenceRepository;
import com.calvelin.core.database.repository.PlayerDisplayRepository;
import com.calvelin.core.network.PluginMessagingProxyService;
import com.calvelin.core.network.RCoreCombatNetworkReporter;
import com.calvelin.core.service.combat.CombatTagTracker;
import com.calvelin.core.service.display.RCorePlayerDisplayService;
import com.calvelin.core.view.display.DisplayMenus;
import com.calvelin.remapped.me.devnatan.inventoryframework.ViewFrame;
import com.calvelin.rplatform.logging.JExLogger;
import com.calvelin.rplatform.proxy.ProxyService;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.server.ServerDetector;
import com.calvelin.rplatform.server.ServerType;

import de.selrelin.jextranslate.R18nManager;

import jakarta.persistence.EntityManagerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

import org.bukkit.entity.Player;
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
    /**
     * Name of the file in the data folder that holds this installation's id; serverUuid reads it
     * and creates it on first start.
     */
    private static final String SERVER_UUID_FILE = "server-uuid.txt";
    /**
     * Every entity class that openDatabase hands to Hibernate. A new entity type must be added
     * here, or it is neither mapped nor given a table by the schema update.
     */
    private static final List<Class<?>> ENTITIES = List.of(
            PlayerDisplayProfile.class,
            PlayerDisplayChannelPreference.class,
            PlayerDisplayProviderPreference.class,
            PlayerDisplayOption.class,
            PlayerDisplayEventPreference.class,
            PlayerDisplayWorldOverride.class,
            PlayerDisplayMigrationState.class,
            BossBarPreference.class,
            BossBarPreferenceOption.class
    );

    /**
     * Kept so that onDisable can read disconnectOnDisable after enabling has finished.
     */
    private CentralConfig centralConfig;
    private ConnectivityManager connectivity;
    /**
     * Shared by both repositories and the display service. onDisable shuts it down before closing
     * the database, so queued queries still find an open factory.
     */
    private ExecutorService databaseExecutor;
    private EntityManagerFactory database;
    private RCorePlayerDisplayService displayService;
    private CombatTagTracker combat;
    private PluginMessagingProxyService proxyService;

    /**
     * The steps depend on their order: the executor exists before the database and repositories
     * are built, and the display service is started before it is published.
     */
    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder if it is not there yet, so the
        // getConfig reads below see its values.
        saveDefaultConfig();
        R18nManager.initialize(this);
        final JExLogger logger = new JExLogger(getLogger());

        CentralConfig central;
        try {
            central = CentralConfig.fromSection(getConfig().getConfigurationSection("central"));
        } catch (final IllegalArgumentException exception) {
            // A bad value leaves Central disabled instead of failing the whole plugin.
            getLogger().warning("Central stays disabled, its configuration is invalid: " + exception.getMessage());
            // The fallback keeps the rest of enabling going; the client, connectivity and the
            // command handler are all built from this disabled config.
            central = CentralConfig.disabled();
        }
        this.centralConfig = central;
        final HttpCentralApiClient client = new HttpCentralApiClient(central);
        // Reads or creates the id file. An I/O failure comes out as UncheckedIOException and
        // aborts onEnable from here on.
        final UUID serverUuid = serverUuid();
        this.connectivity = new ConnectivityManager(this, central, client, logger, serverUuid, version());
        final VanillaStatisticsDispatcher vanilla =
                new VanillaStatisticsDispatcher(this, central, client, serverUuid, logger);

        // Publishes this plugin as RCoreAPI, so other plugins can query edition and version
        // through the ServicesManager.
        getServer().getServicesManager().register(RCoreAPI.class, this, this, ServicePriority.Normal);

        // Two threads bound how much database work runs at once. Daemon threads do not keep the
        // JVM alive if shutdown never reaches them.
        this.databaseExecutor = Executors.newFixedThreadPool(2, runnable -> {
            final Thread thread = new Thread(runnable, "RCore database");
            thread.setDaemon(true);
            return thread;
        });
        final PlatformScheduler scheduler = PlatformScheduler.of(this);
        // Builds the Hibernate factory on the calling thread, so enabling waits for the connection
        // and the schema update.
        this.database = openDatabase();
        // Folia has no scoreboard support, so the sidebar stays off there.
        this.displayService = new RCorePlayerDisplayService(
                this,
                scheduler,
                this.databaseExecutor,
                new PlayerDisplayRepository(this.databaseExecutor, this.database, PlayerDisplayProfile.class),
                new BossBarPreferenceRepository(this.databaseExecutor, this.database, BossBarPreference.class),
                !(ServerDetector.detect() instanceof ServerType.Folia)
        );
        this.displayService.start();
        getServer().getServicesManager().register(PlayerDisplayService.class, this.displayService, this, ServicePriority.Normal);

        final DisplayMenus menus = new DisplayMenus(this.displayService, scheduler);
        // The menus' views are registered in a new ViewFrame, and the registered frame is then
        // handed back to the menus.
        menus.install(ViewFrame.create(this).with(menus.views()).register());

        // Tag length comes from combat.tag-seconds, 15 by default, with a floor of one second: for
        // example 0 or -5 becomes 1 second, while 30 stays 30.
        this.combat = new CombatTagTracker(scheduler,
                Duration.ofSeconds(Math.max(1L, getConfig().getLong("combat.tag-seconds", 15L))));
        this.combat.start();
        // Registering it as a listener is what feeds it damage, death and quit events. start alone
        // only runs the expiry checks.
        getServer().getPluginManager().registerEvents(this.combat, this);
        getServer().getServicesManager().register(CombatStateService.class, this.combat, this, ServicePriority.Normal);

        // When proxy messaging is not configured, proxyService stays null and the combat network
        // reporter is never registered.
        if (PluginMessagingProxyService.isConfigured(this)) {
            this.proxyService = new PluginMessagingProxyService(this);
            getServer().getServicesManager().register(ProxyService.class, this.proxyService, this, ServicePriority.Normal);
            getServer().getPluginManager().registerEvents(
                    new RCoreCombatNetworkReporter(this.proxyService, scheduler), this);
        }

        // The handler maps added below are keyed by the same ids given to the routes: the Central
        // handler serves the Central routes, and rcore.hud goes to onHud.
        CommandRoutes.register(this, "rcore", new R18nCommandMessages())
                .route("connect", "rcore.connect", "rcore.connect")
                .route("disconnect", "rcore.disconnect", "rcore.disconnect")
                .route("status", "rcore.status", "rcore.status")
                .route("stats-vanilla <target:player>", "rcore.stats-vanilla", "rcore.stats-vanilla")
                .route("stats-vanilla-all", "rcore.stats-vanilla-all", "rcore.stats-vanilla-all")
                .route("hud [provider:string]", "rcore.hud", "rcore.hud")
                .handlers(new CentralHandler(central, this.connectivity, vanilla).handlerMap())
                .handlers(Map.of("rcore.hud", this::onHud));

        // Without auto-connect, the connection waits for a connect command.
        if (central.autoConnectOnEnable()) {
            this.connectivity.wakeup();
        }
    }

    @Override
    public void onDisable() {
        // centralConfig is set before connectivity in onEnable, so it is never null here. When
        // disconnectOnDisable is false, the Central connection is left alone.
        if (this.connectivity != null && this.centralConfig.disconnectOnDisable()) {
            this.connectivity.shutdown();
        }
        if (this.combat != null) {
            this.combat.close();
        }
        if (this.proxyService != null) {
            this.proxyService.close();
        }
        if (this.displayService != null) {
            this.displayService.close();
        }
        // The database closes only after its executor's pending work has finished or timed out.
        if (this.databaseExecutor != null) {
            // shutdown accepts no new tasks but lets queued ones run; awaitTermination then waits
            // at most five seconds for them.
            this.databaseExecutor.shutdown();
            try {
                this.databaseExecutor.awaitTermination(5L, TimeUnit.SECONDS);
            } catch (final InterruptedException exception) {
                // Restores the interrupt flag that awaitTermination cleared, so later code on this
                // thread can still see it.
                Thread.currentThread().interrupt();
            }
        }
        if (this.database != null) {
            this.database.close();
        }
        // Last step, after every part that might still schedule work has been closed.
        PlatformScheduler.release(this);
    }

    /**
     * {@code /rcore hud [provider]}: opens the HUD settings, or one provider's page.
     */
    private void onHud(final @NotNull CommandContext context) {
        // Console and other non-player senders get the player-only error instead of a menu.
        if (!(context.sender() instanceof final Player player)) {
            new R18nCommandMessages().send(context.sender(), "error.player-only", Map.of());
            return;
        }
        // Passes the optional provider argument through, which opens the overall settings or one
        // provider's page, and gives no return action.
        this.displayService.openSettings(player, (String) context.arguments().get("provider"), null);
    }

    @Override
    public String edition() {
        return EDITION;
    }

    @Override
    public String version() {
        // The version declared in the plugin description, which is also passed to
        // ConnectivityManager during enable.
        return getDescription().getVersion();
    }

    /**
     * Opens the preference database named by {@code database.url}, an H2 file in the data folder
     * unless set; Hibernate creates and updates the schema.
     */
    private @NotNull EntityManagerFactory openDatabase() {
        // A value that is blank or only whitespace counts as unset.
        final String configured = getConfig().getString("database.url", "").trim();
        // For example, a data folder at /srv/plugins/RCore gives
        // jdbc:h2:file:/srv/plugins/RCore/rcore.
        final String url = configured.isEmpty()
                ? "jdbc:h2:file:" + getDataFolder().toPath().resolve("rcore").toAbsolutePath()
                : configured;
        final Configuration configuration = new Configuration()
                .setProperty(AvailableSettings.JAKARTA_JDBC_URL, url)
                .setProperty(AvailableSettings.JAKARTA_JDBC_USER, getConfig().getString("database.username", ""))
                .setProperty(AvailableSettings.JAKARTA_JDBC_PASSWORD, getConfig().getString("database.password", ""))
                .setProperty(AvailableSettings.HBM2DDL_AUTO, "update");
        ENTITIES.forEach(configuration::addAnnotatedClass);
        // Hibernate finds its services through the context class loader, which must see the plugin's classes.
        final Thread thread = Thread.currentThread();
        final ClassLoader previous = thread.getContextClassLoader();
        // Switches to the plugin's class loader only while the factory is built.
        thread.setContextClassLoader(getClass().getClassLoader());
        try {
            return configuration.buildSessionFactory();
        } finally {
            // Restored in finally, so the thread gets its own loader back even when building the
            // factory throws.
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * The installation's id for Central: created once and kept in the data folder.
     */
    private @NotNull UUID serverUuid() {
        final Path file = getDataFolder().toPath().resolve(SERVER_UUID_FILE);
        try {
            // An existing file's trimmed contents are parsed. Text that is not a UUID makes
            // UUID.fromString throw IllegalArgumentException, which is not caught here.
            if (Files.isRegularFile(file)) {
                return UUID.fromString(Files.readString(file).trim());
            }
            final UUID created = UUID.randomUUID();
            // Creates the data folder as well if this is the first start.
            Files.createDirectories(file.getParent());
            Files.writeString(file, created.toString());
            return created;
        } catch (final IOException exception) {
            // Wraps read and write failures so they propagate out of onEnable.
            throw new UncheckedIOException(exception);
        }
    }
}

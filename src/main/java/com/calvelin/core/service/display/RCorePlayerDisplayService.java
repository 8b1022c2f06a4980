package com.calvelin.core.service.display;

import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.core.api.display.DisplayProvider;
import com.calvelin.core.api.display.DisplaySnapshot;
import com.calvelin.core.api.display.PlayerDisplayService;
import com.calvelin.core.database.repository.BossBarPreferenceRepository;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;

import de.selrelin.jextranslate.R18nManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Main-thread coordinator for RCore display providers and HUD preferences. */
public final class RCorePlayerDisplayService implements PlayerDisplayService, Listener, AutoCloseable {

    private static final String DEFAULT_STYLE = "DEFAULT";

    /**
     * legacyOnly marks core-owned registrations that a plugin registration with the same id may
     * replace.
     */
    private record Registration(Plugin owner, DisplayProvider provider, UUID generation, boolean legacyOnly) {}

    private static final String LOADING = "loading";

    private static final String STOPPED = "Display service stopped";

    /**
     * Shared as the load retry delay, preview length, render failure backoff and minimum snapshot
     * lifetime.
     */
    private static final long REQUEST_TIMEOUT_MILLIS = 5_000L;

    private final JavaPlugin plugin;

    private final PlatformScheduler scheduler;

    private final Executor executor;

    private final DisplayPreferenceStore store;

    private final BossBarPreferenceRepository legacy;

    private final boolean sidebarSupported;

    private final LongSupplier clock;

    private final Supplier<R18nManager> translations;

    private final List<BiConsumer<UUID, DisplayPreferences>> preferenceListeners = new CopyOnWriteArrayList<>();

    private final ConcurrentMap<String, Registration> registry = new ConcurrentHashMap<>();

    private final ConcurrentMap<UUID, Session> sessions = new ConcurrentHashMap<>();

    private final ConcurrentMap<UUID, CompletableFuture<DisplayPreferences>> loads = new ConcurrentHashMap<>();

    private volatile SettingsOpener opener = (player, provider, returnTo) -> {
    };

    private volatile boolean closed;

    private TaskHandle task;

    /**
     * Creates a display coordinator owned by the plugin lifecycle.
     *
     * <p>Test and lifecycle code may omit a translation manager; runtime translation lookups remain lazy.
     *
     * @param plugin          owning Bukkit plugin; must not be {@code null}
     * @param scheduler       platform scheduler used for entity-owned work; must not be {@code null}
     * @param executor        executor for legacy-provider lookups; must not be {@code null}
     * @param store           durable preference store; must not be {@code null}
     * @param legacy          Boss Bar preference migration source, or {@code null} when unavailable
     * @param sidebarSupported whether Scoreboard display is supported on this server
     */
    public RCorePlayerDisplayService(
            @NotNull JavaPlugin plugin,
            @NotNull PlatformScheduler scheduler,
            @NotNull Executor executor,
            @NotNull DisplayPreferenceStore store,
            @Nullable BossBarPreferenceRepository legacy,
            boolean sidebarSupported
    ) {
        // System.nanoTime divided by 1 000 000 gives monotonic milliseconds that are unaffected by
        // wall-clock changes.
        this(plugin, scheduler, executor, store, legacy, sidebarSupported, () -> System.nanoTime() / 1_000_000L);
    }

    /**
     * Creates a display coordinator with injectable time for deterministic tests.
     *
     * @param plugin          owning Bukkit plugin; must not be {@code null}
     * @param scheduler       platform scheduler used for entity-owned work; must not be {@code null}
     * @param executor        executor for legacy-provider lookups; must not be {@code null}
     * @param store           durable preference store; must not be {@code null}
     * @param legacy          Boss Bar preference migration source, or {@code null} when unavailable
     * @param sidebarSupported whether Scoreboard display is supported on this server
     * @param clock           millisecond monotonic clock
     */
    public RCorePlayerDisplayService(
            @NotNull JavaPlugin plugin,
            @NotNull PlatformScheduler scheduler,
            @NotNull Executor executor,
            @NotNull DisplayPreferenceStore store,
            @Nullable BossBarPreferenceRepository legacy,
            boolean sidebarSupported,
            @NotNull LongSupplier clock
    ) {
        this(plugin, scheduler, executor, store, legacy, sidebarSupported, clock, null);
    }

    /**
     * Creates a display coordinator with explicit clock and optional translation manager.
     *
     * <p>A {@code null} translation manager is resolved when the runtime translation key is used.
     *
     * @param plugin          owning Bukkit plugin; must not be {@code null}
     * @param scheduler       platform scheduler used for entity-owned work; must not be {@code null}
     * @param executor        executor for legacy-provider lookups; must not be {@code null}
     * @param store           durable preference store; must not be {@code null}
     * @param legacy          Boss Bar preference migration source, or {@code null} when unavailable
     * @param sidebarSupported whether Scoreboard display is supported on this server
     * @param clock           millisecond monotonic clock
     * @param translations    explicit translation manager, or {@code null} to look up the shared instance on use
     */
    public RCorePlayerDisplayService(
            @NotNull JavaPlugin plugin,
            @NotNull PlatformScheduler scheduler,
            @NotNull Executor executor,
            @NotNull DisplayPreferenceStore store,
            @Nullable BossBarPreferenceRepository legacy,
            boolean sidebarSupported,
            @NotNull LongSupplier clock,
            @Nullable R18nManager translations
    ) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.executor = executor;
        this.store = store;
        this.legacy = legacy;
        this.sidebarSupported = sidebarSupported;
        this.clock = clock;
        // Without an explicit manager, the shared instance is looked up on every use rather than
        // once.
        this.translations = () -> translations != null ? translations : R18nManager.getInstance();
    }

    /**
     * Installs the opener used for Display settings.
     *
     * <p>The opener receives the player, a provider filter string, and a return action.
     *
     * @param value opener to store; must not be {@code null}
     *
     * @throws NullPointerException when the opener is {@code null}
     */
    public void settingsOpener(@NotNull SettingsOpener value) {
        this.opener = Objects.requireNonNull(value);
    }

    /**
     * Starts listeners and the repeating presentation tick.
     *
     * <p>Repeated activation is harmless. Expensive provider state is keyed by content token and rendered only on
     * refresh boundaries.
     */
    public void start() {
        // Start does nothing a second time, or after close.
        if (this.task != null || this.closed) {
            return;
        }
        Bukkit.getPluginManager().registerEvents(this, this.plugin);
        // Each player's tick is scheduled on that player's own scheduler. Session maps without
        // concurrency are touched there.
        this.task = this.scheduler.runRepeating(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                this.scheduler.runAtEntity(player, () -> this.tick(player));
            }
        }, 1L, 5L);
    }

    /**
     * Registers a rich provider owned by a plugin.
     *
     * @param owner    owning plugin; must not be {@code null}
     * @param provider provider implementation, optionally with configured defaults; must not be {@code null}
     *
     * @return handle that removes the registration when closed
     *
     * @throws IllegalArgumentException when the descriptor identifier is already registered
     */
    @Override
    public @NotNull AutoCloseable register(
            @NotNull Plugin owner,
            @NotNull DisplayProvider provider
    ) {
        if (this.closed) {
            throw new IllegalStateException(STOPPED);
        }
        DisplayProvider configured = this.withConfiguredDefaults(provider);
        Registration registration = new Registration(owner, configured, UUID.randomUUID(), false);
        String id = configured.descriptor().id();
        // compute makes the check and the insert atomic. A plugin registration may replace a
        // legacyOnly entry but not another plugin registration. The exception leaves the existing
        // mapping in place.
        this.registry.compute(id, (ignored, current) -> {
            if (current != null && !current.legacyOnly()) {
                throw new IllegalArgumentException("Duplicate display: " + id);
            }
            return registration;
        });
        return () -> {
            // remove(id, registration) only removes this exact registration. Closing a stale
            // handle therefore never removes a later replacement. The random generation UUID keeps
            // two registrations of the same provider from comparing equal.
            if (this.registry.remove(id, registration)) {
                for (Session session : this.sessions.values()) {
                    this.onOwner(session, () -> {
                        session.content.remove(id);
                        session.inFlight.remove(id);
                        session.offers.removeIf(offer -> offer.provider().equals(id));
                        this.tick(session.player);
                    });
                }
            }
        };
    }

    /**
     * Registers a core-owned provider that a later plugin registration with the same identifier may replace.
     *
     * @param provider provider implementation, optionally with configured defaults; must not be {@code null}
     *
     * @return handle that removes the registration when closed
     */
    public @NotNull AutoCloseable registerLegacy(@NotNull DisplayProvider provider) {
        if (this.closed) {
            throw new IllegalStateException(STOPPED);
        }
        DisplayProvider configured = this.withConfiguredDefaults(provider);
        Registration registration = new Registration(this.plugin, configured, UUID.randomUUID(), true);
        String id = configured.descriptor().id();
        // A core registration never displaces an existing entry. If the id is taken, the returned
        // handle removes nothing.
        this.registry.putIfAbsent(id, registration);
        return () -> this.registry.remove(id, registration);
    }

    /**
     * Adds a listener for effective preference changes.
     *
     * @param listener listener to notify with player identifier and preferences; must not be {@code null}
     */
    public void preferenceListener(@NotNull BiConsumer<UUID, DisplayPreferences> listener) {
        this.preferenceListeners.add(listener);
    }

    private @NotNull DisplayProvider withConfiguredDefaults(@NotNull DisplayProvider provider) {
        DisplayProvider.Descriptor source = provider.descriptor();
        // Config keys replace ':' with '_' in the id; for example "rdt:nexus" reads
        // display.providers.rdt_nexus.default-enabled. Without that key the provider is returned
        // unwrapped.
        String path = "display.providers." + source.id().replace(':', '_') + ".default-enabled";
        if (!this.plugin.getConfig().contains(path)) {
            return provider;
        }
        boolean usesInterfaceLegacy;
        try {
            // getMethod also finds the interface default. A declaring class of DisplayProvider
            // means the provider does not override legacy. The method is declared by the
            // interface, so the lookup cannot fail.
            usesInterfaceLegacy = provider.getClass().getMethod("legacy", UUID.class).getDeclaringClass()
                    == DisplayProvider.class;
        } catch (NoSuchMethodException impossible) {
            throw new IllegalStateException("Display provider contract is incomplete", impossible);
        }
        // Copies the descriptor unchanged except for defaultEnabled, which comes from config.
        DisplayProvider.Descriptor configured = new DisplayProvider.Descriptor(
                source.id(), source.channel(), source.nameKey(), source.icon(),
                this.plugin.getConfig().getBoolean(path), source.priority(), source.refreshTicks(),
                source.permission(), source.exclusionGroup(), source.options(), source.events()
        );
        return new DisplayProvider() {
            @Override
            public @NotNull Descriptor descriptor() {
                return configured;
            }

            @Override
            public @NotNull Context context(
                    @NotNull Player player,
                    @NotNull DisplayPreferences.Provider preferences
            ) {
                return provider.context(player, preferences);
            }

            @Override
            public @NotNull CompletableFuture<DisplaySnapshot> render(
                    @NotNull Player player,
                    @NotNull DisplayPreferences.Provider preferences,
                    boolean reducedMotion
            ) {
                return provider.render(player, preferences, reducedMotion);
            }

            @Override
            public @NotNull CompletableFuture<Optional<DisplayPreferences.Provider>> legacy(@NotNull UUID player) {
                // A provider without its own legacy lookup is seeded with the configured
                // default-enabled value and its priority. This lets migration mark it instead of
                // leaving it pending.
                return usesInterfaceLegacy
                        ? CompletableFuture.completedFuture(Optional.of(DisplayPreferences.Provider.defaults(
                        configured.defaultEnabled(), configured.priority())))
                        : provider.legacy(player);
            }

            @Override
            public void preferencesChanged(
                    @NotNull Player player,
                    @NotNull DisplayPreferences.Provider preferences
            ) {
                provider.preferencesChanged(player, preferences);
            }
        };
    }

    /**
     * Returns registered providers in stable identifier order.
     *
     * @return provider descriptors
     */
    @Override
    public @NotNull List<DisplayProvider.Descriptor> providers() {
        return this.registry.values().stream()
                .map(registration -> registration.provider().descriptor())
                .sorted(Comparator.comparing(DisplayProvider.Descriptor::id))
                .toList();
    }

    /**
     * Returns cached effective preferences for an online player.
     *
     * @param player target player identifier
     *
     * @return cached preferences, or empty before the first successful load
     */
    @Override
    public @NotNull Optional<DisplayPreferences> cached(@NotNull UUID player) {
        Session session = this.sessions.get(player);
        return Optional.ofNullable(session == null ? null : session.preferences);
    }

    /**
     * Loads a player's current preferences from the store.
     *
     * @param player target player identifier
     *
     * @return future containing effective preferences
     */
    @Override
    public @NotNull CompletableFuture<DisplayPreferences> load(@NotNull UUID player) {
        Optional<DisplayPreferences> cached = this.cached(player);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached.get());
        }
        if (this.closed) {
            return CompletableFuture.failedFuture(new IllegalStateException(STOPPED));
        }
        Session session = this.sessions.get(player);
        // computeIfAbsent shares one store load among concurrent callers for the same player. The
        // entry is removed only if it is still this future.
        CompletableFuture<DisplayPreferences> future = this.loads.computeIfAbsent(player, this.store::load);
        future.whenComplete((value, error) -> {
            this.loads.remove(player, future);
            // The result is applied only to the session that existed when the load started. With
            // no session then, the loaded value is returned but not cached.
            if (session != null) {
                this.onOwner(session, () -> {
                    // A successful load never overwrites preferences that were set meanwhile, for
                    // example by an update. A failure delays the next automatic load by 5 000 ms.
                    if (error == null && session.preferences == null) {
                        session.preferences = value;
                        session.error = "";
                    }
                    if (error != null) {
                        session.error = "load-failed";
                        session.nextLoad = this.clock.getAsLong() + REQUEST_TIMEOUT_MILLIS;
                    }
                });
            }
        });
        return future;
    }

    /**
     * Applies a revision-checked settings update and validates provider options.
     *
     * <p>Options declared by the provider descriptor are validated by their declaration. The core keys accepted
     * otherwise are three Boolean toggles and the color and overlay enum selectors. Channel edits record an edit
     * marker before persistence.
     *
     * @param player target player identifier
     * @param revision revision observed by the caller
     * @param change pure preference transformation
     *
     * @return future containing the saved effective preferences
     */
    @Override
    public @NotNull CompletableFuture<DisplayPreferences> update(
            @NotNull UUID player,
            long revision,
            @NotNull UnaryOperator<DisplayPreferences> change
    ) {
        if (this.closed) {
            return CompletableFuture.failedFuture(new IllegalStateException(STOPPED));
        }
        return this.load(player).thenCompose(current -> {
            // Optimistic concurrency: the change is only applied to the revision the caller saw.
            // Any other revision fails before change runs.
            if (current.revision() != revision) {
                return CompletableFuture.failedFuture(new IllegalStateException("Settings changed; refresh and try again"));
            }
            DisplayPreferences next = change.apply(current);
            // Any channel the change touches gets an edit marker. migrationChannels then leaves
            // that channel alone.
            for (DisplayChannel channel : DisplayChannel.values()) {
                if (!current.channel(channel).equals(next.channel(channel))) {
                    next = next.migrated("edited:" + channel);
                }
            }
            // Only registered providers present in the new preferences are resolved through their
            // descriptor. Those whose stored settings changed are marked migrated, so an explicit
            // edit counts as migration.
            for (DisplayProvider.Descriptor descriptor : this.providers()) {
                if (next.providers().containsKey(descriptor.id())) {
                    next = next.withProvider(descriptor.id(), next.provider(descriptor));
                    if (!Objects.equals(current.providers().get(descriptor.id()), next.providers().get(descriptor.id()))) {
                        next = next.migrated(descriptor.id());
                    }
                }
            }
            // Validation runs before save, so an invalid option fails the future without writing
            // anything.
            this.validate(next, current);
            return this.store.save(player, revision, next);
        }).whenComplete((value, error) -> {
            Session session = this.sessions.get(player);
            if (session == null) {
                return;
            }
            this.onOwner(session, () -> {
                // After a failed save, the cached copy is reloaded. The reloaded copy is kept only
                // if it is at least as new as what is cached.
                if (error != null) {
                    session.error = "save-failed";
                    this.store.load(player).whenComplete((fresh, failure) -> this.onOwner(session, () -> {
                        if (failure == null && (session.preferences == null
                                || fresh.revision() >= session.preferences.revision())) {
                            session.preferences = fresh;
                        }
                    }));
                    return;
                }
                // An older saved revision is ignored. Otherwise, cached content is dropped for
                // providers whose settings or channel reduced-motion changed. All content is
                // dropped when there were no previous preferences or the provider is gone.
                if (session.preferences == null || value.revision() >= session.preferences.revision()) {
                    DisplayPreferences previous = session.preferences;
                    session.content.entrySet().removeIf(entry -> {
                        Registration registration = this.registry.get(entry.getKey());
                        if (previous == null || registration == null) {
                            return true;
                        }
                        DisplayProvider.Descriptor descriptor = registration.provider().descriptor();
                        return !previous.provider(descriptor).equals(value.provider(descriptor))
                                || previous.channel(descriptor.channel()).reducedMotion()
                                != value.channel(descriptor.channel()).reducedMotion();
                    });
                    session.preferences = value;
                    session.error = "";
                    this.notifyProviders(session);
                    this.tick(session.player);
                }
            });
        });
    }

    private void validate(@NotNull DisplayPreferences preferences, @NotNull DisplayPreferences previous) {
        for (Map.Entry<String, DisplayPreferences.Provider> entry : preferences.providers().entrySet()) {
            Registration registration = this.registry.get(entry.getKey());
            if (registration == null) {
                continue;
            }
            DisplayProvider.Descriptor descriptor = registration.provider().descriptor();
            for (Map.Entry<String, String> option : entry.getValue().options().entrySet()) {
                DisplayPreferences.Provider old = previous.providers().get(entry.getKey());
                // Options whose value is unchanged from the previous preferences are not
                // revalidated. A stored value that no longer validates does not block unrelated
                // edits.
                if (old != null && Objects.equals(old.options().get(option.getKey()), option.getValue())) {
                    continue;
                }
                Optional<DisplayProvider.Option> declared = descriptor.options().stream()
                        .filter(o -> o.key().equals(option.getKey())).findFirst();
                // Declared options use their own validator. Undeclared keys must be one of the
                // built-in ones, or the update fails.
                if (declared.isPresent()) {
                    declared.get().validate(option.getValue());
                } else switch (option.getKey()) {
                    case "compact", "show-together", "coordinates" -> {
                        if (!Set.of("true", "false").contains(option.getValue())) {
                            throw new IllegalArgumentException("Invalid Boolean option");
                        }
                    }
                    // "DEFAULT" keeps the snapshot's own style; any other value must name a
                    // BossBar constant exactly, since valueOf throws otherwise.
                    case "color" -> {
                        if (!option.getValue().equals(DEFAULT_STYLE)) {
                            BossBar.Color.valueOf(option.getValue());
                        }
                    }
                    case "overlay" -> {
                        if (!option.getValue().equals(DEFAULT_STYLE)) {
                            BossBar.Overlay.valueOf(option.getValue());
                        }
                    }
                    default -> throw new IllegalArgumentException("Unknown display option");
                }
            }
        }
        // Every registered id used as fixed, pinned or fallback must belong to the channel it is
        // listed under. Ids with no registration are not checked.
        for (Map.Entry<DisplayChannel, DisplayPreferences.Channel> entry : preferences.channels().entrySet()) {
            DisplayPreferences.Channel channel = entry.getValue();
            List<String> ids = new ArrayList<>(channel.fixed());
            ids.add(channel.pinned());
            ids.add(channel.fallbackProvider());
            for (String id : ids) {
                Registration registration = this.registry.get(id);
                if (registration != null && registration.provider().descriptor().channel() != entry.getKey()) {
                    throw new IllegalArgumentException("Display belongs to a different channel");
                }
            }
        }
    }

    private void notifyProviders(@NotNull Session session) {
        // Listener and provider failures are logged, not thrown. One failing receiver does not
        // stop the others or the save that triggered them.
        for (BiConsumer<UUID, DisplayPreferences> listener : this.preferenceListeners) {
            try {
                listener.accept(session.player.getUniqueId(), session.preferences);
            } catch (RuntimeException failure) {
                this.plugin.getLogger().warning("Legacy display notification failed: " + failure.getMessage());
            }
        }
        for (Registration registration : this.registry.values()) {
            try {
                registration.provider().preferencesChanged(
                        session.player, session.preferences.provider(registration.provider().descriptor()));
            } catch (RuntimeException failure) {
                this.warn(registration, failure);
            }
        }
    }

    /**
     * Opens provider or channel settings when the player has permission.
     *
     * @param player target player
     * @param provider provider filter, or {@code null} or an empty text to open the global selector
     * @param returnTo action after a handled settings flow
     */
    @Override
    public void openSettings(@NotNull Player player, @Nullable String provider, @Nullable Runnable returnTo) {
        // A null provider opens the global selector as an empty filter.
        if (this.closed || !player.hasPermission("rcore.hud")) {
            return;
        }
        this.session(player);
        this.opener.open(player, Objects.requireNonNullElse(provider, ""), returnTo);
    }

    /**
     * Invalidates cached provider content and schedules a refresh.
     *
     * @param player target player
     * @param provider provider identifier
     */
    @Override
    public void invalidate(@NotNull UUID player, @NotNull String provider) {
        Session session = this.sessions.get(player);
        if (session != null) {
            this.onOwner(session, () -> {
                session.content.remove(provider);
                this.tick(session.player);
            });
        }
    }

    /**
     * Offers an event notification when the provider event is enabled and outside cooldown.
     *
     * @param player target player
     * @param provider provider identifier
     * @param event event identifier
     * @param subject subject token used for cooldown deduplication
     * @param content event snapshot
     */
    @Override
    public void event(
            @NotNull UUID player,
            @NotNull String provider,
            @NotNull String event,
            @NotNull String subject,
            @NotNull DisplaySnapshot content
    ) {
        Session session = this.sessions.get(player);
        if (session == null) {
            return;
        }
        this.onOwner(session, () -> {
            Registration registered = this.registry.get(provider);
            // Events that arrive before preferences load, or for unregistered providers, are
            // dropped rather than queued.
            if (registered == null || session.preferences == null) {
                return;
            }
            Optional<DisplayProvider.EventType> type = registered.provider().descriptor().events().stream()
                    .filter(value -> value.key().equals(event)).findFirst();
            DisplayPreferences.Event settings = session.preferences.event(provider, event);
            // Events not declared by the provider, or disabled by the player, are ignored.
            if (type.isEmpty() || !settings.enabled()) {
                return;
            }
            long now = this.clock.getAsLong();
            String key = provider + "/" + event + "/" + subject;
            // Expired cooldowns are pruned before the limits are checked.
            session.cooldowns.entrySet().removeIf(value -> value.getValue() <= now);
            // An offer is dropped if the same provider/event/subject is still cooling down, or if
            // there are already 16 pending offers or 64 live cooldown keys.
            if (session.cooldowns.containsKey(key) || session.offers.size() >= 16 || session.cooldowns.size() >= 64) {
                return;
            }
            // The cooldown and expiry are in milliseconds; for example cooldownSeconds 30 blocks
            // the key for 30 000 ms.
            session.cooldowns.put(key, now + settings.cooldownSeconds() * 1_000L);
            // Importance can be overridden per event under display.events.<provider with
            // '_'>.<event>.important. It defaults to the event type's flag.
            boolean important = this.plugin.getConfig().getBoolean(
                    "display.events." + provider.replace(':', '_') + "." + event + ".important", type.get().important());
            session.offers.add(new DisplaySelector.Offer(
                    provider, event, subject, important, registered.provider().descriptor().priority(),
                    now, now + settings.durationSeconds() * 1_000L, content));
            this.tick(session.player);
        });
    }

    /**
     * Temporarily pins a provider for preview on one player.
     *
     * @param player target player
     * @param provider provider identifier
     */
    @Override
    public void preview(@NotNull Player player, @NotNull String provider) {
        // Unlike most other methods, this updates the session and calls tick directly rather than
        // through onOwner.
        if (!this.registry.containsKey(provider) || !player.hasPermission("rcore.hud")) {
            return;
        }
        Session session = this.session(player);
        session.preview = provider;
        // The preview pin lasts REQUEST_TIMEOUT_MILLIS (5 000 ms); tick clears it once now reaches
        // previewUntil.
        session.previewUntil = this.clock.getAsLong() + REQUEST_TIMEOUT_MILLIS;
        // The inventory is closed so the previewed display is not hidden behind the open settings
        // menu.
        player.closeInventory();
        this.tick(player);
    }

    /**
     * Sets the paused state in memory.
     *
     * @param player target player
     * @param paused whether automatic rotation is paused
     */
    @Override
    public void pause(@NotNull UUID player, boolean paused) {
        Session session = this.sessions.get(player);
        if (session != null) {
            this.onOwner(session, () -> session.paused = paused);
        }
    }

    /**
     * Suppresses rendering temporarily without changing saved channel modes.
     *
     * @param player target player
     * @param hidden whether display is suppressed
     */
    @Override
    public void hide(@NotNull UUID player, boolean hidden) {
        Session session = this.sessions.get(player);
        if (session != null) {
            this.onOwner(session, () -> {
                session.hidden = hidden;
                this.tick(session.player);
            });
        }
    }

    /**
     * Returns whether automatic rotation is paused.
     *
     * @param player target player
     *
     * @return {@code true} when paused
     */
    @Override
    public boolean paused(@NotNull UUID player) {
        Session session = this.sessions.get(player);
        return session != null && session.paused;
    }

    /**
     * Returns whether temporary hide mode is active.
     *
     * @param player target player
     *
     * @return {@code true} when hidden
     */
    @Override
    public boolean hidden(@NotNull UUID player) {
        Session session = this.sessions.get(player);
        return session != null && session.hidden;
    }

    /**
     * Returns the latest channel status snapshot.
     *
     * @param player target player
     *
     * @return copied status map
     */
    @Override
    public @NotNull Map<DisplayChannel, String> status(@NotNull UUID player) {
        Session session = this.sessions.get(player);
        // Returns an immutable copy, or an empty map when the player has no session.
        return session == null ? Map.of() : Map.copyOf(session.status);
    }

    /**
     * Returns the latest availability reason for one provider.
     *
     * @param player target player
     * @param provider provider identifier
     *
     * @return status reason or the loading marker
     */
    public @NotNull String providerStatus(@NotNull UUID player, @NotNull String provider) {
        Session session = this.sessions.get(player);
        return session == null ? LOADING : session.reasons.getOrDefault(provider, LOADING);
    }

    /**
     * Returns the most recent settings load or save error marker.
     *
     * @param player target player
     *
     * @return empty string when no error is active
     */
    public @NotNull String error(@NotNull UUID player) {
        Session session = this.sessions.get(player);
        return session == null ? "" : session.error;
    }

    /**
     * Suspends presentation while the player edits settings.
     *
     * @param player target player
     * @param editing whether editing is active
     */
    public void editing(@NotNull Player player, boolean editing) {
        if (!this.closed) {
            this.session(player).editing = editing;
        }
    }

    /**
     * Clears transient render state and schedules re-evaluation.
     *
     * <p>Retry clears visual recovery failures and cached provider content but does not erase stored preferences.
     *
     * @param player target player
     */
    @Override
    public void retry(@NotNull Player player) {
        if (this.closed) {
            return;
        }
        Session s = this.session(player);
        s.renderer.retry();
        // Clearing nextLoad makes the next tick reload at once if preferences are still missing.
        s.nextLoad = 0L;
        s.content.clear();
        this.tick(player);
    }

    /**
     * Applies a compact settings command action.
     *
     * <p>On, show, true and enable pin the provider; off, hide, false and disable turn it off. Select pins the
     * provider unless it is already enabled and pinned, and any other action toggles it. Permission failures are
     * silently ignored and completion messages are translated.
     *
     * @param player target player
     * @param provider provider identifier
     * @param action command action name
     */
    @Override
    public void command(@NotNull Player player, @NotNull String provider, @NotNull String action) {
        Registration registration = this.registry.get(provider);
        if (registration == null) {
            return;
        }
        DisplayProvider.Descriptor descriptor = registration.provider().descriptor();
        // A blank permission means no permission is required.
        if (!descriptor.permission().isBlank() && !player.hasPermission(descriptor.permission())) {
            return;
        }
        Session session = this.session(player);
        this.load(player.getUniqueId()).thenCompose(preferences -> {
            boolean target = switch (action) {
                case "on", "show", "true", "enable" -> true;
                case "off", "hide", "false", "disable" -> false;
                // Select turns the provider on unless it is already enabled and is the channel's
                // pinned provider in PINNED mode. Unknown actions toggle the enabled state.
                case "select" -> !preferences.provider(descriptor).enabled()
                        || preferences.channel(descriptor.channel()).mode() != DisplayPreferences.Mode.PINNED
                        || !preferences.channel(descriptor.channel()).pinned().equals(provider);
                default -> !preferences.provider(descriptor).enabled();
            };
            return target ? this.pin(player.getUniqueId(), provider)
                    : this.enable(player.getUniqueId(), provider, false);
        }).whenComplete((value, failure) -> this.onOwner(session,
                () -> this.translationManager().msg(failure == null ? "hud.saved" : "hud.save_failed").send(player)
        ));
    }

    private @NotNull R18nManager translationManager() {
        return Objects.requireNonNull(this.translations.get(), "Translations unavailable");
    }

    /**
     * Creates a session when a player joins.
     *
     * @param event join event
     */
    @EventHandler
    public void joined(@NotNull PlayerJoinEvent event) {
        if (!this.closed) {
            this.session(event.getPlayer());
        }
    }

    /**
     * Removes session resources when a player quits.
     *
     * @param event quit event
     */
    @EventHandler
    public void quit(@NotNull PlayerQuitEvent event) {
        // The session is removed before it is closed so late onOwner callbacks no longer match it.
        // The pending load entry is dropped, but the future itself keeps running.
        Session session = this.sessions.remove(event.getPlayer().getUniqueId());
        if (session != null) {
            session.closed = true;
            session.renderer.close(event.getPlayer());
        }
        this.loads.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Drops world-scoped provider content and reevaluates eligibility after world change.
     *
     * @param event world-change event
     */
    @EventHandler
    public void world(@NotNull PlayerChangedWorldEvent event) {
        Session session = this.sessions.get(event.getPlayer().getUniqueId());
        if (session != null) {
            // Cached content and pending offers are dropped on every world change.
            session.content.clear();
            session.offers.clear();
            this.tick(event.getPlayer());
        }
    }

    /**
     * Removes disabled plugin providers from the registry and every active session.
     *
     * @param event plugin-disable event
     */
    @EventHandler
    public void disabled(@NotNull PluginDisableEvent event) {
        // Ids are collected before removal and matched by owner identity. Core registrations are
        // owned by this plugin and go with it.
        List<String> removed = this.registry.entrySet().stream()
                .filter(entry -> entry.getValue().owner() == event.getPlugin())
                .map(Map.Entry::getKey).toList();
        removed.forEach(this.registry::remove);
        for (Session session : this.sessions.values()) {
            this.onOwner(session, () -> {
                removed.forEach(session.content::remove);
                removed.forEach(session.inFlight::remove);
                session.offers.removeIf(offer -> removed.contains(offer.provider()));
                this.tick(session.player);
            });
        }
    }

    private @NotNull Session session(@NotNull Player player) {
        return this.sessions.computeIfAbsent(player.getUniqueId(),
                ignored -> new Session(player, this.sidebarSupported));
    }

    /** Reconciles one online player's rendering. */
    public void tick(@NotNull Player player) {
        if (this.closed || !player.isOnline()) {
            return;
        }
        Session s = this.session(player);
        long now = this.clock.getAsLong();
        // Until preferences load, nothing renders and a load is attempted at most once every 5 000
        // ms.
        if (s.preferences == null) {
            if (now >= s.nextLoad) {
                s.nextLoad = now + REQUEST_TIMEOUT_MILLIS;
                this.load(player.getUniqueId());
            }
            s.status.put(DisplayChannel.SCOREBOARD, LOADING);
            s.status.put(DisplayChannel.BOSSBAR, LOADING);
            return;
        }
        // Migration runs before the hidden check, so hidden players are still migrated.
        this.migrate(s, now);
        if (s.hidden) {
            s.renderer.close(player);
            s.status.replaceAll((ignored, current) -> "hidden");
            return;
        }
        if (now >= s.previewUntil) {
            s.preview = "";
        }
        // Expired offers and offers from unregistered providers are dropped every tick.
        s.offers.removeIf(offer -> offer.expiresAt() <= now || !this.registry.containsKey(offer.provider()));
        Map<DisplayChannel, List<DisplaySelector.Candidate>> candidates = new EnumMap<>(DisplayChannel.class);
        for (DisplayChannel channel : DisplayChannel.values()) {
            candidates.put(channel, new ArrayList<>());
        }
        for (Registration registration : this.registry.values()) {
            DisplayProvider.Descriptor descriptor = registration.provider().descriptor();
            DisplayPreferences.Provider settings = withDefaults(descriptor, s.preferences.provider(descriptor));
            boolean channelAllowed = s.preferences.channel(descriptor.channel()).mode() != DisplayPreferences.Mode.OFF
                    && !s.preferences.hidden(player.getWorld().getUID(), descriptor.channel())
                    && (descriptor.channel() != DisplayChannel.SCOREBOARD || this.sidebarSupported);
            // A provider is only shown once its id is in the player's migration set. Until migrate
            // has recorded it, the provider counts as disabled even if its settings say enabled.
            // The per-provider config switch key replaces ':' with '_' and defaults to true.
            boolean enabled = channelAllowed && settings.enabled()
                    && s.preferences.migrations().contains(descriptor.id())
                    && this.plugin.getConfig().getBoolean(
                            "display.providers." + descriptor.id().replace(':', '_') + ".enabled", true)
                    && (descriptor.permission().isBlank() || player.hasPermission(descriptor.permission()));
            // Enabled providers default to reason "unavailable" and disabled ones to "disabled". A
            // context call that throws becomes "provider-failed".
            DisplayProvider.Context context = DisplayProvider.Context.unavailable(enabled ? "unavailable" : "disabled");
            if (enabled) {
                try {
                    context = registration.provider().context(player, settings);
                } catch (RuntimeException failure) {
                    context = DisplayProvider.Context.unavailable("provider-failed");
                }
            }
            Cache cache = s.content.computeIfAbsent(descriptor.id(), ignored -> new Cache());
            // A token change or an unavailable context discards the cached snapshot. It also bumps
            // serial, so any render still running for the old token is ignored when it completes.
            // readyAt debounces the next render by display.target-debounce-ms, default 250,
            // clamped to 0..1 000; a configured 5 000 becomes 1 000. While the context stays
            // unavailable, this branch runs on every tick and keeps pushing readyAt forward.
            if (!Objects.equals(cache.token, context.token()) || !context.available()) {
                cache.snapshot = null;
                cache.token = context.token();
                cache.serial++;
                cache.readyAt = now + Math.clamp(
                        this.plugin.getConfig().getLong("display.target-debounce-ms", 250L), 0, 1_000);
            }
            s.reasons.put(descriptor.id(), context.available() ? "available" : context.reason());
            s.contexts.put(descriptor.id(), context);
            // With show-together set, an empty exclusion group is passed, so the provider is not
            // excluded by others in its group.
            String group = Boolean.parseBoolean(settings.options().getOrDefault("show-together", "false"))
                    ? "" : descriptor.exclusionGroup();
            candidates.get(descriptor.channel()).add(new DisplaySelector.Candidate(
                    descriptor.id(), descriptor.priority(), group,
                    context.available() && enabled, context.baseEligible(), settings));
        }
        for (DisplayChannel channel : DisplayChannel.values()) {
            DisplayPreferences.Channel channelSettings = s.preferences.channel(channel);
            // The bar cap comes from display.max-bossbars, default 3, clamped to 1..3. It is then
            // limited further by the player's own maxBars. It applies to every channel, the
            // Scoreboard included.
            int cap = Math.clamp(this.plugin.getConfig().getInt("display.max-bossbars", 3), 1, 3);
            channelSettings = channelSettings.cap(Math.min(cap, channelSettings.maxBars()));
            boolean hidden = s.preferences.hidden(player.getWorld().getUID(), channel);
            if (hidden || (channel == DisplayChannel.SCOREBOARD && !this.sidebarSupported)) {
                channelSettings = channelSettings.mode(DisplayPreferences.Mode.OFF);
            }
            // A preview pins only in the channel that actually has that candidate. It still stays
            // off where the saved mode is OFF, the world is hidden, or the sidebar is unsupported.
            if (!s.preview.isEmpty()
                    && candidates.get(channel).stream().anyMatch(candidate -> candidate.id().equals(s.preview))) {
                channelSettings = channelSettings.pin(s.preview);
                if (s.preferences.channel(channel).mode() == DisplayPreferences.Mode.OFF
                        || hidden || (channel == DisplayChannel.SCOREBOARD && !this.sidebarSupported)) {
                    channelSettings = channelSettings.mode(DisplayPreferences.Mode.OFF);
                }
            }
            // Only offers for this channel whose event is still enabled reach the selector.
            List<DisplaySelector.Offer> offers = s.offers.stream().filter(offer -> {
                Registration offered = this.registry.get(offer.provider());
                return offered != null && offered.provider().descriptor().channel() == channel;
            }).filter(offer -> s.preferences.event(offer.provider(), offer.event()).enabled()).toList();
            // Rotation is frozen while paused or editing.
            DisplaySelector.Selection selected = s.selector.select(
                    channel, channelSettings, candidates.get(channel), offers, now, s.paused || s.editing);
            List<DisplayRenderer.Content> content = new ArrayList<>();
            for (DisplaySelector.Slot slot : selected.slots()) {
                Registration registration = this.registry.get(slot.provider());
                if (registration == null) {
                    continue;
                }
                DisplayProvider.Descriptor descriptor = registration.provider().descriptor();
                DisplayPreferences.Provider settings = withDefaults(
                        descriptor, s.preferences.provider(descriptor));
                DisplaySnapshot snapshot = slot.override();
                if (snapshot == null) {
                    this.request(s, registration, settings, channelSettings.reducedMotion(), now);
                    Cache cache = s.content.get(slot.provider());
                    if (cache != null && cache.snapshot != null && now < cache.freshUntil) {
                        snapshot = cache.snapshot;
                    }
                }
                if (snapshot != null) {
                    content.add(new DisplayRenderer.Content(
                            slot.provider(), slot.override() == null ? style(snapshot, settings) : snapshot));
                }
            }
            if (channel == DisplayChannel.SCOREBOARD) {
                // The Scoreboard shows only the first slot. Status is "reason:provider" when
                // visible. When there is no content it is the selection reason, or "unsupported".
                // Otherwise it is the renderer's own state.
                String state = s.renderer.sidebar(player, content.isEmpty() ? null : content.getFirst().snapshot());
                s.status.put(channel, state.equals("visible")
                        ? selected.reason() + ":" + content.getFirst().provider()
                        : content.isEmpty() ? (this.sidebarSupported ? selected.reason() : "unsupported") : state);
            } else {
                s.renderer.bossbars(player, content);
                // Boss Bar status lists every shown provider, for example "stack:a:x, a:y".
                s.status.put(channel, content.isEmpty() ? selected.reason() : selected.reason() + ":"
                        + String.join(", ", content.stream().map(DisplayRenderer.Content::provider).toList()));
            }
        }
    }

    private void request(
            @NotNull Session s,
            @NotNull Registration registration,
            @NotNull DisplayPreferences.Provider settings,
            boolean reduced,
            long now
    ) {
        String id = registration.provider().descriptor().id();
        Cache cache = s.content.get(id);
        // Rendering waits until both the debounce (readyAt) and the refresh pacing (nextRefresh)
        // have passed.
        if (cache == null || now < cache.readyAt || now < cache.nextRefresh) {
            return;
        }
        // At most one render per provider is pending. No second one starts while the first is
        // pending. Once it has run over 5 000 ms, the old snapshot is dropped and the reason
        // becomes provider-timeout, but running stays set until that future completes.
        if (cache.running || s.inFlight.containsKey(id)) {
            if (now - cache.started > REQUEST_TIMEOUT_MILLIS) {
                cache.snapshot = null;
                s.reasons.put(id, "provider-timeout");
            }
            return;
        }
        cache.running = true;
        cache.started = now;
        s.inFlight.put(id, cache);
        long serial = cache.serial;
        String token = cache.token;
        long revision = s.preferences.revision();
        CompletableFuture<DisplaySnapshot> future;
        try {
            future = registration.provider().render(s.player, settings, reduced);
        } catch (RuntimeException failure) {
            future = CompletableFuture.failedFuture(failure);
        }
        // A provider that returns null instead of a future is treated as a failed render.
        if (future == null) {
            future = CompletableFuture.failedFuture(new IllegalStateException("Provider returned no future"));
        }
        future.whenComplete((value, failure) -> this.onOwner(s, () -> {
            cache.running = false;
            s.inFlight.remove(id, cache);
            // A success waits refreshTicks at 50 ms per tick before the next render, so 20 ticks
            // gives 1 000 ms. A failure or null result waits REQUEST_TIMEOUT_MILLIS (5 000 ms)
            // instead.
            cache.nextRefresh = this.clock.getAsLong() + (failure == null && value != null
                    ? registration.provider().descriptor().refreshTicks() * 50L : REQUEST_TIMEOUT_MILLIS);
            // Drops a completed render if anything it was based on has changed since it started.
            // That covers a replaced registration, a cache entry that was removed and recreated, a
            // bumped serial, a different content token, or a new preferences revision. nextRefresh
            // is set above this check, so discarded results still pace the next request.
            if (this.registry.get(id) != registration || s.content.get(id) != cache
                    || cache.serial != serial || !Objects.equals(cache.token, token)
                    || s.preferences.revision() != revision) {
                return;
            }
            DisplayProvider.Context current;
            try {
                // The context is asked again after rendering. A result is only stored if the
                // provider is still available with the same token it had when the render began.
                current = registration.provider().context(
                        s.player, withDefaults(registration.provider().descriptor(),
                                s.preferences.provider(registration.provider().descriptor())));
            } catch (RuntimeException contextFailure) {
                cache.snapshot = null;
                s.reasons.put(id, "provider-failed");
                return;
            }
            if (!current.available() || !current.token().equals(token)) {
                return;
            }
            if (failure == null && value != null) {
                cache.snapshot = Objects.requireNonNull(value);
                // A snapshot stays usable for twice the refresh interval, but never less than 5 s.
                // With 20 refresh ticks that is max(5 000, 2 000) = 5 000 ms; with 100 ticks it is
                // 10 000 ms. After freshUntil, tick stops showing it even if no newer render has
                // arrived.
                cache.freshUntil = this.clock.getAsLong() + Math.max(REQUEST_TIMEOUT_MILLIS,
                        registration.provider().descriptor().refreshTicks() * 100L);
            } else {
                cache.snapshot = null;
                s.reasons.put(id, "provider-failed");
                if (failure != null) {
                    this.warn(registration, failure);
                }
            }
        }));
    }

    private void migrate(@NotNull Session s, long now) {
        // Only one migration runs per session at a time. nextMigration spaces attempts at least 2
        // 000 ms apart, including after a failure, because it is set before any work starts.
        if (s.migrating || now < s.nextMigration) {
            return;
        }
        List<Registration> pending = this.registry.values().stream()
                .filter(registration -> !s.preferences.migrations().contains(registration.provider().descriptor().id()))
                .toList();
        if (pending.isEmpty()) {
            return;
        }
        s.migrating = true;
        s.nextMigration = now + 2_000L;
        CompletableFuture<Map<String, DisplayPreferences.Provider>> old = this.legacy == null
                ? CompletableFuture.completedFuture(Map.of())
                : this.legacy.findAllByPlayerAsync(s.player.getUniqueId()).thenApply(rows -> {
                    Map<String, DisplayPreferences.Provider> values = new HashMap<>();
                    rows.forEach(row -> {
                        Map<String, String> options = new HashMap<>();
                        row.getOptions().forEach(option -> options.put(option.getOptionKey(), option.getOptionValue()));
                        // Legacy keys are trimmed, lower-cased with Locale.ROOT, and '.' becomes
                        // ':'; for example " RDT.Town " becomes "rdt:town".
                        String id = row.getProviderKey().trim().toLowerCase(Locale.ROOT).replace('.', ':');
                        if (id.equals("rdt:town")) {
                            // The legacy Town display seeds both the Territory and Nexus displays.
                            values.put("rdt:territory", new DisplayPreferences.Provider(
                                    row.isEnabled(), true, 0, options));
                            values.put("rdt:nexus", new DisplayPreferences.Provider(
                                    row.isEnabled(), true, 0, options));
                        } else {
                            values.put(id, new DisplayPreferences.Provider(row.isEnabled(), true, 0, options));
                        }
                    });
                    return values;
                });
        old.thenCompose(previous -> {
            List<CompletableFuture<Map.Entry<String, Optional<DisplayPreferences.Provider>>>> futures = pending.stream()
                    .map(registration -> {
                        String id = registration.provider().descriptor().id();
                        if (previous.containsKey(id)) {
                            // Stored legacy rows take precedence over the provider's own lookup.
                            return CompletableFuture.completedFuture(Map.entry(id, Optional.of(previous.get(id))));
                        }
                        // The provider's legacy lookup runs on the executor. thenCompose(identity)
                        // flattens the nested future it returns. handle turns any failure into an
                        // empty Optional, so one failing provider does not fail the whole batch.
                        return CompletableFuture.supplyAsync(
                                        () -> registration.provider().legacy(s.player.getUniqueId()), this.executor)
                                .thenCompose(Function.identity())
                                .handle((value, error) -> {
                                    if (error != null) {
                                        this.warn(registration, error);
                                    }
                                    return Map.entry(id, error == null ? value : Optional.<DisplayPreferences.Provider>empty());
                                });
                    }).toList();
            return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                    .thenApply(ignored -> futures.stream().map(CompletableFuture::join).toList());
        }).whenComplete((seeds, failure) -> this.onOwner(s, () -> {
            if (failure != null) {
                s.migrating = false;
                s.error = "migration-failed";
                return;
            }
            DisplayPreferences updated = s.preferences;
            for (Map.Entry<String, Optional<DisplayPreferences.Provider>> seed : seeds) {
                // Empty seeds and seeds for providers that are no longer registered are not marked
                // migrated. Those providers stay pending and are retried on a later migration
                // pass.
                if (seed.getValue().isEmpty() || !this.registry.containsKey(seed.getKey())) {
                    continue;
                }
                // Settings the player already has for a provider are never overwritten; the
                // provider is only marked migrated. New seeds are forced onto the provider's own
                // channel.
                if (!updated.providers().containsKey(seed.getKey())) {
                    updated = updated.withProvider(seed.getKey(), seed.getValue().get()
                            .channel(this.registry.get(seed.getKey()).provider().descriptor().channel()));
                }
                updated = updated.migrated(seed.getKey());
            }
            // If migration changed nothing, nothing is saved and the flag is cleared.
            if (updated.equals(s.preferences)) {
                s.migrating = false;
                return;
            }
            // Channel layouts are rewritten only when something was migrated.
            updated = this.migrationChannels(updated);
            // The save is checked against the revision cached at this moment.
            long revision = s.preferences.revision();
            this.store.save(s.player.getUniqueId(), revision, updated).whenComplete((saved, error) ->
                    this.onOwner(s, () -> {
                        s.migrating = false;
                        // A saved result is only accepted when it is not older than the cached
                        // preferences. This keeps a concurrent update from being rolled back.
                        if (error == null && saved.revision() >= s.preferences.revision()) {
                            s.preferences = saved;
                            s.error = "";
                            this.notifyProviders(s);
                        } else if (error != null) {
                            // Reload the stored preferences after a failed save.
                            s.error = "migration-failed";
                            this.store.load(s.player.getUniqueId()).whenComplete((fresh, reloadFailure) ->
                                    this.onOwner(s, () -> {
                                        // After a failed save, a reloaded copy replaces the cached
                                        // one only if its revision is strictly newer.
                                        if (reloadFailure == null && fresh.revision() > s.preferences.revision()) {
                                            s.preferences = fresh;
                                        }
                                    }));
                        }
                    }));
        }));
    }

    private @NotNull DisplayPreferences migrationChannels(@NotNull DisplayPreferences value) {
        DisplayPreferences result = value;
        for (DisplayChannel channel : DisplayChannel.values()) {
            // Channels the player has edited carry an "edited:<CHANNEL>" marker and are left as
            // the player set them.
            if (value.migrations().contains("edited:" + channel)) {
                continue;
            }
            List<DisplayProvider.Descriptor> enabled = this.providers().stream()
                    .filter(d -> d.channel() == channel)
                    .filter(d -> value.providers().containsKey(d.id()) && value.provider(d).enabled())
                    .sorted(Comparator.comparingInt(DisplayProvider.Descriptor::priority).reversed())
                    .toList();
            if (channel == DisplayChannel.SCOREBOARD) {
                // A single enabled Scoreboard provider is pinned.
                DisplayPreferences.Channel migrated = enabled.size() == 1
                        ? DisplayPreferences.Channel.defaults().pin(enabled.getFirst().id())
                        : DisplayPreferences.Channel.defaults();
                result = result.withChannel(channel, ignored -> migrated);
            } else {
                // Boss Bars stack, up to three at once.
                DisplayPreferences.Channel migrated = DisplayPreferences.Channel.defaults()
                        .mode(DisplayPreferences.Mode.STACK).cap(3);
                result = result.withChannel(channel, ignored -> migrated);
            }
        }
        return result;
    }

    /**
     * Missing declared options get their default, and invalid ones are replaced by it. Undeclared
     * options pass through untouched.
     */
    private static @NotNull DisplayPreferences.Provider withDefaults(
            @NotNull DisplayProvider.Descriptor descriptor,
            @NotNull DisplayPreferences.Provider settings
    ) {
        DisplayPreferences.Provider resolved = settings;
        for (DisplayProvider.Option option : descriptor.options()) {
            String value = settings.options().get(option.key());
            try {
                if (value == null) {
                    value = option.defaultValue();
                }
                option.validate(value);
            } catch (RuntimeException failure) {
                value = option.defaultValue();
            }
            resolved = resolved.option(option.key(), value);
        }
        return resolved;
    }

    private static @NotNull DisplaySnapshot style(
            @NotNull DisplaySnapshot snapshot,
            @NotNull DisplayPreferences.Provider settings
    ) {
        BossBar.Color color = snapshot.color();
        BossBar.Overlay overlay = snapshot.overlay();
        // An invalid color name is caught before the overlay is read, so the overlay also stays
        // the snapshot's. An invalid overlay keeps a color already applied.
        try {
            String selected = settings.options().getOrDefault("color", DEFAULT_STYLE);
            if (!selected.equals(DEFAULT_STYLE)) {
                color = BossBar.Color.valueOf(selected);
            }
            selected = settings.options().getOrDefault("overlay", DEFAULT_STYLE);
            if (!selected.equals(DEFAULT_STYLE)) {
                overlay = BossBar.Overlay.valueOf(selected);
            }
        } catch (IllegalArgumentException ignored) {
            // Unknown style names are ignored.
        }
        return new DisplaySnapshot(snapshot.title(), snapshot.lines(), snapshot.progress(), color, overlay);
    }

    /**
     * Runs session work on the player's own scheduler. The checks happen once before scheduling
     * and again inside the task, because the service or session can close between the two. The
     * identity check against the sessions map drops late callbacks for a session from an earlier
     * login: after a rejoin, the map holds a new Session and the old one no longer matches.
     */
    private void onOwner(@NotNull Session session, @NotNull Runnable action) {
        if (this.closed || session.closed || this.sessions.get(session.player.getUniqueId()) != session) {
            return;
        }
        this.scheduler.runAtEntity(session.player, () -> {
            if (!this.closed && !session.closed && this.sessions.get(session.player.getUniqueId()) == session
                    && session.player.isOnline()) {
                action.run();
            }
        });
    }

    private void warn(@NotNull Registration registration, @NotNull Throwable failure) {
        this.plugin.getLogger().warning("Display " + registration.provider().descriptor().id()
                + " failed: " + failure.getMessage());
    }

    /**
     * Unregisters events, stops the tick, and removes owned client resources.
     *
     * <p>When the sidebar is supported, cleanup runs directly; otherwise it is scheduled on each player's owner.
     */
    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        // closed is set first so onOwner checks and already scheduled tasks stop acting.
        this.closed = true;
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        HandlerList.unregisterAll(this);
        for (Session session : this.sessions.values()) {
            session.closed = true;
            try {
                // With the sidebar supported, renderer cleanup runs inline. Otherwise it is
                // scheduled per player. Either way, failures during shutdown are only logged.
                if (this.sidebarSupported) {
                    session.renderer.close(session.player);
                } else {
                    this.scheduler.runAtEntity(session.player, () -> session.renderer.close(session.player));
                }
            } catch (RuntimeException stopping) {
                this.plugin.getLogger().warning("Display cleanup unavailable during shutdown: " + stopping.getMessage());
            }
        }
        this.sessions.clear();
        this.registry.clear();
        this.loads.clear();
        this.preferenceListeners.clear();
    }

    private static final class Cache {

        /**
         * token identifies the content a snapshot belongs to. serial bumps on each invalidation.
         * readyAt ends the debounce. nextRefresh and freshUntil pace renders and expire the
         * snapshot. started and running track the pending render.
         */
        String token = "";

        long serial;

        long readyAt;

        long nextRefresh;

        long freshUntil;

        long started;

        boolean running;

        DisplaySnapshot snapshot;
    }

    private static final class Session {

        final Player player;

        final DisplayRenderer renderer;

        final DisplaySelector selector = new DisplaySelector();

        final Map<String, Cache> content = new HashMap<>();

        final Map<String, Cache> inFlight = new HashMap<>();

        final Map<String, DisplayProvider.Context> contexts = new HashMap<>();

        /**
         * The concurrent maps and volatile fields are the ones read by the public query methods
         * from any thread.
         */
        final ConcurrentMap<String, String> reasons = new ConcurrentHashMap<>();

        final ConcurrentMap<DisplayChannel, String> status = new ConcurrentHashMap<>();

        final List<DisplaySelector.Offer> offers = new ArrayList<>();

        final Map<String, Long> cooldowns = new HashMap<>();

        volatile DisplayPreferences preferences;

        volatile boolean closed;

        volatile boolean paused;

        volatile boolean hidden;

        boolean migrating;

        boolean editing;

        long nextLoad;

        long nextMigration;

        long previewUntil;

        String preview = "";

        volatile String error = "";

        Session(@NotNull Player player, boolean sidebarSupported) {
            this.player = player;
            this.renderer = new DisplayRenderer(sidebarSupported);
        }
    }

    /** Opens one settings flow after selection and returns control through the supplied continuation. */
    @FunctionalInterface
    public interface SettingsOpener {

        /**
         * Opens display settings.
         *
         * @param player player receiving the settings flow
         * @param provider provider filter, or an empty text for the global selector
         * @param returnTo continuation to run when the flow returns
         */
        void open(@NotNull Player player, @NotNull String provider, @Nullable Runnable returnTo);
    }
}

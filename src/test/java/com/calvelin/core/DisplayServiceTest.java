/*
 * Exercises the display service as other plugins see it, on a test server running the core and
 * example jars. Most tests start through startHud and join players through joinShown, which waits
 * until a player has boss bars and both example providers sit in the cached migrations. Covered
 * are rendering and hiding, revision-checked saves that survive a restart, event interruptions,
 * seeding from legacy boss bar rows written straight into the H2 database, the service calls
 * another plugin makes, and plugin disabling. The last test runs the legacy export and the lookup
 * cache without a server.
 */
package com.calvelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayLookupCache;
import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.core.api.display.DisplayProvider;
import com.calvelin.core.api.display.DisplaySnapshot;
import com.calvelin.core.api.display.PlayerDisplayService;
import com.calvelin.core.service.display.DisplayLegacyExport;
import com.calvelin.core.service.display.RCorePlayerDisplayService;
import com.calvelin.example.hud.ExampleHudPlugin;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** The HUD service started by the core plugin, with the example plugin's providers. */
class DisplayServiceTest extends PluginTest {

    /**
     * Sidebar lines alice sees while both example providers render.
     */
    static final List<String> SIDEBAR = List.of("Example", "Hello alice", "World world");
    /**
     * The single boss bar the example provider draws, at 50% and green.
     */
    static final List<String> BAR = List.of("Example bar (50%, GREEN)");

    StandInServer server;
    RCorePlayerDisplayService service;

    /**
     * Sets the server and service fields the other helpers use; the restart test calls it again to
     * bind them to the new server.
     */
    StandInServer startHud() throws Exception {
        this.server = this.start(this.plugins, null, JAR, EXAMPLE_JAR);
        this.service = (RCorePlayerDisplayService) this.server.getServicesManager().load(PlayerDisplayService.class);
        return this.server;
    }

    /** Joins a player and waits until the HUD shows and both providers are migrated. */
    StandInPlayer joinShown(final String name) {
        final StandInPlayer player = this.server.join(name);
        // Requires a boss bar as well as both migrations, so a test never starts before the first
        // render.
        await(this.server, () -> !player.bossBars().isEmpty() && this.service.cached(player.getUniqueId())
                .map(preferences -> preferences.migrations().containsAll(Set.of("example:sidebar", "example:bar")))
                .orElse(false));
        return player;
    }

    DisplayPreferences change(final UUID player, final java.util.function.UnaryOperator<DisplayPreferences> change) {
        // Loads the current revision and updates with it in one step, so the change is not refused
        // as stale unless another save lands in between.
        return this.service.update(player, this.service.load(player).join().revision(), change).join();
    }

    @Test
    void joinedPlayerSeesTheProvidersUnlessHiddenOrInAHiddenWorld() throws Exception {
        this.startHud();
        final StandInPlayer alice = this.joinShown("alice");
        await(this.server, () -> alice.sidebar().equals(SIDEBAR) && alice.bossBars().equals(BAR));

        // Hiding empties both channels; unhiding brings the sidebar back.
        this.service.hide(alice.getUniqueId(), true);
        await(this.server, () -> alice.sidebar().isEmpty() && alice.bossBars().isEmpty());
        this.service.hide(alice.getUniqueId(), false);
        await(this.server, () -> alice.sidebar().equals(SIDEBAR));

        final UUID nether = this.server.world("nether").getUID();
        // Hides both channels only in the nether, so they empty once alice moves there.
        this.change(alice.getUniqueId(), preferences -> preferences
                .withWorld(nether, DisplayChannel.SCOREBOARD, DisplayPreferences.Visibility.HIDE)
                .withWorld(nether, DisplayChannel.BOSSBAR, DisplayPreferences.Visibility.HIDE));
        this.server.changeWorld("alice", "nether");
        await(this.server, () -> alice.sidebar().isEmpty() && alice.bossBars().isEmpty());
    }

    @Test
    void preferencesSaveWithTheirRevisionRefuseAStaleOneAndSurviveARestart() throws Exception {
        this.startHud();
        final UUID alice = this.joinShown("alice").getUniqueId();
        final DisplayPreferences loaded = this.service.load(alice).join();
        // cap(1) is what later reads back as maxBars of 1.
        final DisplayPreferences saved = this.service.update(alice, loaded.revision(), preferences -> preferences
                .withChannel(DisplayChannel.BOSSBAR, channel -> channel.cap(1))).join();
        assertTrue(saved.revision() > loaded.revision());
        // The second update reuses the revision of the first load, now stale, so its future fails
        // and join throws CompletionException.
        assertThrows(CompletionException.class, () -> this.service.update(alice, loaded.revision(),
                preferences -> preferences.withChannel(DisplayChannel.BOSSBAR, channel -> channel.cap(2))).join());

        // Clearing the server list lets startHud start again on the same plugins folder, so the
        // restored revision and bar cap must come from storage.
        this.server.disable();
        this.servers.clear();
        this.startHud();
        final DisplayPreferences restored = this.service.load(alice).join();
        assertEquals(saved.revision(), restored.revision());
        assertEquals(1, restored.channel(DisplayChannel.BOSSBAR).maxBars());
    }

    @Test
    void anEnabledEventInterruptsTheBossBarForItsDuration() throws Exception {
        this.startHud();
        final StandInPlayer alice = this.joinShown("alice");
        // Before the event is enabled, an alert leaves the bar unchanged after ten ticks.
        this.server.dispatch(this.server.console(), "examplehud alert alice");
        this.server.tick(10);
        assertEquals(BAR, alice.bossBars());

        // Once the alert event is enabled, the next alert shows the red alert bar and the normal
        // bar returns afterwards.
        this.change(alice.getUniqueId(), preferences -> preferences.withEvent("example:bar/alert",
                new DisplayPreferences.Event(true, 3, 1)));
        this.server.tick(2);
        this.server.dispatch(this.server.console(), "examplehud alert alice");
        await(this.server, () -> alice.bossBars().equals(List.of("Alert! (100%, RED)")));
        await(this.server, () -> alice.bossBars().equals(BAR));
    }

    @Test
    void legacyBossBarRowsSeedANewPlayerOnce() throws Exception {
        this.startHud();
        // Computed as offline-mode ids are, from "OfflinePlayer:" and the name, so the rows below
        // belong to the player later joined as alice.
        final UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (var connection = DriverManager.getConnection("jdbc:h2:file:" + this.plugins.resolve("RCore/rcore").toAbsolutePath());
             var row = connection.prepareStatement(
                     "insert into BossBarPreference (id, player_uuid, provider_key, enabled) values (?, ?, ?, ?)");
             var option = connection.prepareStatement(
                     "insert into BossBarPreferenceOption (id, option_key, option_value, preference_id) values (?, ?, ?, ?)")) {
            row.setLong(1, 1_000L);
            row.setObject(2, alice);
            // A padded, mixed-case key still ends up under example:bar, as the lookup after
            // migration shows.
            row.setString(3, " EXAMPLE.Bar ");
            row.setBoolean(4, false);
            row.executeUpdate();
            option.setLong(1, 1_000L);
            option.setString(2, "color");
            option.setString(3, "RED");
            option.setLong(4, 1_000L);
            option.executeUpdate();
        }
        final StandInPlayer player = this.server.join("alice");
        // Migration is awaited through the recorded key; the seeded row carries over as disabled
        // with its colour option.
        await(this.server, () -> this.service.cached(alice).map(preferences -> preferences.migrations().contains("example:bar")).orElse(false));
        final DisplayPreferences.Provider bar = this.service.cached(alice).orElseThrow().providers().get("example:bar");
        assertFalse(bar.enabled());
        assertEquals(Map.of("color", "RED"), bar.options());

        // Turning the bar on shows it red because of the migrated option, and after sixty ticks
        // the cached preference is still enabled.
        this.service.command(player, "example:bar", "on");
        await(this.server, () -> player.bossBars().equals(List.of("Example bar (50%, RED)")));
        this.server.tick(60);
        assertTrue(this.service.cached(alice).orElseThrow().providers().get("example:bar").enabled());
    }

    @Test
    void serviceCallsOfAnotherPlugin() throws Exception {
        this.startHud();
        final StandInPlayer alice = this.joinShown("alice");
        final UUID id = alice.getUniqueId();
        alice.addPermission("rcore.hud");
        // Status strings pair each channel's mode with its provider id.
        await(this.server, () -> this.service.status(id).equals(Map.of(
                DisplayChannel.SCOREBOARD, "pinned:example:sidebar", DisplayChannel.BOSSBAR, "stack:example:bar")));
        assertEquals("available", this.service.providerStatus(id, "example:bar"));

        this.service.pause(id, true);
        this.service.hide(id, true);
        await(this.server, () -> this.service.paused(id) && this.service.hidden(id));
        this.service.hide(id, false);

        // The listener is given every saved preferences value, so the last one must show the
        // example bar disabled.
        final List<DisplayPreferences> notified = new CopyOnWriteArrayList<>();
        this.service.preferenceListener((player, preferences) -> notified.add(preferences));
        this.service.command(alice, "example:bar", "off");
        await(this.server, () -> alice.bossBars().isEmpty() && alice.messages().contains("HUD settings saved."));
        assertFalse(notified.getLast().providers().get("example:bar").enabled());

        // select pins the example bar; preview and retry then bring both the sidebar and the
        // normal bar back.
        this.service.command(alice, "example:bar", "select");
        await(this.server, () -> this.service.status(id).get(DisplayChannel.BOSSBAR).equals("pinned:example:bar"));
        this.service.preview(alice, "example:sidebar");
        this.service.retry(alice);
        await(this.server, () -> alice.sidebar().equals(SIDEBAR) && alice.bossBars().equals(BAR));

        // registerLegacy returns a handle whose close unregisters the provider, as the two
        // provider list checks show.
        final AutoCloseable legacy = this.service.registerLegacy(new DisplayProvider() {
            @Override
            public Descriptor descriptor() {
                return new Descriptor("core:legacy", DisplayChannel.BOSSBAR, "core.legacy", Material.STONE, false, 0, 20,
                        "", "", List.of(), List.of());
            }

            @Override
            public Context context(final org.bukkit.entity.Player player, final DisplayPreferences.Provider preferences) {
                return Context.unavailable("legacy");
            }

            @Override
            public java.util.concurrent.CompletableFuture<DisplaySnapshot> render(
                    final org.bukkit.entity.Player player, final DisplayPreferences.Provider preferences, final boolean reducedMotion) {
                return java.util.concurrent.CompletableFuture.failedFuture(new IllegalStateException());
            }
        });
        assertTrue(this.service.providers().stream().anyMatch(descriptor -> descriptor.id().equals("core:legacy")));
        legacy.close();
        assertFalse(this.service.providers().stream().anyMatch(descriptor -> descriptor.id().equals("core:legacy")));
    }

    @Test
    void aDisabledProviderPluginLeavesTheHudAndTheConnectionDetachesFromAnUnregisteredService() throws Exception {
        this.startHud();
        final StandInPlayer alice = this.joinShown("alice");
        final StandInPlayer bob = this.joinShown("bob");
        // Disabling the example plugin clears the HUD for both players and leaves no registered
        // providers.
        this.server.disablePlugin(this.server.getPlugin("ExampleHud"));
        await(this.server, () -> alice.sidebar().isEmpty() && alice.bossBars().isEmpty() && bob.bossBars().isEmpty());
        assertTrue(this.service.providers().isEmpty());

        // A second server in a subfolder lets the core be disabled while the example plugin stays,
        // which detaches its connection from the service.
        final StandInServer second = this.start(this.plugins.resolve("second"), null, JAR, EXAMPLE_JAR);
        final ExampleHudPlugin example = (ExampleHudPlugin) second.getPlugin("ExampleHud");
        assertTrue(example.connection().service().isPresent());
        second.disablePlugin(second.getPlugin("RCore"));
        assertTrue(example.connection().service().isEmpty());
    }

    @Test
    void legacyExportAndLookupCacheGiveTheirDocumentedResults() {
        final UUID player = UUID.randomUUID();
        final DisplayPreferences preferences = DisplayPreferences.empty()
                .withProvider("rdt:nexus", new DisplayPreferences.Provider(true, true, 0, Map.of("color", "RED"), DisplayChannel.BOSSBAR))
                .withProvider("rds:stock", new DisplayPreferences.Provider(true, true, 0, Map.of(), DisplayChannel.SCOREBOARD))
                .withProvider("rda:mana", new DisplayPreferences.Provider(false, true, 0, Map.of("display-mode", "BOSS_BAR"), DisplayChannel.BOSSBAR));
        // The export renames rdt:nexus to rdt.town in the boss bar map, maps the mana display mode
        // to MENUS_ONLY, warns about the shared RDT toggle, and cannot be changed.
        final Map<String, Object> export = DisplayLegacyExport.project(player, preferences);
        assertEquals(Map.of("RDS.shopSidebarScoreboardType", "stock", "RDT.bossBarEnabled", true, "RDA.manaDisplayMode", "MENUS_ONLY"),
                export.get("legacyFields"));
        assertEquals(Map.of("rdt.town", Map.of("enabled", true, "options", Map.of("color", "RED")),
                "rda.mana", Map.of("enabled", false, "options", Map.of("display-mode", "BOSS_BAR"))), export.get("RCore.bossBarPreferences"));
        assertTrue(((List<?>) export.get("warnings")).contains("Legacy RDT uses one toggle for both territory and nexus."));
        assertThrows(UnsupportedOperationException.class, () -> export.put("extra", 1));

        final DisplayLookupCache<String> cache = new DisplayLookupCache<>();
        final AtomicInteger queries = new AtomicInteger();
        // Runs lookups on the calling thread so each result is visible in the same call.
        final Executor direct = Runnable::run;
        // At 1000 the lookup runs once and gives v1; at 1500 the cached v1 returns without a
        // second query.
        assertEquals("v1", cache.get("k", 1_000L, direct, () -> "v" + queries.incrementAndGet()));
        assertEquals("v1", cache.get("k", 1_500L, direct, () -> "v" + queries.incrementAndGet()));
        assertEquals(1, queries.get());
        // At 2000 the lookup runs again and gives v2; at 3000 a failing lookup still returns v2.
        assertEquals("v2", cache.get("k", 2_000L, direct, () -> "v" + queries.incrementAndGet()));
        assertEquals("v2", cache.get("k", 3_000L, direct, () -> {
            throw new IllegalStateException("lookup failed");
        }));
        // With an executor that never runs the task, the call at 9000 returns null.
        assertEquals(null, cache.get("k", 9_000L, task -> { }, () -> "never"));
    }
}

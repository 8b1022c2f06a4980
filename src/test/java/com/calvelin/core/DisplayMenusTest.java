/*
 * Drives the HUD settings menus through commands and inventory clicks on a test server started
 * with the core and example jars, and checks both the slot texts drawn and the preferences the
 * display service stores. Each test first calls startWithAlice, so a player with the rcore.hud
 * permission exists and her preferences already hold both example migrations. Saves finish
 * asynchronously, so save and confirmReset count the "saved" chat message to know when one has
 * landed. preferences() reads straight from the service, so assertions see stored state and not
 * only the menu text.
 */
package com.calvelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.core.api.display.DisplayProvider;
import com.calvelin.core.api.display.DisplaySnapshot;
import com.calvelin.core.api.display.PlayerDisplayService;
import com.calvelin.core.service.display.RCorePlayerDisplayService;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** The HUD settings menus, opened with /rcore hud and clicked on the stand-in server. */
class DisplayMenusTest extends PluginTest {

    /**
     * save and confirmReset treat a rise of one in the count of this message as a completed save.
     */
    static final String SAVED = "HUD settings saved.";

    StandInServer server;
    RCorePlayerDisplayService service;
    StandInPlayer alice;

    /**
     * Every test calls this first: it sets the server, service and alice fields the helpers use.
     */
    void startWithAlice() throws Exception {
        this.server = this.start(this.plugins, null, JAR, EXAMPLE_JAR);
        this.service = (RCorePlayerDisplayService) this.server.getServicesManager().load(PlayerDisplayService.class);
        this.alice = this.server.join("alice");
        this.alice.addPermission("rcore.hud");
        // Blocks until both example providers appear in alice's cached migrations, so clicks made
        // afterwards are not overwritten by a migration that lands later.
        await(this.server, () -> this.service.cached(this.alice.getUniqueId())
                .map(preferences -> preferences.migrations().containsAll(Set.of("example:sidebar", "example:bar")))
                .orElse(false));
    }

    /** The printed line of a slot of alice's open menu, "slot: name | lore". */
    String slot(final int slot) {
        return slot(this.alice, slot);
    }

    /** Clicks a slot that saves, and waits until the save is reported and the menu drawn again. */
    void save(final int slot) {
        // The count is taken before the click because the text repeats; checking only that the
        // message exists would pass on an earlier save.
        final int before = Collections.frequency(this.alice.messages(), SAVED);
        this.alice.click(slot);
        await(this.server, () -> Collections.frequency(this.alice.messages(), SAVED) > before);
    }

    /** Clicks through a confirmation of the reset button in that slot. */
    void confirmReset(final int slot) {
        // The first click opens a confirmation screen whose slot 13 reads "Reset"; the assertion
        // prints all menu slots when it does not.
        this.alice.click(slot);
        assertTrue(this.slot(13).startsWith("13: Reset"), this.alice.menuSlots()::toString);
        final int before = Collections.frequency(this.alice.messages(), SAVED);
        // Slot 29 confirms, and a confirmed reset reports itself like any other save.
        this.alice.click(29);
        await(this.server, () -> Collections.frequency(this.alice.messages(), SAVED) > before);
    }

    DisplayPreferences preferences() {
        // join blocks the test thread until the load finishes, so callers get the stored revision
        // and values.
        return this.service.load(this.alice.getUniqueId()).join();
    }

    @Test
    void hudCommandOpensTheRootMenuOnlyWithThePermission() throws Exception {
        this.startWithAlice();
        // alice has rcore.hud, so the root menu opens with slot 20 for the sidebar and slot 24 for
        // boss bars.
        this.server.dispatch(this.alice, "/rcore hud");
        assertEquals("20: Sidebar | pinned", this.slot(20));
        assertEquals("24: Boss bars | stacked", this.slot(24));

        // bob never gets rcore.hud, so no menu opens and his last message names the missing
        // permission.
        final StandInPlayer bob = this.server.join("bob");
        this.server.dispatch(bob, "/rcore hud");
        assertNull(bob.menu());
        assertEquals("You lack the permission rcore.hud.", bob.messages().getLast());
    }

    @Test
    void globalSettings() throws Exception {
        this.startWithAlice();
        this.server.dispatch(this.alice, "/rcore hud");
        // These toggles are awaited on the redrawn slot text instead of a save message.
        this.alice.click(29);
        await(this.server, () -> this.slot(29).endsWith("Pause rotation | on"));
        this.alice.click(31);
        await(this.server, () -> this.slot(31).endsWith("Hide HUD | on"));
        assertTrue(this.service.paused(this.alice.getUniqueId()) && this.service.hidden(this.alice.getUniqueId()));
        assertEquals("47: Status | hidden / hidden", this.slot(47));

        // Changes the boss bar mode outside the menu with the current revision, then ticks twice
        // so the change settles before the reset is clicked.
        this.service.update(this.alice.getUniqueId(), this.preferences().revision(), preferences -> preferences
                .withChannel(DisplayChannel.BOSSBAR, channel -> channel.mode(DisplayPreferences.Mode.CYCLE))).join();
        this.server.tick(2);
        this.alice.click(49);
        // After confirming the reset in slot 33 the boss bar channel equals its defaults again and
        // the root menu is shown.
        this.confirmReset(33);
        assertEquals(DisplayPreferences.Channel.defaults(), this.preferences().channel(DisplayChannel.BOSSBAR));
        assertTrue(this.slot(33).startsWith("33: Reset"), "back on the root menu");

        // Slot 40 saves a state in which every provider is enabled; slot 53 then closes the menu.
        this.save(40);
        assertTrue(this.preferences().providers().values().stream().allMatch(DisplayPreferences.Provider::enabled));
        this.alice.click(53);
        assertNull(this.alice.menu());
    }

    @Test
    void channelSettings() throws Exception {
        this.startWithAlice();
        this.server.dispatch(this.alice, "/rcore hud");
        // Slot 24 opens the boss bar channel menu, whose mode starts as stacked.
        this.alice.click(24);
        assertEquals("10: Mode | stacked", this.slot(10));
        // The six saving clicks together leave mode off, 15 cycle seconds, no interruptions,
        // reduced motion on, provider fallback and one bar at most.
        this.save(10);
        this.save(14);
        this.save(19);
        this.save(25);
        this.save(28);
        this.save(30);
        // All six values are compared as one list, so a failure shows the whole channel through
        // toString.
        final DisplayPreferences.Channel bars = this.preferences().channel(DisplayChannel.BOSSBAR);
        assertEquals(List.of(DisplayPreferences.Mode.OFF, 15, DisplayPreferences.Interruptions.NONE, true,
                DisplayPreferences.Fallback.PROVIDER, 1), List.of(bars.mode(), bars.cycleSeconds(), bars.interruptions(),
                bars.reducedMotion(), bars.fallback(), bars.maxBars()), bars::toString);
        assertEquals("10: Mode | off", this.slot(10));

        this.confirmReset(32);
        assertEquals(DisplayPreferences.Channel.defaults(), this.preferences().channel(DisplayChannel.BOSSBAR));

        // Each list button opens a sub-menu whose slot 0 is read before slot 45 goes back; 21
        // lists the example alert event, 23 a world, and 12 and 16 the example bar provider.
        for (final int list : new int[] {12, 16, 21, 23}) {
            this.alice.click(list);
            final String row = this.slot(0);
            this.alice.click(45);
            assertTrue(switch (list) {
                case 21 -> row.startsWith("0: example.alert | example:bar");
                case 23 -> row.startsWith("0: world");
                default -> row.startsWith("0: example.bar | example:bar");
            }, row);
            // Slot 30 exists only on the channel menu, so this proves back returned there and not
            // to the root.
            assertTrue(this.slot(30).startsWith("30: Boss bars at once"), "back on the channel menu");
        }
    }

    @Test
    void providerSettingsAreSavedAndShownAfterReopening() throws Exception {
        this.startWithAlice();
        // A second boss bar provider is registered so the order buttons have something to move the
        // example bar past.
        this.service.registerLegacy(new Second());
        // Naming a provider in the command opens its menu directly.
        this.server.dispatch(this.alice, "/rcore hud example:bar");
        for (final int button : new int[] {10, 14, 25, 31, 32, 34, 21}) {
            this.save(button);
        }
        // Slot 28 opens a sub-menu where slot 0 saves, and slot 45 leads back.
        this.alice.click(28);
        this.save(0);
        this.alice.click(45);
        this.alice.click(23);
        this.alice.click(0);
        for (final int button : new int[] {20, 22, 24}) {
            this.save(button);
        }
        this.alice.click(45);
        this.alice.click(45);
        // Two backs, then slot 16 previews, which closes the menu.
        this.alice.click(16);
        assertNull(this.alice.menu(), "preview closes the menu");

        // Reopening draws the menu afresh, so the slot texts below come from stored preferences.
        this.server.dispatch(this.alice, "/rcore hud example:bar");
        assertEquals(List.of("10: Enabled | off", "14: In rotation | off", "31: Colour | pink", "32: Overlay | progress",
                "34: Fixed | on"), List.of(this.slot(10), this.slot(14), this.slot(31), this.slot(32), this.slot(34)));
        final DisplayPreferences preferences = this.preferences();
        assertEquals("example:bar", preferences.channel(DisplayChannel.BOSSBAR).fallbackProvider());
        assertEquals("striped", preferences.providers().get("example:bar").options().get("style"));
        // The example bar's order is now greater than test:second's, so the order clicks moved it
        // behind the new provider.
        assertTrue(preferences.providers().get("example:bar").order() > preferences.providers().get("test:second").order());
        assertEquals(new DisplayPreferences.Event(true, 8, 15), preferences.event("example:bar", "alert"));
        // Slot 12 pins the example bar in its channel.
        this.save(12);
        assertEquals("example:bar", this.preferences().channel(DisplayChannel.BOSSBAR).pinned());
        // Fixed bars lead the pinned channel, and its status says so.
        this.alice.click(45);
        // The channel status starts with "fixed:" once the fixed setting saved through slot 34
        // applies to the pinned channel.
        await(this.server, () -> this.service.status(this.alice.getUniqueId()).get(DisplayChannel.BOSSBAR).startsWith("fixed:"));
        this.alice.click(49);
        assertEquals("34: Status | fixed", this.slot(34));
    }

    @Test
    void backReturnsWhereItCameFromAndAStaleSaveFails() throws Exception {
        this.startWithAlice();
        // Each back click (slot 45) returns one step: preview menu, provider list, channel menu,
        // then the root with Sidebar in slot 20.
        this.server.dispatch(this.alice, "/rcore hud");
        this.alice.click(20);
        this.alice.click(12);
        this.alice.click(0);
        assertTrue(this.slot(16).startsWith("16: Preview"));
        this.alice.click(45);
        assertTrue(this.slot(0).startsWith("0: example.sidebar"));
        this.alice.click(45);
        assertTrue(this.slot(10).startsWith("10: Mode"));
        this.alice.click(45);
        assertTrue(this.slot(20).startsWith("20: Sidebar"));
        // Opened directly by command, the provider menu still backs out through its channel menu
        // to the root.
        this.server.dispatch(this.alice, "/rcore hud example:bar");
        this.alice.click(45);
        this.alice.click(45);
        assertTrue(this.slot(20).startsWith("20: Sidebar"), this.alice.menuSlots()::toString);

        this.alice.click(20);
        // Saving outside the menu raises the revision, so the menu's next save at slot 14 carries
        // a stale revision and is refused.
        this.service.update(this.alice.getUniqueId(), this.preferences().revision(), preferences -> preferences
                .withChannel(DisplayChannel.SCOREBOARD, channel -> channel.interval(30))).join();
        this.alice.click(14);
        await(this.server, () -> this.alice.messages().getLast().startsWith("HUD settings could not be saved"));
        // The refused save left the outside change intact, as the interval of 30 shows.
        assertEquals(30, this.preferences().channel(DisplayChannel.SCOREBOARD).cycleSeconds());
    }

    /** A second boss bar, so the order can move. */
    private record Second() implements DisplayProvider {

        /**
         * A provider that is always available and renders at once, so it only takes part in
         * ordering.
         */
        @Override
        public Descriptor descriptor() {
            return new Descriptor("test:second", DisplayChannel.BOSSBAR, "test.second", Material.STONE, true, 0, 20, "", "",
                    List.of(), List.of());
        }

        @Override
        public Context context(final Player player, final DisplayPreferences.Provider preferences) {
            return Context.available("second");
        }

        @Override
        public CompletableFuture<DisplaySnapshot> render(final Player player, final DisplayPreferences.Provider preferences,
                                                         final boolean reducedMotion) {
            // Rendering never fails: it returns an already completed snapshot with the text
            // "Second" and a blue progress bar.
            return CompletableFuture.completedFuture(new DisplaySnapshot(Component.text("Second"), List.of(), 1.0F,
                    BossBar.Color.BLUE, BossBar.Overlay.PROGRESS));
        }
    }
}

/*
 * Runs a subclass of PapiPlayerExpansionView on a server with the core plugin and the
 * PlaceholderAPI jar, and drives the menu as a player would. startWith starts the server, builds a
 * ViewFrame owned by the core plugin and registers an Installer. open joins a player, optionally
 * grants the installer's admin permission, and opens the view. The tests then read slot lines and
 * chat messages. Slot 31 is the install button; clickAndAwait clicks it and waits for one prefixed
 * message.
 */
package com.calvelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.remapped.me.devnatan.inventoryframework.ViewFrame;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.view.PapiPlayerExpansionView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** The PlaceholderAPI installer menu, subclassed as another plugin would, on the stand-in server. */
class PapiInstallerTest extends PluginTest {

    /**
     * Read from a system property when the class loads; Path.of fails if the property is unset.
     */
    static final Path PAPI_JAR = Path.of(System.getProperty("placeholderapi.jar"));
    /**
     * Every message the tests expect from the menu starts with this prefix.
     */
    static final String PREFIX = "[RCore] ";

    StandInServer server;
    ViewFrame frame;

    /** Another plugin's installer menu: its admin permission and its scheduler. */
    static final class Installer extends PapiPlayerExpansionView {

        /**
         * Returned for every click, so install work runs on the scheduler of the core plugin that
         * startWith passes in.
         */
        private final PlatformScheduler scheduler;

        Installer(final PlatformScheduler scheduler) {
            super(null);
            this.scheduler = scheduler;
        }

        @Override
        protected String adminPermission() {
            // Players holding this permission get the summary and the install button; others get
            // the locked item.
            return "example.papi.install";
        }

        @Override
        protected PlatformScheduler scheduler(final SlotClickContext clickContext) {
            return this.scheduler;
        }
    }

    void startWith(final Path... jars) throws Exception {
        this.server = this.start(this.plugins, null, jars);
        final JavaPlugin plugin = (JavaPlugin) this.server.getPlugin("RCore");
        // The Installer is registered with the frame before any player opens it, and the frame
        // belongs to the core plugin.
        this.frame = ViewFrame.create(plugin).with(new Installer(PlatformScheduler.of(plugin))).register();
    }

    StandInPlayer open(final String name, final boolean admin) {
        final StandInPlayer player = this.server.join(name);
        if (admin) {
            player.addPermission("example.papi.install");
        }
        // Map.of() opens the view with no initial data.
        this.frame.open(Installer.class, player, Map.of());
        return player;
    }

    void clickAndAwait(final StandInPlayer admin, final String message) {
        admin.click(31);
        // Waits for the message to appear anywhere in the chat history, not only as the latest
        // line.
        await(this.server, () -> admin.messages().contains(PREFIX + message));
    }

    @Test
    void adminSeesSummaryDetectionAndInstallOrTheUnsupportedState() throws Exception {
        this.startWith(JAR, PAPI_JAR);
        final StandInPlayer admin = this.open("alice", true);
        assertEquals(List.of("13: Player expansion | Adds the %player_...% placeholders. | PlaceholderAPI present: true",
                "22: PlaceholderAPI found | The expansion can be installed.",
                "31: Install Player | Downloads and registers the Player expansion."),
                List.of(slot(admin, 13), slot(admin, 22), slot(admin, 31)));

        // Disabling PlaceholderAPI and reopening the view rebuilds the slots into the missing
        // state.
        this.server.disablePlugin(this.server.getPlugin("PlaceholderAPI"));
        this.frame.open(Installer.class, admin, Map.of());
        assertEquals("22: PlaceholderAPI missing | Install PlaceholderAPI first.", slot(admin, 22));
        assertTrue(slot(admin, 31).startsWith("31: Installation unavailable"));
        // Clicking the unavailable button answers at once with the not-installed message; the
        // check runs without await.
        admin.click(31);
        assertEquals(PREFIX + "PlaceholderAPI is not installed.", admin.messages().getLast());
    }

    @Test
    void installDownloadsReloadsAndReportsEachOutcome() throws Exception {
        this.startWith(JAR, PAPI_JAR);
        final StandInPlayer admin = this.open("alice", true);
        // Two quick clicks each post the installing message, but only one installed message
        // arrives. A click made while an install is running does not produce a second install.
        admin.click(31);
        admin.click(31);
        await(this.server, () -> admin.messages().contains(PREFIX + "The Player expansion is installed."));
        assertEquals(2, Collections.frequency(admin.messages(), PREFIX + "Installing the Player expansion…"));
        assertEquals(1, Collections.frequency(admin.messages(), PREFIX + "The Player expansion is installed."));

        // Junk in the cloud jar makes the reload fail to register the expansion. Deleting the file
        // then makes the download itself fail.
        final Path cloud = this.plugins.resolve("PlaceholderAPI/cloud/Player.jar");
        Files.writeString(cloud, "not an expansion");
        this.clickAndAwait(admin, "The Player expansion did not register after the reload.");
        Files.delete(cloud);
        this.clickAndAwait(admin, "The Player expansion could not be downloaded.");
    }

    @Test
    void playerWithoutAdminAccessSeesTheLockedItem() throws Exception {
        this.startWith(JAR, PAPI_JAR);
        final StandInPlayer player = this.open("bob", false);
        // Slot 45 is filtered out, which leaves only the locked item at 22 for a player without
        // the permission.
        assertEquals(List.of("22: Locked | Only administrators can install expansions."), player.menuSlots().stream()
                .filter(line -> !line.startsWith("45: ")).toList());
    }
}

/*
 * Runs the core plugin jar on a StandInServer whose config points at a StandInCentral that records
 * every request it receives, with a fresh Central opened before each test and closed after it.
 * startCore builds the core's config.yml from the Central's base URL and KEY, and connect performs
 * the player handshake and waits for its success reply. Most tests act through console or player
 * commands, then assert on server output, player messages, files in the plugin folder, or the
 * recorded requests, whose paths come in order from paths.
 */
package com.calvelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.central.StandInCentral;
import com.calvelin.core.api.RCoreAPI;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.scheduler.TaskHandle;
import com.calvelin.rplatform.server.ServerType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The core plugin started from its jar by the stand-in Paper server, joined to a stand-in Central. */
class RCoreTest extends PluginTest {

    /**
     * The same key is given to the Central and written to config.yml by startCore, so the plugin's
     * requests carry the key the Central was built with.
     */
    static final String KEY = "rc_v1_AAAAAAAAAAAAAAAAAAAAAA_" + "b".repeat(43);

    StandInCentral central;

    @BeforeEach
    void startCentral() throws Exception {
        // The base URL is never fixed here; startCore reads it back through baseUrl().
        this.central = new StandInCentral(0, KEY);
    }

    @AfterEach
    void stopCentral() {
        this.central.close();
    }

    @Test
    void enableJoinsThePartsAndDisableStopsThem() throws Exception {
        final StandInServer server = this.startCore(this.plugins);
        server.dispatch(server.console(), "rcore status");
        assertTrue(server.output().contains("[console] Endpoint: " + this.central.baseUrl()));
        this.connect(server, "alice");

        server.disable();
        // Cleared so stopServers does not disable this server a second time.
        this.servers.clear();
        // The shutdown request must be the last one sent, and it carries the UUID the plugin
        // stored in server-uuid.txt.
        assertEquals("{\"serverUuid\":\"" + Files.readString(this.plugins.resolve("RCore/server-uuid.txt"))
                + "\",\"reason\":\"Plugin disabling\"}", this.central.requests().getLast().body());
        // Counting requests and then ticking 2_500 more times shows that no scheduled task of the
        // plugin still sends anything after disable.
        final int sent = this.central.requests().size();
        server.tick(2_500);
        assertEquals(sent, this.central.requests().size());
    }

    @Test
    void connectAsPlayerOnlyAndReportsARefusedKey() throws Exception {
        final StandInServer server = this.startCore(this.plugins);
        final StandInPlayer alice = this.connect(server, "alice");
        // The first recorded request is the connect handshake, which names the platform and the
        // player who ran it.
        final String body = this.central.requests().getFirst().body();
        assertTrue(body.contains("\"serverType\":\"Paper\"") && body.contains("\"minecraftUsername\":\"alice\""), body);
        // The identity file holds the player's UUID and name, separated by a tab, with nothing
        // after them.
        assertEquals(alice.getUniqueId() + "\talice", Files.readString(this.plugins.resolve("RCore/central-identity.txt")));
        // Ticking 1_200 times reaches the one-minute heartbeat set by startCore, and the heartbeat
        // is then sent off the tick.
        server.tick(1_200);
        await(() -> this.paths().contains("/api/server-data/heartbeat"));

        server.dispatch(server.console(), "rcore connect");
        assertTrue(server.output().getLast().startsWith("[console] The connect handshake must run as a player"));

        // A separate subfolder gets its own config.yml; the apiKey line is appended to the central
        // block, and the Central answers it with 401 and an empty body.
        final StandInServer refused = this.startCore(this.plugins.resolve("refused"), "apiKey: rc_v1_" + "C".repeat(22) + "_" + "d".repeat(43));
        final StandInPlayer bob = refused.join("bob");
        bob.addPermission("rcore.connect");
        refused.dispatch(bob, "/rcore connect");
        await(() -> bob.messages().stream().anyMatch(line -> line.startsWith("✘ Auth failed (HTTP 401): <empty>")));
    }

    @Test
    void disconnectAndStatus() throws Exception {
        final StandInServer server = this.startCore(this.plugins);
        final StandInPlayer alice = this.connect(server, "alice");
        alice.addPermission("rcore.disconnect");
        alice.addPermission("rcore.status");
        server.dispatch(alice, "/rcore disconnect");
        // The disconnect finishes asynchronously, so the log line is awaited before asking for
        // status.
        await(() -> server.output().contains("[INFO] [RCore] Central disconnected cleanly"));

        server.dispatch(alice, "/rcore status");
        final List<String> lines = alice.messages();
        assertTrue(lines.contains("State:    ○ disconnected"), lines::toString);
        assertTrue(lines.contains("Breaker:  closed (0 consecutive failures)"));
        assertTrue(lines.contains("Heartbeat interval: 60s"));
    }

    @Test
    void pushesVanillaStatisticsOfOneAndAllPlayers() throws Exception {
        final StandInServer server = this.startCore(this.plugins);
        final StandInPlayer alice = server.join("alice");
        alice.setStatistic(Statistic.JUMP, 5);
        alice.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 3);
        alice.setStatistic(Statistic.KILL_ENTITY, EntityType.ZOMBIE, 2);
        server.join("bob").setStatistic(Statistic.JUMP, 1);

        // Only alice is pushed; her body must hold plain, block and entity statistics under their
        // namespaced keys.
        server.dispatch(server.console(), "rcore stats-vanilla alice");
        await(() -> server.output().contains("[console] ✔ Pushed 1 player"));
        final String body = this.central.requests().getLast().body();
        assertTrue(body.contains("\"statisticKey\":\"minecraft.custom.jump\",\"value\":5"), body);
        assertTrue(body.contains("minecraft.mine_block.stone") && body.contains("minecraft.kill_entity.zombie"));

        server.dispatch(server.console(), "rcore stats-vanilla-all");
        await(() -> server.output().contains("[console] 2 OK · 0 failed · 2 total"));
        // An unknown name is answered at once, so the last output line is read without waiting.
        server.dispatch(server.console(), "rcore stats-vanilla nobody");
        assertEquals("[console] No player named nobody is known.", server.output().getLast());

        // Even this setting is indented into the central block by startCore.
        final StandInServer disabled = this.startCore(this.plugins.resolve("off"), "vanillaStats: {enabled: false}");
        disabled.join("carol");
        disabled.dispatch(disabled.console(), "rcore stats-vanilla carol");
        await(() -> disabled.output().contains("[console] ✘ Failed: vanilla stats disabled in config"));
    }

    @Test
    void heartbeatDegradesRecoversAndWakesUpFromTheStoredIdentity() throws Exception {
        // A threshold of 2 opens the breaker after two failed beats, and it stays open for a
        // 10-second cooldown.
        final StandInServer server = this.startCore(this.plugins, "circuitBreaker: {threshold: 2, cooldownSeconds: 10}");
        this.connect(server, "alice");
        this.central.failWith(503);
        for (int beat = 1; beat <= 2; beat++) {
            final int expected = beat;
            server.tick(1_200);
            // Each tick must add exactly one heartbeat, so the count is awaited beat by beat;
            // after beat two the breaker opens.
            await(() -> Collections.frequency(this.paths(), "/api/server-data/heartbeat") == expected);
        }
        await(() -> server.output().contains("[WARNING] [RCore] Heartbeat circuit OPEN after 2 failures — DEGRADED"));

        // failWith(0) lets requests succeed again, which the recovery asserted below depends on.
        this.central.failWith(0);
        // Ticks don't advance the clock, so real time is let run past the 10-second cooldown
        // before the next beat is allowed through.
        Thread.sleep(10_100L);
        server.tick(1_200);
        await(() -> server.output().contains("[INFO] [RCore] Heartbeat recovered — back to CONNECTED"));

        server.disable();
        this.servers.clear();
        assertEquals("/api/server-data/shutdown", this.paths().getLast());
        // The restart reuses the folder: config.yml is kept, and the stored identity lets the
        // plugin reconnect as alice without another connect command.
        final StandInServer restarted = this.startCore(this.plugins);
        await(() -> restarted.output().contains("[INFO] [RCore] Central woke up"));
        assertTrue(this.central.requests().getLast().body().contains("\"minecraftUsername\":\"alice\""));
    }

    @Test
    void anotherPluginReadsTheApiFromTheServicesManager() throws Exception {
        final StandInServer server = this.startCore(this.plugins);
        final RCoreAPI api = server.getServicesManager().load(RCoreAPI.class);
        assertEquals("1.0.0", api.version());
        assertEquals("standard", api.edition());
    }

    @Test
    void platformSchedulerRunsOnTheBukkitAndTheFoliaPath() throws Exception {
        final StandInServer server = this.startCore(this.plugins);
        final JavaPlugin plugin = (JavaPlugin) server.getPluginManager().getPlugin("RCore");
        final StandInPlayer alice = server.join("alice");
        for (final ServerType type : List.of(new ServerType.Paper(), new ServerType.Folia())) {
            // Both schedulers run against the same server, and each must produce the same order.
            final PlatformScheduler scheduler = PlatformScheduler.create(plugin, type);
            final List<String> ran = Collections.synchronizedList(new ArrayList<>());
            scheduler.runGlobal(() -> ran.add("now"));
            scheduler.runDelayed(() -> ran.add("delayed"), 5L);
            scheduler.runDelayed(() -> ran.add("zero"), 0L);
            final TaskHandle repeating = scheduler.runRepeating(() -> ran.add("repeat"), 0L, 2L);
            // This task is cancelled before it is due, so "cancelled" must never appear in ran.
            scheduler.runDelayed(() -> ran.add("cancelled"), 3L).cancel();
            scheduler.runAtEntity(alice, () -> ran.add("entity"));
            final CountDownLatch async = new CountDownLatch(1);
            scheduler.runAsync(async::countDown);
            server.tick(6);

            assertTrue(async.await(5L, TimeUnit.SECONDS));
            // Over six ticks the expected list fixes how immediate, zero-delay, entity, repeating
            // and delayed tasks interleave; the async task is checked separately through the
            // latch.
            assertEquals(List.of("now", "zero", "repeat", "entity", "repeat", "delayed", "repeat"), ran, type.name());
            repeating.cancel();
            // Cancelling the repeating task must bring the scheduler's count of tracked tasks to
            // zero.
            await(() -> scheduler.scheduledTaskCount() == 0);
            scheduler.shutdown(Duration.ofSeconds(1L));
            // After shutdown, any new submission is refused with RejectedExecutionException.
            assertThrows(RejectedExecutionException.class, () -> scheduler.runGlobal(() -> ran.add("late")));
        }
    }

    StandInServer startCore(final Path directory, final String... centralSettings) throws Exception {
        // Each extra setting is indented two spaces, so YAML places it inside the central block;
        // the text only reaches disk when the folder has no config.yml yet.
        final StringBuilder config = new StringBuilder("central:\n  baseUrl: \"" + this.central.baseUrl()
                + "\"\n  apiKey: " + KEY + "\n  allowInsecureLoopback: true\n  heartbeatMinutes: 1\n");
        for (final String setting : centralSettings) {
            config.append("  ").append(setting).append('\n');
        }
        return this.start(directory, config.toString(), JAR);
    }

    StandInPlayer connect(final StandInServer server, final String name) {
        final StandInPlayer player = server.join(name);
        player.addPermission("rcore.connect");
        server.dispatch(player, "/rcore connect");
        // A success reply proves the handshake reached the Central, which answered with 204.
        await(() -> player.messages().stream().anyMatch(line -> line.startsWith("✔ Connected — backend HTTP 204")));
        return player;
    }

    List<String> paths() {
        return this.central.requests().stream().map(StandInCentral.Request::path).toList();
    }
}

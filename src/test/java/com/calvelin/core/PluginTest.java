package com.calvelin.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plugins from their jars on stand-in Paper servers, as the server would. */
abstract class PluginTest {

    static final Path JAR = Path.of(System.getProperty("rcore.jar"));
    static final Path EXAMPLE_JAR = Path.of(System.getProperty("example.jar"));

    @TempDir
    Path plugins;
    final List<StandInServer> servers = new ArrayList<>();

    @AfterEach
    void stopServers() {
        this.servers.forEach(StandInServer::disable);
    }

    /** A server on that plugins folder; the core's config.yml is written unless there. */
    StandInServer start(final Path directory, final String config, final Path... jars) throws Exception {
        final Path folder = Files.createDirectories(directory.resolve("RCore"));
        if (config != null && !Files.exists(folder.resolve("config.yml"))) {
            Files.writeString(folder.resolve("config.yml"), config);
        }
        final StandInServer server = new StandInServer(directory);
        for (final Path jar : jars) {
            server.load(jar);
        }
        server.enable();
        this.servers.add(server);
        return server;
    }

    /** The printed line of a slot of the player's open menu, "slot: name | lore". */
    static String slot(final StandInPlayer player, final int slot) {
        return player.menuSlots().stream().filter(line -> line.startsWith(slot + ": ")).findFirst().orElse("");
    }

    static void await(final BooleanSupplier condition) {
        await(null, condition);
    }

    /** Waits up to ten seconds, ticking the server meanwhile when one is given. */
    static void await(final StandInServer server, final BooleanSupplier condition) {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not met in 10 seconds");
            if (server != null) {
                server.tick();
            }
            LockSupport.parkNanos(10_000_000L);
        }
    }
}

/*
 * Loads the RCoreVelocity jar into a StandInProxy and drives it with frames signed by a
 * NetworkProtocolCodec that shares SECRET with the proxy. start writes the given config.properties
 * lines and starts the proxy. startWithPlayers adds the shared secret and puts alice on lobby and
 * bob and carol on games. frame and envelope build events in the current network, and id turns
 * player names into the UUIDs the proxy uses. decode checks replies against the same network and
 * the current time. Every proxy started is stopped after the test, so its channels and tasks go
 * away.
 */
package com.calvelin.core.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.core.network.PluginMessagingProxyService;
import com.calvelin.rnetwork.NetworkEventEnvelope;
import com.calvelin.rnetwork.NetworkProtocolCodec;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.proxy.StandInProxy;
import io.lettuce.core.RedisClient;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RCoreVelocity started from the packaged jar by the stand-in proxy. */
class RCoreVelocityTest {

    private static final Path JAR = Path.of(System.getProperty("rcore.jar"));
    private static final String SECRET = "a-shared-secret-of-the-network";

    private final NetworkProtocolCodec codec = new NetworkProtocolCodec(SECRET);
    private final List<StandInProxy> proxies = new ArrayList<>();
    /**
     * Mutable because the Redis test sets a unique network before starting proxies, and envelope
     * and decode both read it, so it must be set before any frame is built.
     */
    private String network = "default";

    @TempDir
    Path plugins;

    @AfterEach
    void stopProxies() throws Exception {
        for (final StandInProxy proxy : this.proxies) {
            proxy.stop();
        }
    }

    @Test
    void startWritesDefaultsRefusesWithoutSecretAndRegistersTheChannel() throws Exception {
        // With no settings, no file is written beforehand, so the config read below is the one the
        // plugin writes; with no secret it logs the error and registers no channel.
        final StandInProxy unset = this.start(this.plugins);
        assertTrue(Files.readString(this.plugins.resolve("rcore/config.properties")).contains("combat-reconnect-seconds=10"));
        assertTrue(unset.output().contains(
                "[ERROR] [rcore] RCore networking could not start: shared-secret must contain at least 16 UTF-8 bytes"));
        assertTrue(unset.channels().isEmpty());

        // Files.write replaces the defaults written above with only the secret line, and exactly
        // one channel, the default, is then registered.
        final StandInProxy proxy = this.start(this.plugins, "shared-secret=" + SECRET);
        assertEquals(List.of(MinecraftChannelIdentifier.from(PluginMessagingProxyService.DEFAULT_CHANNEL)), List.copyOf(proxy.channels()));
        assertTrue(proxy.output().contains(
                "[INFO] [rcore] RCore loaded using the Velocity loader for network functionality in VELOCITY mode for network default"));
    }

    @Test
    void relaysBackendEventsOncePerBackendAndRejectsForgedOnes() throws Exception {
        final StandInProxy proxy = this.startWithPlayers(this.plugins.resolve("a"));
        final byte[] frame = this.frame("lobby", "alice", "quests", "progress", List.of("bob", "carol"), Map.of("step", "2"));
        // The frame is consumed instead of forwarded; bob and carol both sit on games, yet games
        // receives the event only once.
        assertFalse(proxy.backendMessage("alice", frame).getResult().isAllowed());
        assertEquals(1, proxy.received("games").size());
        assertEquals("progress", this.decode(proxy.received("games").getFirst()).eventType());
        assertTrue(proxy.received("lobby").isEmpty());

        // Each of the next four frames is refused: one sent from the client side, one signed with
        // another secret, one naming games although alice is on lobby, and a resend of the first
        // frame; games still holds only one event.
        proxy.clientMessage("alice", this.frame("lobby", "alice", "quests", "progress", List.of("bob"), Map.of()));
        proxy.backendMessage("alice", new NetworkProtocolCodec("another-secret-of-16-bytes").encode(this.envelope(
                "lobby", "alice", "quests", "progress", List.of("bob"), Map.of())));
        proxy.backendMessage("alice", this.frame("games", "alice", "quests", "progress", List.of("bob"), Map.of()));
        proxy.backendMessage("alice", frame);
        assertEquals(1, proxy.received("games").size());
        final String log = String.join("\n", proxy.output());
        assertTrue(log.contains("whose source was not a backend server"));
        assertTrue(log.contains("network message from lobby: Frame signature is invalid"));
        assertTrue(log.contains("mismatched source route from lobby"));
    }

    @Test
    void answersPresenceWithTheServersOfTheAskedPlayers() throws Exception {
        final StandInProxy proxy = this.startWithPlayers(this.plugins);
        // nobody has no connection, so the reply must hold entries only for bob and alice, keyed
        // as player.<uuid>, plus the request_id.
        final NetworkEventEnvelope request = this.envelope("lobby", "alice", "rnetwork", "presence.request",
                List.of("alice"), Map.of("players", id("bob") + "," + id("alice") + "," + id("nobody")));
        proxy.backendMessage("alice", this.codec.encode(request));

        final NetworkEventEnvelope response = this.decode(proxy.received("lobby").getFirst());
        assertEquals("presence.response", response.eventType());
        assertEquals(Map.of("request_id", request.eventId().toString(), "player." + id("bob"), "games",
                "player." + id("alice"), "lobby"), response.payload());
    }

    @Test
    void transfersToAKnownServerAndRefusesAnUnknownOne() throws Exception {
        final StandInProxy proxy = this.startWithPlayers(this.plugins);
        proxy.backendMessage("alice", this.frame("lobby", "alice", "rnetwork", "transfer.request", List.of("alice"),
                Map.of("target_server", "games", "action_token", "")));
        assertEquals("true", this.decode(proxy.received("lobby").getFirst()).payload().get("accepted"));
        await(() -> "games".equals(this.serverOf(proxy, "alice")));

        proxy.backendMessage("alice", this.frame("games", "alice", "rnetwork", "transfer.request", List.of("alice"),
                Map.of("target_server", "nowhere")));
        assertEquals("false", this.decode(proxy.received("games").getFirst()).payload().get("accepted"));
        assertEquals("games", this.serverOf(proxy, "alice"));
    }

    @Test
    void reconnectsToTheCombatServerOnlyWithinTheWindow() throws Exception {
        // A one-second window sends bob back to games when he joins lobby right after a hit.
        final StandInProxy proxy = this.startWithPlayers(this.plugins.resolve("a"), "combat-reconnect-seconds=1");
        this.hitAndRejoin(proxy);
        assertEquals("games", this.serverOf(proxy, "bob"));

        this.hitAndRejoin(proxy);
        // The wait goes past the window, so the rejoin below keeps bob on lobby.
        Thread.sleep(1_100L);
        proxy.disconnect("bob");
        proxy.connect("bob", "lobby");
        assertEquals("lobby", this.serverOf(proxy, "bob"));

        // A window of zero seconds turns the reconnect off.
        final StandInProxy disabled = this.startWithPlayers(this.plugins.resolve("b"), "combat-reconnect-seconds=0");
        this.hitAndRejoin(disabled);
        assertEquals("lobby", this.serverOf(disabled, "bob"));
    }

    @Test
    void redisModeSharesEventsAndPresenceAcrossProxies() throws Exception {
        // A random network id keeps these Redis channels apart from any other run; the test needs
        // Redis on localhost:6379.
        this.network = "test-" + UUID.randomUUID();
        final String[] redis = {"mode=REDIS", "redis-uri=redis://localhost:6379/0", "redis-prefix=test", "network-id=" + this.network};
        final StandInProxy first = this.startRedis(this.plugins.resolve("a"), redis, "proxy-id=first");
        final StandInProxy second = this.startRedis(this.plugins.resolve("b"), redis, "proxy-id=second");
        assertTrue(first.output().getLast().contains("in REDIS mode"), String.join("\n", first.output()));
        // Lettuce and Reactor must both be relocated under com.calvelin.core.libs in the plugin's
        // class loader, or the reactive get would not return the relocated Mono.
        assertEquals("com.calvelin.core.libs.reactor.core.publisher.Mono", Class.forName(
                "com.calvelin.core.libs.lettuce.core.api.reactive.RedisStringReactiveCommands", false,
                first.pluginClassLoader()).getMethod("get", Object.class).getReturnType().getName());
        first.registerServer("lobby");
        second.registerServer("games");
        first.connect("alice", "lobby");
        second.connect("bob", "games");

        // alice is connected through first and bob through second, so delivery to games proves the
        // event crossed Redis.
        first.backendMessage("alice", this.frame("lobby", "alice", "quests", "progress", List.of("bob"), Map.of()));
        await(() -> second.received("games").size() == 1);
        assertEquals("quests", this.decode(second.received("games").getFirst()).moduleId());

        // Presence is awaited because the second proxy's players reach the first only through
        // Redis; after bob disconnects, his entry must vanish.
        await(() -> "games".equals(this.askPresence(first, "bob")));
        second.disconnect("bob");
        await(() -> this.askPresence(first, "bob") == null);

        first.stop();
        second.stop();
        this.proxies.clear();
        // Once both proxies stop, nothing may still be subscribed to the prefix:network:events
        // channel.
        final RedisClient client = RedisClient.create("redis://localhost:6379/0");
        try (var connection = client.connect()) {
            final String channel = "test:" + this.network + ":events";
            assertEquals(0L, connection.sync().pubsubNumsub(channel).get(channel));
        } finally {
            client.shutdown();
        }
    }

    @Test
    void shutdownUnregistersTheChannelAndCancelsTheTask() throws Exception {
        final StandInProxy proxy = this.startWithPlayers(this.plugins);
        // While running, the plugin holds exactly one task, and stop must cancel it.
        assertEquals(1L, proxy.activeTasks());
        proxy.stop();
        this.proxies.remove(proxy);
        assertTrue(proxy.channels().isEmpty());
        assertEquals(0L, proxy.activeTasks());
    }

    private StandInProxy start(final Path directory, final String... settings) throws Exception {
        // Settings are written only when given; otherwise a file already in the folder stays, or
        // the plugin writes its defaults.
        Files.createDirectories(directory.resolve("rcore"));
        if (settings.length > 0) {
            Files.write(directory.resolve("rcore/config.properties"), List.of(settings));
        }
        final StandInProxy proxy = new StandInProxy(JAR, directory, SECRET, this.network);
        this.proxies.add(proxy);
        proxy.start();
        return proxy;
    }

    /** Lobby with alice, games with bob and carol. */
    private StandInProxy startWithPlayers(final Path directory, final String... settings) throws Exception {
        final List<String> all = new ArrayList<>(List.of(settings));
        // The secret is added after the caller's settings.
        all.add("shared-secret=" + SECRET);
        final StandInProxy proxy = this.start(directory, all.toArray(String[]::new));
        proxy.registerServer("lobby");
        proxy.registerServer("games");
        proxy.connect("alice", "lobby");
        proxy.connect("bob", "games");
        proxy.connect("carol", "games");
        return proxy;
    }

    /** Seeds the proxy's download cache from the local Maven repository, so no registry is asked. */
    private StandInProxy startRedis(final Path directory, final String[] redis, final String proxyId) throws Exception {
        // Each line of dependencies.yml that starts with "- " is split on colons, and its second
        // and third parts name an artifact-version.jar file; matching jars on the test class path
        // are copied into the cache.
        final Path cache = Files.createDirectories(directory.resolve("rcore/libraries/velocity-redis"));
        final List<String> wanted = Files.readAllLines(Path.of(RCoreVelocityTest.class
                .getResource("/dependency/velocity/dependencies.yml").toURI())).stream()
                .filter(line -> line.startsWith("- ")).map(line -> line.substring(2).split(":"))
                .map(parts -> parts[1] + "-" + parts[2] + ".jar").toList();
        for (final String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            final Path jar = Path.of(entry);
            if (wanted.contains(jar.getFileName().toString())) {
                Files.copy(jar, cache.resolve(jar.getFileName()));
            }
        }
        final List<String> settings = new ArrayList<>(List.of(redis));
        // proxy-id and the secret go after the Redis lines.
        settings.addAll(List.of(proxyId, "shared-secret=" + SECRET));
        return this.start(directory, settings.toArray(String[]::new));
    }

    private void hitAndRejoin(final StandInProxy proxy) {
        // A combat.hit from bob on games opens the reconnect window, and the rejoin through lobby
        // then tests it.
        proxy.backendMessage("bob", this.frame("games", "bob", "rcore", "combat.hit", List.of("bob"), Map.of()));
        proxy.disconnect("bob");
        proxy.connect("bob", "lobby");
    }

    private String askPresence(final StandInProxy proxy, final String player) {
        // The count is taken before sending, so the wait below ends only on a new reply, and the
        // last reply is the one read.
        final int before = proxy.received("lobby").size();
        proxy.backendMessage("alice", this.frame("lobby", "alice", "rnetwork", "presence.request", List.of("alice"),
                Map.of("players", id(player).toString())));
        await(() -> proxy.received("lobby").size() > before);
        // Null when the reply has no entry for the player.
        return this.decode(proxy.received("lobby").getLast()).payload().get("player." + id(player));
    }

    private String serverOf(final StandInProxy proxy, final String player) {
        // Throws when the player is not connected or has no current server.
        return proxy.getPlayer(id(player)).orElseThrow().getCurrentServer().orElseThrow().getServerInfo().getName();
    }

    private byte[] frame(final String server, final String actor, final String module, final String type,
                         final List<String> recipients, final Map<String, String> payload) {
        return this.codec.encode(this.envelope(server, actor, module, type, recipients, payload));
    }

    private NetworkEventEnvelope envelope(final String server, final String actor, final String module,
                                          final String type, final List<String> recipients,
                                          final Map<String, String> payload) {
        return NetworkEventEnvelope.create(this.network, module, type, id(actor),
                recipients.stream().map(RCoreVelocityTest::id).toList(), server, 0L, payload);
    }

    private NetworkEventEnvelope decode(final byte[] frame) {
        // Replies are checked against the current network and the wall clock.
        return this.codec.decode(frame, this.network, System.currentTimeMillis());
    }

    private static UUID id(final String player) {
        // UUIDs come from StandInProxy.playerId, so the names used here match the players the
        // proxy connected.
        return StandInProxy.playerId(player);
    }

    private static void await(final BooleanSupplier condition) {
        // Ten seconds in nanoseconds, polled every 20 milliseconds; unlike PluginTest, nothing is
        // ticked while waiting.
        final long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not met in 10 seconds");
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
        }
    }
}

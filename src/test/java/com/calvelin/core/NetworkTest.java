/*
 * Runs the core plugin on a server named lobby that is linked to a proxy, and checks what the
 * lobby's ProxyService does: presence lookup, player transfer, published events and actions,
 * combat tagging and network health. Each test first calls startNetwork, which writes the proxy
 * config, starts the proxy, starts the lobby with matching network settings, links the two and
 * registers a second server named games. Players join through connect. The answer helper waits on
 * the lobby until a service future completes and then joins it. The proxy field is shared with the
 * after-each hook, which stops the proxy unless a test has already stopped it and cleared the
 * field.
 */
package com.calvelin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.core.api.combat.CombatStateService;
import com.calvelin.core.api.combat.CombatTagEnterEvent;
import com.calvelin.core.api.combat.CombatTagExitEvent;
import com.calvelin.core.api.combat.CombatTagRefreshEvent;
import com.calvelin.rnetwork.NetworkEventEnvelope;
import com.calvelin.rnetwork.NetworkHealth;
import com.calvelin.rplatform.proxy.PlayerPresenceSnapshot;
import com.calvelin.rplatform.proxy.ProxyActionEnvelope;
import com.calvelin.rplatform.proxy.ProxyActionResult;
import com.calvelin.rplatform.proxy.ProxyService;
import com.calvelin.rplatform.proxy.ProxyTransferRequest;
import com.velocitypowered.proxy.StandInProxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.standin.StandInNetwork;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The core plugin on the stand-in Paper server "lobby", joined to RCoreVelocity on the stand-in proxy. */
class NetworkTest extends PluginTest {

    /**
     * The proxy config file, the proxy constructor and the lobby's network section all receive
     * this one value, so both sides of the link hold the same secret.
     */
    static final String SECRET = "a-shared-secret-of-the-network";

    /**
     * Set by startNetwork. A test that stops the proxy itself sets this back to null, so stopProxy
     * does not stop it a second time.
     */
    StandInProxy proxy;
    StandInServer lobby;
    /**
     * Loaded from the lobby's services manager, so it is whatever the core plugin registered
     * there. It stays null if startNetwork was not called.
     */
    ProxyService service;

    /**
     * The config file is written before the proxy is constructed and started. The service is
     * looked up only after the lobby has started and been linked.
     */
    void startNetwork() throws Exception {
        final Path proxyData = Files.createDirectories(this.plugins.resolve("proxy/rcore"));
        Files.writeString(proxyData.resolve("config.properties"), "shared-secret=" + SECRET + "\n");
        this.proxy = new StandInProxy(JAR, this.plugins.resolve("proxy"), SECRET, "default");
        this.proxy.start();
        // The YAML turns networking on as server id lobby and sets the combat tag to one second,
        // so tags in the combat test expire after a short wait.
        this.lobby = this.start(this.plugins.resolve("lobby"), "network:\n  enabled: true\n  shared-secret: " + SECRET
                + "\n  server-id: lobby\ncombat:\n  tag-seconds: 1\n", JAR);
        StandInNetwork.link(this.proxy, "lobby", this.lobby);
        // games is only registered on the proxy and has no server attached, so players sent there
        // are remote from the lobby's point of view.
        this.proxy.registerServer("games");
        this.service = this.lobby.getServicesManager().load(ProxyService.class);
    }

    @AfterEach
    void stopProxy() throws Exception {
        // Null when startNetwork never ran, or when a test already stopped the proxy and cleared
        // the field.
        if (this.proxy != null) {
            this.proxy.stop();
        }
    }

    /**
     * For lobby, waits until the lobby sees the player under the UUID that StandInProxy.playerId
     * derives from the name. For any other server it returns as soon as the proxy call returns.
     */
    void connect(final String player, final String server) {
        this.proxy.connect(player, server);
        if (server.equals("lobby")) {
            await(this.lobby, () -> this.lobby.getPlayer(StandInProxy.playerId(player)) != null);
        }
    }

    <T> T answer(final CompletableFuture<T> future) {
        // Waits through await on the lobby, so the lobby keeps running while the future is
        // pending. join then returns the value, or throws if the future failed.
        await(this.lobby, future::isDone);
        return future.join();
    }

    @Test
    void presenceOfLocalAndRemotePlayersAndLocalOnlyWithoutTheProxy() throws Exception {
        this.startNetwork();
        this.connect("alice", "lobby");
        this.connect("bob", "games");
        final UUID alice = StandInProxy.playerId("alice");
        final UUID bob = StandInProxy.playerId("bob");
        // alice is local to the lobby and bob is on games, so bob's entry can only come through
        // the proxy.
        final Map<UUID, PlayerPresenceSnapshot> found = this.answer(this.service.findPresence(List.of(alice, bob)));
        assertEquals("lobby", found.get(alice).serverId());
        assertEquals("games", found.get(bob).serverId());

        // After the proxy stops, the same lookup still completes but holds only the local player
        // alice; bob is left out rather than the future failing.
        this.proxy.stop();
        this.proxy = null;
        assertEquals(Set.of(alice), this.answer(this.service.findPresence(List.of(alice, bob))).keySet());
    }

    @Test
    void transferAcceptedForAKnownServerAndRefusedForAnUnknownOne() throws Exception {
        this.startNetwork();
        this.connect("alice", "lobby");
        this.connect("carol", "lobby");
        final UUID alice = StandInProxy.playerId("alice");
        // A known target is accepted, and alice then disappears from the lobby once the proxy has
        // moved her.
        assertTrue(this.answer(this.service.requestPlayerTransfer(new ProxyTransferRequest(alice, "games", null))));
        await(this.lobby, () -> this.lobby.getPlayer(alice) == null);
        // An unknown server name completes with false rather than with a failed future.
        assertEquals(false, this.answer(this.service.requestPlayerTransfer(
                new ProxyTransferRequest(StandInProxy.playerId("carol"), "nowhere", ""))));
    }

    @Test
    void publishedEventsAndActionsReachTheirHandlers() throws Exception {
        this.startNetwork();
        this.connect("alice", "lobby");
        this.connect("carol", "lobby");
        final UUID alice = StandInProxy.playerId("alice");
        final UUID carol = StandInProxy.playerId("carol");
        final List<NetworkEventEnvelope> events = new CopyOnWriteArrayList<>();
        final List<ProxyActionEnvelope> actions = new CopyOnWriteArrayList<>();
        // Handlers are registered under the namespace quests, while the event below is published
        // as Quests. The event still arrives, so the namespace match ignores case.
        this.service.registerEventHandler("quests", "progress", event -> {
            events.add(event);
            return CompletableFuture.completedFuture(null);
        });
        this.service.registerActionHandler("quests", "reward", action -> {
            actions.add(action);
            return CompletableFuture.completedFuture(ProxyActionResult.success("rewarded"));
        });

        // accepted only reports the publish; delivery happens later, so the handler list is
        // awaited separately.
        assertTrue(this.answer(this.service.publishEvent(NetworkEventEnvelope.create("default", "Quests", "progress",
                alice, List.of(carol), "lobby", 0L, Map.of("step", "2")))).accepted());
        await(this.lobby, () -> events.size() == 1);
        assertEquals(Map.of("step", "2"), events.getFirst().payload());

        // The action names lobby as its target, so the handler registered above receives it.
        // result::toString supplies the message only if the assertion fails.
        final ProxyActionResult result = this.answer(this.service.sendAction(new ProxyActionEnvelope(UUID.randomUUID(), 2,
                "quests", "reward", carol, "lobby", "lobby", "", Map.of("amount", "5"), System.currentTimeMillis())));
        assertTrue(result.success(), result::toString);
        await(this.lobby, () -> actions.size() == 1);
        assertEquals(List.of(carol, Map.of("amount", "5")), List.of(actions.getFirst().playerUuid(), actions.getFirst().payload()));
    }

    @Test
    void fightersAreTaggedReportedAndSentBackToTheFight() throws Exception {
        this.startNetwork();
        this.connect("alice", "lobby");
        this.connect("carol", "lobby");
        final UUID alice = StandInProxy.playerId("alice");
        final UUID carol = StandInProxy.playerId("carol");
        final List<String> fired = new CopyOnWriteArrayList<>();
        this.lobby.registerEvents(new Listener() {
            @EventHandler
            public void enter(final CombatTagEnterEvent event) {
                fired.add("enter " + event.playerId());
            }

            @EventHandler
            public void refresh(final CombatTagRefreshEvent event) {
                fired.add("refresh " + event.playerId());
            }

            @EventHandler
            public void exit(final CombatTagExitEvent event) {
                fired.add(event.reason() + " " + event.playerId());
            }
        }, this.lobby.getPlugin("RCore"));
        final CombatStateService combat = this.lobby.getServicesManager().load(CombatStateService.class);

        this.lobby.hit("alice", "carol", false);
        this.lobby.hit("carol", "alice", true);
        // The recorded order shows that each hit tags the victim before the attacker, and carol's
        // return hit refreshes both existing tags.
        assertEquals(List.of("enter " + carol, "enter " + alice, "refresh " + alice, "refresh " + carol), fired);
        // remaining for carol is positive and at most the one-second tag length set in
        // startNetwork.
        assertTrue(combat.isTagged(alice) && combat.remaining(carol).compareTo(Duration.ofSeconds(1)) <= 0
                && !combat.remaining(carol).isZero());
        this.lobby.tick(2);

        // Disconnecting carol while she is tagged ends her tag with reason LOGOUT. Exit events are
        // recorded as reason, then player.
        this.proxy.disconnect("carol");
        await(this.lobby, () -> fired.contains("LOGOUT " + carol));
        // Although carol connects to games, the wait ends only once the lobby has her again, which
        // is the return to the fight that the test name describes.
        this.proxy.connect("carol", "games");
        await(this.lobby, () -> this.lobby.getPlayer(carol) != null);

        // alice's tag has not been refreshed since the two hits, so it ends with reason EXPIRED
        // once its one second has passed.
        await(this.lobby, () -> fired.contains("EXPIRED " + alice));
        assertTrue(!combat.isTagged(alice));
        // A fresh hit tags alice again, and the kill ends that tag with reason DEATH. It is
        // checked without await, so the exit event is recorded during the kill.
        this.lobby.hit("carol", "alice", false);
        this.lobby.consoleLine("kill alice");
        assertTrue(fired.contains("DEATH " + alice));
    }

    @Test
    void healthIsConnectedAfterTrafficAndNoServiceWhenDisabled() throws Exception {
        this.startNetwork();
        // Right after startup, with no traffic through the proxy, health is DEGRADED. One presence
        // lookup for the remote player bob is enough to make it CONNECTED.
        assertEquals(NetworkHealth.State.DEGRADED, this.service.networkHealth().state());
        this.connect("alice", "lobby");
        this.connect("bob", "games");
        this.answer(this.service.findPresence(StandInProxy.playerId("bob")));
        assertEquals(NetworkHealth.State.CONNECTED, this.service.networkHealth().state());

        // A server with networking disabled registers no ProxyService at all, so load returns
        // null.
        final StandInServer off = this.start(this.plugins.resolve("off"), "network:\n  enabled: false\n  shared-secret: "
                + SECRET + "\n", JAR);
        assertNull(off.getServicesManager().load(ProxyService.class));
    }
}

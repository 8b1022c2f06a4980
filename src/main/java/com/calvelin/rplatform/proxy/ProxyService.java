package com.calvelin.rplatform.proxy;

import com.calvelin.rnetwork.NetworkEventEnvelope;
import com.calvelin.rnetwork.NetworkEventHandler;
import com.calvelin.rnetwork.NetworkEventSubscription;
import com.calvelin.rnetwork.NetworkHealth;
import com.calvelin.rnetwork.PublishResult;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * A backend's link to the proxy network: presence, transfers, cross-server actions and network
 * events. Offered in the ServicesManager.
 */
public interface ProxyService {

    boolean isAvailable();

    int protocolVersion();

    @NotNull String channelName();

    /**
     * Where a player is on the network; empty when the player is not found.
     */
    @NotNull CompletableFuture<Optional<PlayerPresenceSnapshot>> findPresence(@NotNull UUID playerUuid);

    /**
     * Where the players are; players not found are left out.
     */
    @NotNull CompletableFuture<Map<UUID, PlayerPresenceSnapshot>> findPresence(@NotNull Collection<UUID> playerUuids);

    /**
     * Asks the proxy to move a player; true when the proxy accepted.
     */
    @NotNull CompletableFuture<Boolean> requestPlayerTransfer(@NotNull ProxyTransferRequest request);

    /**
     * Sends an action to the server that holds its player.
     */
    @NotNull CompletableFuture<ProxyActionResult> sendAction(@NotNull ProxyActionEnvelope envelope);

    void registerActionHandler(@NotNull String moduleId, @NotNull String actionId, @NotNull ProxyActionHandler handler);

    void unregisterActionHandler(@NotNull String moduleId, @NotNull String actionId);

    @NotNull PendingArrivalActionStore pendingArrivals();

    @NotNull NetworkHealth networkHealth();

    @NotNull CompletableFuture<PublishResult> publishEvent(@NotNull NetworkEventEnvelope envelope);

    /**
     * Registers the handler of one module's event type; closing the subscription removes it.
     */
    @NotNull NetworkEventSubscription registerEventHandler(@NotNull String moduleId, @NotNull String eventType,
                                                           @NotNull NetworkEventHandler handler);
}

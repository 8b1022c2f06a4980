package com.calvelin.rplatform.proxy;

import java.util.Objects;
import java.util.UUID;

/**
 * A request to move a player to another server.
 *
 * @param playerUuid the player
 * @param targetServerId the server's name on the proxy
 * @param actionToken token of an action to run on arrival, empty for none
 */
public record ProxyTransferRequest(UUID playerUuid, String targetServerId, String actionToken) {

    public ProxyTransferRequest {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(targetServerId, "targetServerId");
        actionToken = Objects.requireNonNullElse(actionToken, "");
    }
}

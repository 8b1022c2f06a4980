package com.calvelin.rplatform.proxy;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * An action for the server that holds a player.
 *
 * @param requestId id of the request, also the id of the network event that carries it
 * @param protocolVersion network protocol version
 * @param moduleId module the action belongs to
 * @param actionId the action
 * @param playerUuid the player the action is about
 * @param sourceServerId the sending server
 * @param targetServerId the receiving server
 * @param actionToken token tying the action to a transfer, empty for none
 * @param payload the action's values
 * @param createdAtEpochMilli when the action was made
 */
public record ProxyActionEnvelope(UUID requestId, int protocolVersion, String moduleId, String actionId, UUID playerUuid,
                                  String sourceServerId, String targetServerId, String actionToken,
                                  Map<String, String> payload, long createdAtEpochMilli) {

    public ProxyActionEnvelope {
        Objects.requireNonNull(requestId, "requestId");
        Objects.requireNonNull(moduleId, "moduleId");
        Objects.requireNonNull(actionId, "actionId");
        Objects.requireNonNull(playerUuid, "playerUuid");
        payload = Map.copyOf(payload);
    }
}

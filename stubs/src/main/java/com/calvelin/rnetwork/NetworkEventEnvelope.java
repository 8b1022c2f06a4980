/*
 * Stand-in: small working replacement of the network event envelope of the maker's com.calvelin.rnetwork
 * library, which cannot be had here. Written from its callers in this project.
 */
package com.calvelin.rnetwork;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * One network event as it crosses backends and proxies.
 *
 * @param expiresAtEpochMilli when the event stops being valid, 0 for the codec's default window
 */
public record NetworkEventEnvelope(UUID eventId, int protocolVersion, String networkId, String moduleId,
                                   String eventType, UUID actorUuid, List<UUID> recipientUuids,
                                   String sourceServerId, long expiresAtEpochMilli, Map<String, String> payload,
                                   long createdAtEpochMilli) {

    /** Protocol version this library speaks. */
    public static final int PROTOCOL_VERSION = 2;

    public NetworkEventEnvelope {
        Objects.requireNonNull(eventId, "eventId");
        Objects.requireNonNull(actorUuid, "actorUuid");
        for (final String value : new String[] {networkId, moduleId, eventType, sourceServerId}) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("Envelope ids cannot be blank");
            }
        }
        recipientUuids = List.copyOf(recipientUuids);
        payload = Map.copyOf(payload);
    }

    /** A new event with a random id, created now. */
    public static NetworkEventEnvelope create(final String networkId, final String moduleId, final String eventType,
                                              final UUID actorUuid, final List<UUID> recipientUuids,
                                              final String sourceServerId, final long expiresAtEpochMilli,
                                              final Map<String, String> payload) {
        return new NetworkEventEnvelope(UUID.randomUUID(), PROTOCOL_VERSION, networkId, moduleId, eventType, actorUuid,
                recipientUuids, sourceServerId, expiresAtEpochMilli, payload, System.currentTimeMillis());
    }
}

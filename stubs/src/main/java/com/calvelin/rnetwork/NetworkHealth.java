/*
 * Stand-in: part of the small working replacement of the maker's com.calvelin.rnetwork library.
 */
package com.calvelin.rnetwork;

/** State of one node's network transport. */
public record NetworkHealth(State state, String transport, String nodeId, int protocolVersion,
                            long lastSuccessEpochMilli, long lastLatencyMillis, String detail) {

    public enum State {
        CONNECTED,
        DEGRADED,
        DISABLED
    }
}

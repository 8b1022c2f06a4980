package com.calvelin.core.central.presence;

/**
 * Lifecycle state for {@link ConnectivityManager}.
 *
 * <pre>
 *      IDLE
 *       │ connect()
 *       ▼
 *  CONNECTING
 *       │ success ⇒ CONNECTED  ──── heartbeat ok ⇒ CONNECTED
 *       │ auth fail ⇒ IDLE     ──── heartbeat fail ⇒ DEGRADED (breaker open)
 *       │ transient ⇒ IDLE                             │
 *       │                                              │ recovery ⇒ CONNECTED
 *       │ disconnect()                                 │
 *       ▼
 *  DISCONNECTING
 *       │
 *       ▼
 * DISCONNECTED  ◄──── shutdown()
 * </pre>
 */
public enum ConnectionState {
    /** No connection and no attempt in flight. */
    IDLE,
    /** Connect in progress. */
    CONNECTING,
    /** Server reported success and heartbeats are flowing. */
    CONNECTED,
    /**
     * Connected but heartbeats have been failing long enough to open the
     * circuit breaker. Still probed periodically via the breaker's
     * {@code HALF_OPEN} state — recovers automatically back to
     * {@link #CONNECTED} on the next successful heartbeat.
     */
    DEGRADED,
    /** Disconnect in flight. */
    DISCONNECTING,
    /** Connection torn down. */
    DISCONNECTED;

    /** @return {@code true} if this state represents a terminal condition */
    public boolean isTerminal() {
        // DISCONNECTED is the only terminal state. IDLE still allows connect() and wakeup().
        return this == DISCONNECTED;
    }

    /** @return {@code true} if this state is a live connection (CONNECTED or DEGRADED) */
    public boolean isLive() {
        // This gates heartbeat ticks and the shutdown notification. DEGRADED still counts as live
        // so its heartbeats can probe for recovery.
        return this == CONNECTED || this == DEGRADED;
    }
}

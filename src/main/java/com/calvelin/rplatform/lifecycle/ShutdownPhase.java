package com.calvelin.rplatform.lifecycle;

/**
 * Phases of a shutdown, run in declaration order.
 */
public enum ShutdownPhase {
    /**
     * Work producers such as schedulers stop first, so nothing new starts while the rest closes.
     */
    PRODUCERS
}

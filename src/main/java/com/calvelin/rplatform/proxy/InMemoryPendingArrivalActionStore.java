package com.calvelin.rplatform.proxy;

/**
 * A pending arrival store kept in memory.
 */
public final class InMemoryPendingArrivalActionStore implements PendingArrivalActionStore {
}

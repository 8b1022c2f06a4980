package com.calvelin.rplatform.proxy;

/**
 * Actions waiting for a player's arrival after a transfer.
 */
public interface PendingArrivalActionStore {
}

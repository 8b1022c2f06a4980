/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.proxy;

/** A pending move of a player to another server. */
public interface ConnectionRequestBuilder {

    /** Starts the move without waiting for its outcome. */
    void fireAndForget();
}

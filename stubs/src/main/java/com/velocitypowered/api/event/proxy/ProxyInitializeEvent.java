/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.event.proxy;

/** Fired once the proxy has started. */
public final class ProxyInitializeEvent {
}

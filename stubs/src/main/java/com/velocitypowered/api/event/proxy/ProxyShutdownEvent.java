/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.event.proxy;

/** Fired when the proxy stops. */
public final class ProxyShutdownEvent {
}

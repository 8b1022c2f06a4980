/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.proxy.server;

/** A backend server known to the proxy. */
public interface RegisteredServer {

    ServerInfo getServerInfo();
}

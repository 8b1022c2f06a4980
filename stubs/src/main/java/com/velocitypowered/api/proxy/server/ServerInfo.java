/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.proxy.server;

/** Name of a backend server. */
public record ServerInfo(String getName) {
}

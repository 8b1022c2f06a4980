/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.proxy.messages;

/** Names a plugin-message channel. */
public interface ChannelIdentifier {

    String getId();
}

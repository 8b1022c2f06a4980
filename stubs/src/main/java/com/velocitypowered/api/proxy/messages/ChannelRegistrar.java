/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.proxy.messages;

/** The plugin-message channels the proxy listens on. */
public interface ChannelRegistrar {

    void register(ChannelIdentifier... identifiers);

    void unregister(ChannelIdentifier... identifiers);
}

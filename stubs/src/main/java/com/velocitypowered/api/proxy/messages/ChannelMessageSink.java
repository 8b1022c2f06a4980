/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.proxy.messages;

/** Something the proxy sends plugin messages to. */
public interface ChannelMessageSink {

    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}

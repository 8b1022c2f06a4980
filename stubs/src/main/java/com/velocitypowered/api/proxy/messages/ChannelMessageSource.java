/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.proxy.messages;

/** Something that sends plugin messages to the proxy. */
public interface ChannelMessageSource {
}

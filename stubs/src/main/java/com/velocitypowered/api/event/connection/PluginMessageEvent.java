/*
 * Stand-in: plain stand-in of the Velocity API (which cannot be had here), members this project calls only.
 */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

/** A plugin message passing the proxy; unless handled it is forwarded to the other side. */
public final class PluginMessageEvent {

    private final ChannelMessageSource source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(final ChannelMessageSource source, final ChannelIdentifier identifier, final byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data.clone();
    }

    public ChannelMessageSource getSource() {
        return this.source;
    }

    public ChannelIdentifier getIdentifier() {
        return this.identifier;
    }

    public byte[] getData() {
        return this.data.clone();
    }

    public ForwardResult getResult() {
        return this.result;
    }

    public void setResult(final ForwardResult result) {
        this.result = result;
    }

    /** Whether the message goes on to the other side. */
    public record ForwardResult(boolean isAllowed) {

        public static ForwardResult forward() {
            return new ForwardResult(true);
        }

        public static ForwardResult handled() {
            return new ForwardResult(false);
        }
    }
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.event;

/** An event; each event class keeps its listeners in a static HandlerList. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(final boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return this.async;
    }

    public abstract HandlerList getHandlers();
}

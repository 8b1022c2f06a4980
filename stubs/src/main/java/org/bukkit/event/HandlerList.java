/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** The listeners of one event class. */
public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** One listener method, bound to its listener. */
    public record Registered(Listener listener, Plugin plugin, Consumer<Event> executor) {
    }

    public void register(final Registered registered) {
        this.handlers.add(registered);
    }

    public List<Registered> handlers() {
        return this.handlers;
    }

    public static void unregisterAll(final Listener listener) {
        ALL.forEach(list -> list.handlers.removeIf(registered -> registered.listener() == listener));
    }

    public static void unregisterAll(final Plugin plugin) {
        ALL.forEach(list -> list.handlers.removeIf(registered -> registered.plugin() == plugin));
    }
}

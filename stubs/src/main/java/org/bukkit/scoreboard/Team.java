/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

/** Entries that share a prefix. */
public interface Team {

    String getName();

    void addEntry(String entry);

    boolean removeEntry(String entry);

    Set<String> getEntries();

    void prefix(Component prefix);

    void unregister();
}

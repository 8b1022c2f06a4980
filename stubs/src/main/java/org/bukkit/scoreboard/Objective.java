/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;

/** A named set of scores. */
public interface Objective {

    void setDisplaySlot(DisplaySlot slot);

    void numberFormat(NumberFormat format);

    void displayName(Component displayName);

    Score getScore(String entry);

    void unregister();
}

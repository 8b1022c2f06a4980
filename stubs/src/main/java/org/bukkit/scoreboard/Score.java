/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

/** The score of one entry. */
public interface Score {

    boolean isScoreSet();

    int getScore();

    void setScore(int score);

    void numberFormat(NumberFormat format);
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.scoreboard;

/** Makes scoreboards. */
public interface ScoreboardManager {

    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}

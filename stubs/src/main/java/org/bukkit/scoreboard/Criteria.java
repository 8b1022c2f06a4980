/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.scoreboard;

/** What an objective counts. */
public interface Criteria {

    /** Set by plugins only. */
    Criteria DUMMY = () -> "dummy";

    String getName();
}

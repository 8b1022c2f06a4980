/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

/** Objectives, teams and scores shown to the players that have this scoreboard. */
public interface Scoreboard {

    Set<Objective> getObjectives();

    Set<Team> getTeams();

    Objective registerNewObjective(String name, Criteria criteria, Component displayName);

    Team registerNewTeam(String name);

    void resetScores(String entry);

    Team getTeam(String name);

    Objective getObjective(String name);
}

/*
 * Stand-in: a scoreboard of the stand-in Paper server, with objectives, scores and teams; it renders its sidebar as
 * plain text.
 */
package org.bukkit.standin;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class StandInScoreboard implements Scoreboard {

    private final Map<String, Board> objectives = new LinkedHashMap<>();
    private final Map<String, Group> teams = new LinkedHashMap<>();

    /** The sidebar as shown: title, then the lines by descending score; empty when none is shown. */
    List<String> sidebar() {
        final Board board = this.objectives.values().stream().filter(value -> value.slot == DisplaySlot.SIDEBAR)
                .findFirst().orElse(null);
        final List<String> shown = new ArrayList<>();
        if (board != null) {
            shown.add(plain(board.displayName));
            board.scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                    .forEach(entry -> shown.add(this.teams.values().stream().filter(team -> team.entries.contains(entry.getKey()))
                            .map(team -> plain(team.prefix)).findFirst().orElse("")
                            + entry.getKey().replaceAll("\u00A7.", "")));
        }
        return shown;
    }

    private static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public Set<Objective> getObjectives() {
        return Set.copyOf(this.objectives.values());
    }

    @Override
    public Set<Team> getTeams() {
        return Set.copyOf(this.teams.values());
    }

    @Override
    public Objective registerNewObjective(final String name, final Criteria criteria, final Component displayName) {
        if (this.objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name " + name + " already exists");
        }
        final Board board = new Board(name, displayName);
        this.objectives.put(name, board);
        return board;
    }

    @Override
    public Team registerNewTeam(final String name) {
        if (this.teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name " + name + " is already in use");
        }
        final Group team = new Group(name);
        this.teams.put(name, team);
        return team;
    }

    @Override
    public void resetScores(final String entry) {
        this.objectives.values().forEach(board -> board.scores.remove(entry));
    }

    @Override
    public Team getTeam(final String name) {
        return this.teams.get(name);
    }

    @Override
    public Objective getObjective(final String name) {
        return this.objectives.get(name);
    }

    private final class Board implements Objective {

        private final String name;
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private Component displayName;
        private DisplaySlot slot;

        Board(final String name, final Component displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public void setDisplaySlot(final DisplaySlot slot) {
            // Each objective keeps its own slot, so several may claim the sidebar and the first
            // registered is shown; in vanilla a slot holds one objective, and setting it replaces
            // the previous one.
            this.slot = slot;
        }

        @Override
        public void numberFormat(final NumberFormat format) {
            // numbers are not printed
        }

        @Override
        public void displayName(final Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public Score getScore(final String entry) {
            return new Score() {
                @Override
                public boolean isScoreSet() {
                    return Board.this.scores.containsKey(entry);
                }

                @Override
                public int getScore() {
                    return Board.this.scores.getOrDefault(entry, 0);
                }

                @Override
                public void setScore(final int score) {
                    Board.this.scores.put(entry, score);
                }

                @Override
                public void numberFormat(final NumberFormat format) {
                    // numbers are not printed
                }
            };
        }

        @Override
        public void unregister() {
            StandInScoreboard.this.objectives.remove(this.name);
        }
    }

    private final class Group implements Team {

        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private Component prefix = Component.empty();

        Group(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public void addEntry(final String entry) {
            // An entry may sit in several teams here; in vanilla, adding it to a team takes it out
            // of its previous team on the same scoreboard.
            this.entries.add(entry);
        }

        @Override
        public boolean removeEntry(final String entry) {
            return this.entries.remove(entry);
        }

        @Override
        public Set<String> getEntries() {
            return Set.copyOf(this.entries);
        }

        @Override
        public void prefix(final Component prefix) {
            this.prefix = prefix;
        }

        @Override
        public void unregister() {
            StandInScoreboard.this.teams.remove(this.name);
        }
    }
}

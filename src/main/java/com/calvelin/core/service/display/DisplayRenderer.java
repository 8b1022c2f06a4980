/*
 * Keeps one player's sidebar and bossbar state between calls and pushes only the differences to
 * the Bukkit scoreboard and Adventure boss bars. sidebar claims a new scoreboard only when the
 * player is on an empty main scoreboard, then draws up to 15 rows as teams whose prefixes hold the
 * text. It yields and reports "external" when the player's board is switched or the owned board
 * gains objectives, teams or entries it did not create. releaseSidebar and close undo the claim
 * and restore the earlier board, while retry clears the flag that yielded reports. bossbars keeps
 * bars in the given provider order and rebuilds the visible list only when that order changes.
 */
package com.calvelin.core.service.display;

import com.calvelin.core.api.display.DisplaySnapshot;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/** Owner of a player's sidebar/bossbar resources; redundant updates and unchanged lines are skipped. */
public final class DisplayRenderer {
    /**
     * Used both to register the objective and to check it is still the registered one before
     * unregistering it.
     */
    private static final String OBJECTIVE = "rcore_hud";
    private final boolean sidebarSupported;
    public record Content(String provider, DisplaySnapshot snapshot) { }
    /**
     * Key order mirrors the last provider list passed to bossbars and is compared against each new
     * one.
     */
    private final LinkedHashMap<String, BossBar> bars = new LinkedHashMap<>();
    /**
     * Last snapshot applied per provider, used to skip bar updates whose content is equal.
     */
    private final Map<String, DisplaySnapshot> barContent = new HashMap<>();
    /**
     * Non-null exactly while this renderer holds a claimed board; previous is the board the player
     * had at claim time, restored on release.
     */
    private Scoreboard owned;
    private Scoreboard previous;
    private Objective objective;
    /**
     * Row index to the team holding that row's synthetic entry; foreignContent also uses it to
     * recognize this renderer's own teams.
     */
    private final Map<Integer, Team> lines = new HashMap<>();
    /**
     * Null forces every title, prefix and score to be rewritten on the next draw.
     */
    private DisplaySnapshot lastSidebar;
    /**
     * Set whenever the renderer yields; cleared only by a fresh claim or by retry, and sidebar
     * itself does not read it.
     */
    private boolean externalOwner;

    /**
     * @param sidebarSupported whether sidebar rendering is supported.
     */
    public DisplayRenderer(boolean sidebarSupported) {
        this.sidebarSupported = sidebarSupported;
    }

    /**
     * Installs and diffs the RCore sidebar, or restores the prior scoreboard when hidden.
     *
     * @return {@code visible}, {@code hidden}, {@code external} or {@code unsupported}.
     */
    public String sidebar(Player player, DisplaySnapshot content) {
        if (!sidebarSupported) return "unsupported";
        if (content == null) {
            releaseSidebar(player);
            return "hidden";
        }
        // Scoreboards are exclusive: commit only to our own board, never replace a foreign board.
        if (owned != null && player.getScoreboard() != owned) {
            cleanupOwned();
            previous = null;
            externalOwner = true;
            return "external";
        }
        if (owned == null) {
            ScoreboardManager manager = Bukkit.getScoreboardManager();
            if (manager == null) return "unsupported";
            Scoreboard current = player.getScoreboard();
            // Only an untouched main scoreboard counts as free; any objective or team on it means
            // another system is using the sidebar.
            boolean clear = current == manager.getMainScoreboard()
                && current.getObjectives().isEmpty() && current.getTeams().isEmpty();
            if (!clear) {
                externalOwner = true;
                return "external";
            }
            externalOwner = false;
            previous = current;
            owned = manager.getNewScoreboard();
            objective = owned.registerNewObjective(OBJECTIVE, Criteria.DUMMY, content.title());
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            // Blank number format hides the score numbers that only serve to order the rows.
            objective.numberFormat(NumberFormat.blank());
            player.setScoreboard(owned);
        }
        // Checked on every call, including right after claiming, because another system may add
        // content to our board at any time.
        if (foreignContent()) {
            // Another system changed the claimed board; yield without restoring over that change.
            cleanupOwned();
            previous = null;
            externalOwner = true;
            return "external";
        }
        // An equal snapshot means every row already matches, so nothing is sent.
        if (content.equals(lastSidebar)) return "visible";
        if (lastSidebar == null || !content.title().equals(lastSidebar.title())) {
            objective.displayName(content.title());
        }
        // Rows are fixed at 15; row i uses team "rch"+i and entry(i), and lines beyond the 15th
        // are ignored.
        for (int index = 0; index < 15; index++) {
            String entry = entry(index);
            if (index < content.lines().size()) {
                Team team = lines.get(index);
                if (team == null) {
                    team = owned.registerNewTeam("rch" + index);
                    team.addEntry(entry);
                    lines.put(index, team);
                }
                Component line = content.lines().get(index);
                if (lastSidebar == null || index >= lastSidebar.lines().size()
                    || !line.equals(lastSidebar.lines().get(index))) team.prefix(line);
                Score score = objective.getScore(entry);
                // Scores count down so the first line sorts to the top: three lines get scores 3,
                // 2 and 1.
                int value = content.lines().size() - index;
                if (!score.isScoreSet() || score.getScore() != value) {
                    score.numberFormat(NumberFormat.blank());
                    score.setScore(value);
                }
            } else if (lines.containsKey(index)) {
                Team team = lines.remove(index);
                team.unregister();
                owned.resetScores(entry);
            }
        }
        // Recorded only after the full pass, so the next diff compares against what was actually
        // drawn.
        lastSidebar = content;
        return "visible";
    }

    /** Reconciles ordered bossbars; contents of continuing bars update only when changed. */
    public void bossbars(Player player, List<Content> content) {
        List<String> order = content.stream().map(Content::provider).toList();
        // Any change in membership or order hides all bars, reuses BossBar objects for providers
        // that remain, creates new ones from their snapshot, and re-shows them in the new order.
        if (!new ArrayList<>(bars.keySet()).equals(order)) {
            bars.values().forEach(player::hideBossBar);
            LinkedHashMap<String, BossBar> retained = new LinkedHashMap<>();
            for (Content item : content) {
                BossBar bar = bars.get(item.provider());
                if (bar == null) bar = BossBar.bossBar(item.snapshot().title(), item.snapshot().progress(),
                    item.snapshot().color(), item.snapshot().overlay());
                retained.put(item.provider(), bar);
            }
            bars.clear();
            bars.putAll(retained);
            // Forgetting removed providers means a provider that returns later gets its snapshot
            // applied again.
            barContent.keySet().retainAll(order);
            bars.values().forEach(player::showBossBar);
        }
        for (Content item : content) {
            // put returns the previous snapshot; a new provider gets null and is always written.
            DisplaySnapshot old = barContent.put(item.provider(), item.snapshot());
            if (item.snapshot().equals(old)) continue;
            BossBar bar = bars.get(item.provider());
            bar.name(item.snapshot().title());
            bar.progress(item.snapshot().progress());
            bar.color(item.snapshot().color());
            bar.overlay(item.snapshot().overlay());
        }
    }
    /** Removes every RCore-owned sidebar resource and restores the saved scoreboard if it was left untouched. */
    public void releaseSidebar(Player player) {
        if (owned == null) return;
        // Evaluated before cleanupOwned, which clears owned and would make foreignContent return
        // false.
        boolean restore = player.getScoreboard() == owned && !foreignContent();
        Scoreboard original = previous;
        cleanupOwned();
        previous = null;
        if (restore && original != null) player.setScoreboard(original);
    }

    /**
     * Foreign means any objective other than ours, any team not in lines, or any team entry other
     * than its row's single synthetic entry.
     */
    private boolean foreignContent() {
        if (owned == null) return false;
        if (owned.getObjectives().stream().anyMatch(value -> !value.equals(objective))) return true;
        return owned.getTeams().stream().anyMatch(team -> !lines.containsValue(team)
            || team.getEntries().stream().anyMatch(entry -> !isOwnedEntry(team, entry)));
    }

    private boolean isOwnedEntry(Team team, String candidate) {
        return lines.entrySet().stream().anyMatch(line -> line.getValue().equals(team)
            && entry(line.getKey()).equals(candidate));
    }

    /**
     * Removes only our entries from teams still registered under their name, unregisters a team
     * once it is empty, and leaves previous, externalOwner and the player's board to the callers.
     */
    private void cleanupOwned() {
        if (owned == null) return;
        for (Map.Entry<Integer, Team> line : lines.entrySet()) {
            Team team = line.getValue();
            if (!team.equals(owned.getTeam(team.getName()))) continue;
            team.removeEntry(entry(line.getKey()));
            if (team.getEntries().isEmpty()) team.unregister();
        }
        if (objective != null && objective.equals(owned.getObjective(OBJECTIVE)))
            objective.unregister();
        lines.clear();
        objective = null;
        owned = null;
        lastSidebar = null;
    }

    /**
     * Produces deterministic synthetic entries so up to all 15 rows remain unique.
     */
    private static String entry(int index) {
        // Integer.toHexString gives a single distinct digit for each row index 0 to 14, so each
        // row's entry string is unique.
        return "\u00A7" + Integer.toHexString(index) + "\u00A7r\u00A70";
    }

    /** Clears the yielded state so the sidebar can be claimed again. */
    public void retry() {
        externalOwner = false;
    }

    /** @return whether another sidebar owner currently suppresses this renderer. */
    public boolean yielded() {
        return externalOwner;
    }

    /** @return the number of bossbars currently shown to the player. */
    public int barCount() {
        return bars.size();
    }

    /** Removes all owned display resources during session cleanup. */
    public void close(Player player) {
        // Restores the sidebar first, then hides and forgets every bar.
        releaseSidebar(player);
        bars.values().forEach(player::hideBossBar);
        bars.clear();
        barContent.clear();
    }
}

/*
 * Decides which providers occupy one display channel at a given time from candidates, timed event
 * offers and the channel's preferences. Between calls it remembers only a rotation state per
 * channel and the last automatic winner per channel. select keeps available, enabled candidates
 * and reserves protected fixed bossbar slots in pinned and cycle modes. It fills the remaining
 * slots by mode, then lets queued offers override or displace slots. Every addition goes through
 * add, which lets a provider appear once and at most one provider per non-blank group hold a slot.
 * Cycle advances a rotation on time deadlines and pushes its deadline back by any paused time.
 */
package com.calvelin.core.service.display;

import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayPreferences;
import com.calvelin.core.api.display.DisplaySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Arbitration for priority, transient, fixed/pinned/cycle and stack selection. */
public final class DisplaySelector {
    /**
     * Marks slots filled by an offer; later offers never displace them.
     */
    private static final String EVENT_REASON = "event";

    /** @param group mutual-exclusion category, or blank when not constrained. */
    public record Candidate(String id, int priority, String group, boolean available,
        boolean baseEligible, DisplayPreferences.Provider settings) { }

    public record Offer(String provider, String event, String subject, boolean important,
        int priority, long createdAt, long expiresAt, DisplaySnapshot content) { }

    /**
     * override is null for base slots and holds the offer's content for event slots; protectedSlot
     * is true only for fixed slots.
     */
    public record Slot(String provider, DisplaySnapshot override, String reason, boolean protectedSlot) { }

    /**
     * Ordered slot assignments and the deterministic reason, or {@code unavailable}.
     */
    public record Selection(List<Slot> slots, String reason) {
        /** Defensively copies the returned assignment list. */
        public Selection {
            slots = List.copyOf(slots);
        }
    }

    /**
     * Highest priority first, then lowest order, then id.
     */
    private static final Comparator<Candidate> ORDER = Comparator
        .comparingInt(Candidate::priority).reversed()
        .thenComparingInt(c -> c.settings().order()).thenComparing(Candidate::id);
    /**
     * One rotation per channel, created in CYCLE mode and dropped when the mode changes or the
     * channel is off.
     */
    private final Map<DisplayChannel, Cycle> cycles = new EnumMap<>(DisplayChannel.class);
    private final Map<DisplayChannel, String> automaticSelections
        = new EnumMap<>(DisplayChannel.class);

    /**
     * Arbitrates one channel without showing or hiding anything; only cycle and automatic state is updated.
     */
    public Selection select(DisplayChannel channel, DisplayPreferences.Channel settings,
        List<Candidate> input, List<Offer> offers, long now, boolean paused) {
        // OFF clears the rotation but keeps the remembered automatic winner.
        if (settings.mode() == DisplayPreferences.Mode.OFF) {
            cycles.remove(channel);
            return new Selection(List.of(), "off");
        }
        // byId holds only available, enabled candidates; slots only ever name these ids, so byId
        // lookups on slot providers find a candidate.
        List<Candidate> available = input.stream()
            .filter(c -> c.available() && c.settings().enabled()).sorted(ORDER).toList();
        Map<String, Candidate> byId = new HashMap<>();
        available.forEach(c -> byId.put(c.id(), c));
        // NONE drops all offers and IMPORTANT keeps only important ones; the rest sort important
        // first, then higher priority, then older createdAt, then provider id.
        List<Offer> interruptions = offers.stream()
            .filter(o -> o.expiresAt() > now && byId.containsKey(o.provider()))
            .filter(o -> settings.interruptions() != DisplayPreferences.Interruptions.NONE)
            .filter(o -> settings.interruptions() != DisplayPreferences.Interruptions.IMPORTANT
                || o.important())
            .sorted(Comparator.comparing(Offer::important).reversed()
                .thenComparing(Comparator.comparingInt(Offer::priority).reversed())
                .thenComparingLong(Offer::createdAt).thenComparing(Offer::provider)).toList();
        // The scoreboard always gets one slot, so even STACK shows a single provider there.
        int cap = channel == DisplayChannel.SCOREBOARD ? 1 : settings.maxBars();
        List<Slot> slots = new ArrayList<>();
        if (channel == DisplayChannel.BOSSBAR && (settings.mode() == DisplayPreferences.Mode.PINNED
            || settings.mode() == DisplayPreferences.Mode.CYCLE)) {
            // Fixed entries stop at cap - 1, leaving room for the mode's own pick: maxBars 3
            // allows two fixed bars, and a cap of 1 allows none.
            for (String id : settings.fixed()) {
                if (byId.containsKey(id) && slots.size() < cap - 1) add(slots,
                    new Slot(id, null, "fixed", true), byId);
            }
        }
        // Base candidates exclude providers already fixed and any sharing a non-blank group with a
        // fixed slot.
        List<Candidate> base = available.stream().filter(Candidate::baseEligible)
            .filter(c -> slots.stream().noneMatch(slot -> slot.provider()
                .equals(c.id()) || !c.group().isBlank()
                && c.group().equals(byId.get(slot.provider()).group()))).toList();
        // True when some offer's provider is neither fixed nor grouped with a fixed slot; it only
        // pauses the rotation below.
        boolean eventCanInterrupt = interruptions.stream().anyMatch(queuedOffer -> slots.stream()
            .noneMatch(slot -> slot.provider().equals(queuedOffer.provider())
                || !byId.get(queuedOffer.provider()).group().isBlank()
                && byId.get(queuedOffer.provider()).group().equals(byId.get(slot.provider()).group())));
        switch (settings.mode()) {
            case PINNED -> {
                // The pinned id needs only availability, not baseEligible; otherwise the fallback
                // applies, and AUTOMATIC uses the base list.
                String id = byId.containsKey(settings.pinned()) ? settings.pinned()
                    : switch (settings.fallback()) {
                    case HIDE -> null;
                    case PROVIDER -> byId.containsKey(settings.fallbackProvider())
                        ? settings.fallbackProvider() : null;
                    case AUTOMATIC -> automatic(channel, base);
                };
                if (id != null) add(slots, new Slot(id, null, "pinned", false), byId);
            }
            case AUTOMATIC -> {
                String id = automatic(channel, base);
                if (id != null) add(slots, new Slot(id, null, "automatic", false), byId);
            }
            case CYCLE -> {
                // distinctGroups runs on the ORDER-sorted list, so each group keeps its
                // highest-ranked cycle member before the list is re-sorted by order and id.
                List<Candidate> ordered = distinctGroups(base.stream()
                    .filter(c -> c.settings().inCycle())
                    .toList()).stream()
                    .sorted(Comparator.comparingInt((Candidate c) -> c.settings().order())
                        .thenComparing(Candidate::id)).toList();
                String id = cycles.computeIfAbsent(channel, ignored -> new Cycle())
                    .next(ordered, settings.cycleSeconds() * 1000L, now, paused || eventCanInterrupt);
                if (id != null) add(slots, new Slot(id, null, "cycle", false), byId);
            }
            case STACK -> {
                // add may skip a group duplicate without using capacity, letting later candidates
                // fill the slot.
                for (Candidate candidate : base.stream().filter(c -> c.settings().inCycle())
                    .sorted(Comparator.comparingInt((Candidate c) -> c.settings().order())
                        .thenComparing(Candidate::id)).toList()) {
                    if (slots.size() >= cap) break;
                    add(slots, new Slot(candidate.id(), null, "stack", false), byId);
                }
            }
            default -> { }
        }
        // Leaving CYCLE discards the rotation, so returning to it starts fresh.
        if (settings.mode() != DisplayPreferences.Mode.CYCLE) cycles.remove(channel);
        Set<String> applied = new HashSet<>();
        for (Offer offer : interruptions) {
            // Only each provider's first offer in sorted order is considered.
            if (!applied.add(offer.provider())) continue;
            int own = -1;
            for (int i = 0; i < slots.size(); i++) if (slots.get(i).provider()
                .equals(offer.provider())) own = i;
            // An offer from a provider already shown overrides that slot's content, unless the
            // slot is fixed, in which case the offer is dropped.
            if (own >= 0) {
                if (!slots.get(own).protectedSlot()) slots.set(own,
                    new Slot(offer.provider(), offer.content(), EVENT_REASON, false));
                continue;
            }
            String group = byId.get(offer.provider()).group();
            int sameGroup = -1;
            for (int i = 0; i < slots.size(); i++) if (!group.isBlank() && group.equals(
                byId.get(slots.get(i).provider()).group())) sameGroup = i;
            // A same-group slot is replaced unless it is fixed or already an event, in which case
            // the offer is dropped.
            if (sameGroup >= 0) {
                if (slots.get(sameGroup).protectedSlot() || slots.get(sameGroup)
                    .reason().equals(EVENT_REASON)) continue;
                slots.remove(sameGroup);
            }
            // When full, the last ordinary slot is evicted: with cap 2 and slots [fixed A, pinned
            // B], offer C removes B and appends C; with no ordinary slot left the offer is
            // dropped.
            if (slots.size() == cap) {
                int replace = -1;
                for (int i = slots.size() - 1; i >= 0; i--) {
                    if (!slots.get(i).protectedSlot() && !slots.get(i)
                        .reason().equals(EVENT_REASON)) {
                        replace = i;
                        break;
                    }
                }
                if (replace < 0) continue;
                slots.remove(replace);
            }
            add(slots, new Slot(offer.provider(), offer.content(), EVENT_REASON, false), byId);
        }
        // The reason comes from the first slot, such as "fixed" when a fixed bar leads.
        return new Selection(slots, slots.isEmpty() ? "unavailable" : slots.getFirst().reason());
    }

    private String automatic(DisplayChannel channel, List<Candidate> candidates) {
        if (candidates.isEmpty()) {
            automaticSelections.remove(channel);
            return null;
        }
        Candidate first = candidates.getFirst();
        String current = automaticSelections.get(channel);
        // Stable among equal evaluations while recomputing when the effective winner changes.
        for (Candidate candidate : candidates) {
            // The previous winner stays only while it ties the top candidate on priority and
            // order: with A and B both at priority 5 and order 0, a current B is kept even though
            // A sorts first by id.
            if (candidate.id().equals(current) && candidate.priority() == first.priority()
                && candidate.settings().order() == first.settings().order()) return current;
        }
        automaticSelections.put(channel, first.id());
        return first.id();
    }

    private static List<Candidate> distinctGroups(List<Candidate> candidates) {
        Set<String> groups = new HashSet<>();
        // Blank groups never collide; for a named group only the first candidate in input order
        // passes.
        return candidates.stream().filter(c -> c.group().isBlank() || groups.add(c.group())).toList();
    }

    /**
     * The slot's provider must be in byId; duplicates and group clashes are skipped silently.
     */
    private static void add(List<Slot> slots, Slot slot, Map<String, Candidate> byId) {
        Candidate candidate = byId.get(slot.provider());
        for (Slot existing : slots) {
            if (existing.provider().equals(slot.provider())) return;
            if (!candidate.group().isBlank() && candidate.group().equals(
                byId.get(existing.provider()).group())) return;
        }
        slots.add(slot);
    }

    /** Deadline-based cycle state that can suspend and restart without immediate flapping. */
    private static final class Cycle {
        private String current;
        /**
         * pausedAt of -1 means not paused; interval is the last dwell used; currentOrder is the
         * current provider's order, kept to relocate it if it vanishes.
         */
        private long deadline; private long pausedAt = -1L;
        private long interval; private int currentOrder;

        /**
         * Advances based on elapsed time and preserves remaining dwell time while paused.
         */
        String next(List<Candidate> candidates, long dwell, long now, boolean pause) {
            if (candidates.isEmpty()) {
                current = null;
                pausedAt = -1L;
                return null;
            }
            int index = -1;
            for (int i = 0; i < candidates.size(); i++)
                if (candidates.get(i).id().equals(current)) index = i;
            // When the current id is gone, a probe with its remembered order and id is
            // binary-searched into the list, which the caller sorted by the same comparator, so
            // the rotation resumes after it.
            if (index < 0) {
                index = 0;
                if (current != null) {
                    Candidate previous = new Candidate(current, 0, "", false, false,
                        DisplayPreferences.Provider.defaults(false, 0).order(currentOrder));
                    int insertion = -Collections.binarySearch(candidates, previous,
                        Comparator.<Candidate>comparingInt(c -> c.settings().order())
                            .thenComparing(Candidate::id)) - 1;
                    // Example: candidates at orders 10 (A) and 20 (C) with vanished B at 15 give
                    // insertion 1, so C is next; an insertion point at the end wraps to 0.
                    index = insertion % candidates.size();
                }
                current = candidates.get(index).id();
                deadline = now + dwell;
                pausedAt = -1L;
            }
            // The first call or a changed dwell restarts the full dwell from now.
            if (interval != dwell) {
                deadline = now + dwell;
                interval = dwell;
                pausedAt = -1L;
            }
            // Refreshed on every call so a renumbered order is tracked.
            currentOrder = candidates.get(index).settings().order();
            if (pause) {
                // Only the first paused call records the start; the current provider is returned
                // without advancing.
                if (pausedAt < 0L) pausedAt = now;
                return current;
            }
            if (pausedAt >= 0L) {
                // Example: deadline 10000, paused at 7000, resumed at 12000 gives deadline 15000,
                // keeping the 3000 ms that remained.
                deadline += Math.max(0L, now - pausedAt);
                pausedAt = -1L;
            }
            // At most one step per call, even if several dwells have elapsed; the new deadline
            // counts from now.
            if (now >= deadline) {
                Candidate next = candidates.get((index + 1) % candidates.size());
                current = next.id();
                currentOrder = next.settings().order();
                deadline = now + dwell;
            }
            return current;
        }
    }
}

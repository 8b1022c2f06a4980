/*
 * Holds display settings as unmodifiable maps keyed by channel, provider id, "provider/event"
 * strings and "world/channel" strings, plus a set of applied migration sources. Readers fall back
 * to defaults for absent keys. Each with-method copies one map, changes one key and builds a new
 * record, leaving the other fields as they were; only withRevision changes the revision. The
 * compact constructor copies every collection and rejects STACK mode for the scoreboard.
 */
package com.calvelin.core.api.display;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

/** Immutable revisioned display preferences persisted by RCore. */
public record DisplayPreferences(
        long revision,
        Map<DisplayChannel, Channel> channels,
        Map<String, Provider> providers,
        Map<String, Event> events,
        Map<String, Visibility> worlds,
        Set<String> migrations
) {
    /**
     * Map.copyOf and Set.copyOf make the record unmodifiable and throw on null collections, keys
     * or values.
     */
    public DisplayPreferences {
        channels = Map.copyOf(channels);
        providers = Map.copyOf(providers);
        events = Map.copyOf(events);
        worlds = Map.copyOf(worlds);
        migrations = Set.copyOf(migrations);
        // An absent scoreboard entry is checked against the AUTOMATIC default, so only an explicit
        // STACK fails; withChannel on SCOREBOARD setting STACK therefore throws too.
        if (channels.getOrDefault(DisplayChannel.SCOREBOARD, Channel.defaults()).mode() == Mode.STACK) {
            throw new IllegalArgumentException("A scoreboard cannot stack displays");
        }
    }

    public enum Mode { OFF, AUTOMATIC, PINNED, CYCLE, STACK }
    public enum Interruptions { NONE, IMPORTANT, SELECTED }
    public enum Fallback { HIDE, PROVIDER, AUTOMATIC }
    public enum Visibility { INHERIT, SHOW, HIDE }

    /**
     * Revision 0 with no entries, so every lookup yields its default.
     */
    public static DisplayPreferences empty() {
        return new DisplayPreferences(0, Map.of(), Map.of(), Map.of(), Map.of(), Set.of());
    }

    public Channel channel(final DisplayChannel channel) {
        return channels.getOrDefault(channel, Channel.defaults());
    }

    public Provider provider(final DisplayProvider.Descriptor descriptor) {
        // Descriptor ids are normalized like withProvider keys, so lookups match. The default
        // order is the negated priority, e.g. priority 5 gives order -5, and the returned channel
        // always comes from the descriptor, never from the stored value.
        return providers.getOrDefault(descriptor.id(), Provider.defaults(descriptor.defaultEnabled(), descriptor.priority()))
                .channel(descriptor.channel());
    }

    public Event event(final String provider, final String event) {
        // Missing events default to disabled, 5 seconds long with a 10-second cooldown; the
        // "provider/event" key is not normalized here.
        return events.getOrDefault(provider + "/" + event, new Event(false, 5, 10));
    }

    public boolean hidden(final UUID world, final DisplayChannel channel) {
        // The key is the world UUID string, a slash and the channel name; only an explicit HIDE
        // hides, and both INHERIT and SHOW return false.
        return worlds.getOrDefault(world + "/" + channel, Visibility.INHERIT) == Visibility.HIDE;
    }

    public DisplayPreferences withRevision(final long value) {
        return new DisplayPreferences(value, channels, providers, events, worlds, migrations);
    }

    public DisplayPreferences withChannel(final DisplayChannel key, final UnaryOperator<Channel> update) {
        // The updater receives the stored or default channel, and the rebuilt record re-checks the
        // scoreboard rule.
        final EnumMap<DisplayChannel, Channel> copy = new EnumMap<>(DisplayChannel.class);
        copy.putAll(channels);
        copy.put(key, update.apply(channel(key)));
        return new DisplayPreferences(revision, copy, providers, events, worlds, migrations);
    }

    public DisplayPreferences withProvider(final String key, final Provider value) {
        final HashMap<String, Provider> copy = new HashMap<>(providers);
        // The key is normalized and validated, so an invalid id throws before anything is stored.
        copy.put(DisplayProvider.key(key), value);
        return new DisplayPreferences(revision, channels, copy, events, worlds, migrations);
    }

    public DisplayPreferences withEvent(final String key, final Event value) {
        final HashMap<String, Event> copy = new HashMap<>(events);
        // Unlike withProvider, the key is stored exactly as given.
        copy.put(key, value);
        return new DisplayPreferences(revision, channels, providers, copy, worlds, migrations);
    }

    public DisplayPreferences withWorld(final UUID world, final DisplayChannel channel, final Visibility value) {
        final HashMap<String, Visibility> copy = new HashMap<>(worlds);
        // INHERIT is stored as absence, so the map never holds entries equal to the default.
        if (value == Visibility.INHERIT) copy.remove(world + "/" + channel); else copy.put(world + "/" + channel, value);
        return new DisplayPreferences(revision, channels, providers, events, copy, migrations);
    }

    public DisplayPreferences migrated(final String source) {
        final HashSet<String> copy = new HashSet<>(migrations);
        // Recording a source twice yields the same set.
        copy.add(source);
        return new DisplayPreferences(revision, channels, providers, events, worlds, copy);
    }

    public DisplayPreferences reset(final DisplayChannel channel, final Set<String> ids) {
        final EnumMap<DisplayChannel, Channel> channelCopy = new EnumMap<>(DisplayChannel.class);
        channelCopy.putAll(channels); channelCopy.remove(channel);
        final HashMap<String, Provider> providerCopy = new HashMap<>(providers);
        // Provider ids are removed as given, without normalization.
        ids.forEach(providerCopy::remove);
        final HashMap<String, Event> eventCopy = new HashMap<>(events);
        // Removes events keyed "id/event", e.g. id "a:b" removes "a:b/kill". Event keys hold no
        // slash, so "a:b/c/kill" belongs to provider "a:b/c" and stays.
        eventCopy.keySet().removeIf(key -> ids.stream().anyMatch(id -> key.startsWith(id + "/")
                && key.indexOf('/', id.length() + 1) < 0));
        final HashMap<String, Visibility> worldCopy = new HashMap<>(worlds);
        // Drops every world override for this channel only, e.g. reset on BOSSBAR removes
        // "<uuid>/BOSSBAR" and keeps "<uuid>/SCOREBOARD".
        worldCopy.keySet().removeIf(key -> key.endsWith("/" + channel));
        return new DisplayPreferences(revision, channelCopy, providerCopy, eventCopy, worldCopy, migrations);
    }

    /**
     * Per-channel settings; null pinned and fallbackProvider become empty strings, and every
     * modifier returns a new validated instance.
     */
    public record Channel(Mode mode, String pinned, Fallback fallback, String fallbackProvider, int cycleSeconds,
                          Interruptions interruptions, int maxBars, boolean reducedMotion, List<String> fixed) {
        public Channel {
            Objects.requireNonNull(mode); Objects.requireNonNull(fallback); Objects.requireNonNull(interruptions);
            pinned = pinned == null ? "" : pinned;
            fallbackProvider = fallbackProvider == null ? "" : fallbackProvider;
            fixed = List.copyOf(fixed);
            // cycleSeconds must be 5 to 60, maxBars 1 to 3, and fixed at most two distinct ids;
            // ["a:b", "a:b"] fails because its set has size 1.
            if (cycleSeconds < 5 || cycleSeconds > 60 || maxBars < 1 || maxBars > 3 || fixed.size() > 2
                    || new HashSet<>(fixed).size() != fixed.size()) throw new IllegalArgumentException("Invalid channel limits");
        }
        public static Channel defaults() { return new Channel(Mode.AUTOMATIC, "", Fallback.HIDE, "", 10, Interruptions.SELECTED, 2, false, List.of()); }
        /**
         * Switching to PINNED forces interruptions to NONE, as pin also does; other modes keep the
         * current setting.
         */
        public Channel mode(final Mode next) { return new Channel(next, pinned, fallback, fallbackProvider, cycleSeconds, next == Mode.PINNED ? Interruptions.NONE : interruptions, maxBars, reducedMotion, fixed); }
        public Channel pin(final String id) { return new Channel(Mode.PINNED, id, fallback, fallbackProvider, cycleSeconds, Interruptions.NONE, maxBars, reducedMotion, fixed); }
        /**
         * Like cap and fixed, re-runs the constructor checks, so out-of-range values throw rather
         * than clamp.
         */
        public Channel interval(final int seconds) { return new Channel(mode, pinned, fallback, fallbackProvider, seconds, interruptions, maxBars, reducedMotion, fixed); }
        public Channel interruptions(final Interruptions next) { return new Channel(mode, pinned, fallback, fallbackProvider, cycleSeconds, next, maxBars, reducedMotion, fixed); }
        public Channel cap(final int count) { return new Channel(mode, pinned, fallback, fallbackProvider, cycleSeconds, interruptions, count, reducedMotion, fixed); }
        public Channel motion(final boolean reduced) { return new Channel(mode, pinned, fallback, fallbackProvider, cycleSeconds, interruptions, maxBars, reduced, fixed); }
        public Channel fallback(final Fallback next, final String provider) { return new Channel(mode, pinned, next, provider, cycleSeconds, interruptions, maxBars, reducedMotion, fixed); }
        public Channel fixed(final List<String> providers) { return new Channel(mode, pinned, fallback, fallbackProvider, cycleSeconds, interruptions, maxBars, reducedMotion, providers); }
    }

    /**
     * The four-argument constructor leaves channel null; DisplayPreferences.provider fills it from
     * the descriptor.
     */
    public record Provider(boolean enabled, boolean inCycle, int order, Map<String, String> options, DisplayChannel channel) {
        public Provider(boolean enabled, boolean inCycle, int order, Map<String, String> options) { this(enabled, inCycle, order, options, null); }
        public Provider { options = Map.copyOf(options); }
        public Provider channel(final DisplayChannel value) { return new Provider(enabled, inCycle, order, options, value); }
        /**
         * New providers join the cycle by default with no options.
         */
        public static Provider defaults(final boolean enabled, final int priority) { return new Provider(enabled, true, -priority, Map.of()); }
        public Provider enabled(final boolean value) { return new Provider(value, inCycle, order, options, channel); }
        public Provider cycle(final boolean value) { return new Provider(enabled, value, order, options, channel); }
        public Provider order(final int value) { return new Provider(enabled, inCycle, value, options, channel); }
        /**
         * Copies the options before adding, so the existing record's map is untouched.
         */
        public Provider option(final String key, final String value) { final var copy = new HashMap<>(options); copy.put(key, value); return new Provider(enabled, inCycle, order, copy, channel); }
    }

    public record Event(boolean enabled, int durationSeconds, int cooldownSeconds) {
        public Event {
            // Duration must be 3 to 10 seconds and cooldown 1 to 60, both inclusive.
            if (durationSeconds < 3 || durationSeconds > 10 || cooldownSeconds < 1 || cooldownSeconds > 60)
                throw new IllegalArgumentException("Invalid event limits");
        }
    }
}

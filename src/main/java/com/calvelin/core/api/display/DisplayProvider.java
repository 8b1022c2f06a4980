/*
 * Declares what a display source supplies: a Descriptor of its id, channel, limits, options and
 * event types; a Context saying whether it can show for a player; and an asynchronous render
 * producing a DisplaySnapshot. The static key method normalizes provider ids used by
 * DisplayPreferences, and each nested record validates its arguments in its constructor, so a bad
 * definition fails when it is built.
 */
package com.calvelin.core.api.display;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Lightweight RCore-owned provider capable of reporting its own eligibility and state. */
public interface DisplayProvider {
    Descriptor descriptor();
    Context context(Player player, DisplayPreferences.Provider preferences);
    /**
     * Reduced motion is passed separately because it is a channel setting, not part of the
     * provider's preferences.
     */
    CompletableFuture<DisplaySnapshot> render(Player player, DisplayPreferences.Provider preferences, boolean reducedMotion);

    /**
     * Reads a provider-specific legacy preference; defaults to the descriptor's settings.
     */
    default CompletableFuture<Optional<DisplayPreferences.Provider>> legacy(final UUID player) {
        // Reads no stored data and ignores the player, returning the descriptor's default enabled
        // flag with the negated priority as order.
        return CompletableFuture.completedFuture(Optional.of(DisplayPreferences.Provider.defaults(
                descriptor().defaultEnabled(), descriptor().priority())));
    }

    /** Notifies the provider that its preferences changed. */
    default void preferencesChanged(final Player player, final DisplayPreferences.Provider preferences) {}

    static String key(final String raw) {
        // Trims and lowercases with Locale.ROOT, so " RCore:Combat " becomes "rcore:combat",
        // independent of the server's locale.
        final String key = Objects.requireNonNull(raw).trim().toLowerCase(Locale.ROOT);
        // Requires namespace, colon and path, where only the path may hold slashes; the
        // 64-character limit applies to the normalized key.
        if (!key.matches("[a-z0-9_-]+:[a-z0-9_/-]+") || key.length() > 64)
            throw new IllegalArgumentException("Invalid display provider key: " + key);
        return key;
    }

    record EventType(String key, String labelKey, boolean important) {
        /**
         * Event keys allow no slash, which lets DisplayPreferences.reset match "id/event" keys
         * unambiguously.
         */
        public EventType { if (!key.matches("[a-z0-9-]{1,64}")) throw new IllegalArgumentException("Invalid event key"); Objects.requireNonNull(labelKey); }
    }

    record Option(String key, String labelKey, String defaultValue, List<String> choices, int minimum, int maximum) {
        public Option {
            Objects.requireNonNull(key); Objects.requireNonNull(labelKey); Objects.requireNonNull(defaultValue);
            choices = List.copyOf(choices);
            if (!key.matches("[a-z0-9-]{1,64}") || minimum > maximum) throw new IllegalArgumentException("Invalid option");
            // The default value must pass the same checks as any later value.
            validateValue(defaultValue, choices, minimum, maximum);
        }
        public Option(String key, String labelKey, String defaultValue, List<String> choices) {
            // Bounds of 0 to 0 mean a choice-less option built this way accepts only values
            // parsing to 0.
            this(key, labelKey, defaultValue, choices, 0, 0);
        }
        public void validate(final String value) { validateValue(value, choices, minimum, maximum); }

        private static void validateValue(final String value, final List<String> choices, final int minimum, final int maximum) {
            if (choices.isEmpty()) {
                // A non-numeric value throws NumberFormatException, itself an
                // IllegalArgumentException.
                final int number = Integer.parseInt(value);
                if (number < minimum || number > maximum) throw new IllegalArgumentException("Option outside bounds");
            } else if (!choices.contains(value)) {
                throw new IllegalArgumentException("Invalid option choice");
            }
        }
    }

    record Descriptor(String id, DisplayChannel channel, String nameKey, Material icon, boolean defaultEnabled,
                      int priority, int refreshTicks, String permission, String exclusionGroup,
                      List<Option> options, List<EventType> events) {
        public Descriptor {
            // Normalizes the id so it matches keys stored through withProvider.
            id = DisplayProvider.key(id);
            Objects.requireNonNull(channel); Objects.requireNonNull(nameKey); Objects.requireNonNull(icon);
            // A null permission or exclusion group becomes an empty string.
            permission = Objects.requireNonNullElse(permission, "");
            exclusionGroup = Objects.requireNonNullElse(exclusionGroup, "");
            options = List.copyOf(options);
            events = List.copyOf(events);
            // Refresh interval must be 5 to 1200 ticks, inclusive.
            if (refreshTicks < 5 || refreshTicks > 1_200) throw new IllegalArgumentException("Invalid refresh interval");
            // Duplicates are found by comparing the distinct key count with the list size.
            if (options.stream().map(Option::key).distinct().count() != options.size()
                    || events.stream().map(EventType::key).distinct().count() != events.size()) {
                throw new IllegalArgumentException("Duplicate provider option or event");
            }
        }
    }

    /**
     * available says the provider can show at all, baseEligible whether it qualifies now; idle is
     * available but not eligible with reason "idle", and unavailable carries an empty token.
     */
    record Context(boolean available, boolean baseEligible, String token, String reason) {
        public Context { Objects.requireNonNull(token); Objects.requireNonNull(reason); }
        public static Context available(final String token) { return new Context(true, true, token, ""); }
        public static Context idle(final String token) { return new Context(true, false, token, "idle"); }
        public static Context unavailable(final String reason) { return new Context(false, false, "", reason); }
    }
}

/*
 * Turns requirement objects into display data for inventory views: either an icon with a template
 * key and placeholder map, or a one-line MiniMessage description with a color gradient. Dispatch
 * is on typeId, and each branch falls back to a generic entry or label when the object is not the
 * matching class. Composite and choice containers are walked recursively: summarize and describe
 * reduce them to leaf descriptions that joinParts caps at four, flatten returns the leaf objects,
 * and tree keeps every node with its depth and its relation to the parent. The number, comparator
 * and duration formatters are shared by these paths.
 */
package com.calvelin.rplatform.view;

import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.Comparator;
import com.calvelin.rplatform.requirement.impl.ChoiceRequirement;
import com.calvelin.rplatform.requirement.impl.CompositeRequirement;
import com.calvelin.rplatform.requirement.impl.CurrencyRequirement;
import com.calvelin.rplatform.requirement.impl.ExperienceLevelRequirement;
import com.calvelin.rplatform.requirement.impl.ItemRequirement;
import com.calvelin.rplatform.requirement.impl.PlaceholderRequirement;
import com.calvelin.rplatform.requirement.impl.PlaytimeRequirement;
import com.calvelin.rplatform.requirement.impl.PluginRequirement;
import com.calvelin.rplatform.requirement.impl.StatisticRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * Formats requirement types and expressions for inventory-framework views.
 *
 * <p>Thin slots surface a category glyph plus a compact value preview. For
 * readable summaries, {@link ViewEntry#kind()} selects a localized template
 * while {@link ViewEntry#placeholders()} carries the substitutions, and
 * {@link #describe(AbstractRequirement)} renders MiniMessage prose directly.
 */
public final class RequirementViewHelper {

    /** Em-dash marker used for "no requirements" in lore and summaries. */
    public static final String NONE = "\u2014";

    /**
     * Leaf descriptions kept by joinParts before the rest collapse into a +N more marker.
     */
    private static final int MAX_SUMMARY_ENTRIES = 4;

    private RequirementViewHelper() {
    }

    /**
     * Describes how a requirement type should be shown in a thin slot.
     *
     * @param icon the category icon
     * @param kind the localized summary template key for this requirement type
     * @param placeholders the substitutions for that summary template
     */
    public record ViewEntry(
            @NotNull Material icon,
            @NotNull String kind,
            @NotNull Map<String, Object> placeholders
    ) {
    }

    /** One expanded requirement-tree row with its depth and relation to its parent. */
    public record TreeEntry(@NotNull AbstractRequirement requirement, int depth, @NotNull String relation) {
    }

    /**
     * Maps a requirement to its icon and summary metadata.
     *
     * @param requirement the requirement expression
     * @return icon and localization metadata
     */
    public static @NotNull ViewEntry toViewEntry(final @NotNull AbstractRequirement requirement) {
        // Dispatch uses typeId rather than the class, so each case also checks instanceof; a
        // mismatched object keeps the right icon and key but gets an empty or default map, and an
        // unlisted id becomes its own template key with a paper icon.
        return switch (requirement.typeId()) {
            // Permission entries never expose the node; the placeholder is the fixed word
            // required.
            case "permission" -> new ViewEntry(Material.REDSTONE_TORCH, "permission",
                    Map.of("node", "required"));
            // Map.of rejects null values, so a missing currency name is replaced by coins; e.g. op
            // GE, amount 100.0, no currency gives op ≥, amount 100, currency coins.
            case "currency" -> requirement instanceof CurrencyRequirement c
                    ? new ViewEntry(Material.GOLD_INGOT, "currency", Map.of(
                    "op", symbol(c.getOp()),
                    "amount", formatAmount(c.getAmount()),
                    "currency", c.getCurrency() != null ? c.getCurrency() : "coins"))
                    : new ViewEntry(Material.GOLD_INGOT, "currency", Map.of());
            case "statistic" -> requirement instanceof StatisticRequirement s
                    ? new ViewEntry(Material.BOOK, "statistic", Map.of(
                    "plugin", s.getPlugin(),
                    "identifier", s.getIdentifier(),
                    "op", symbol(s.getOp()),
                    "value", formatAmount(s.getValue())))
                    : new ViewEntry(Material.BOOK, "statistic", Map.of());
            case "placeholder" -> requirement instanceof PlaceholderRequirement p
                    ? new ViewEntry(Material.NAME_TAG, "placeholder", Map.of(
                    "expansion", p.getExpansion(),
                    "op", symbol(p.getOp()),
                    "value", p.getValue()))
                    : new ViewEntry(Material.NAME_TAG, "placeholder", Map.of());
            // The defaults paper, item and 1 apply only when the object is not an ItemRequirement;
            // otherwise the icon comes from safeMaterial and the name is lowercased with spaces
            // for underscores, e.g. DIAMOND_SWORD becomes diamond sword.
            case "item" -> {
                Material icon = Material.PAPER;
                String materialName = "item";
                int amount = 1;
                if (requirement instanceof ItemRequirement ir) {
                    icon = safeMaterial(ir.getMaterial());
                    materialName = ir.getMaterial().toLowerCase(Locale.ROOT).replace('_', ' ');
                    amount = ir.getAmount();
                }
                yield new ViewEntry(icon, "item", Map.of(
                        "material", materialName,
                        "amount", String.valueOf(amount)));
            }
            case "experience_level" -> {
                int level = 0;
                if (requirement instanceof ExperienceLevelRequirement el) {
                    level = el.getLevel();
                }
                yield new ViewEntry(Material.EXPERIENCE_BOTTLE, "experience_level",
                        Map.of("level", String.valueOf(level)));
            }
            // Seconds are pre-formatted for the template, e.g. 8100 becomes 2h 15m.
            case "playtime" -> {
                long seconds = 0L;
                if (requirement instanceof PlaytimeRequirement pt) {
                    seconds = pt.getSeconds();
                }
                yield new ViewEntry(Material.CLOCK, "playtime", Map.of("duration", formatDuration(seconds)));
            }
            // Container entries carry no placeholders; their children are exposed through
            // describe, flatten and tree instead.
            case "composite" -> new ViewEntry(Material.BEACON, "composite", Map.of());
            case "choice" -> new ViewEntry(Material.HOPPER, "choice", Map.of());
            // The fallback fills the same three keys as a real plugin entry, using unknown and
            // NONE.
            case "plugin" -> requirement instanceof PluginRequirement plugin
                    ? new ViewEntry(Material.EXPERIENCE_BOTTLE, "plugin", Map.of(
                    "plugin", plugin.getPluginId(),
                    "category", plugin.getRequirementId(),
                    "values", pluginValues(plugin)))
                    : new ViewEntry(Material.EXPERIENCE_BOTTLE, "plugin", Map.of(
                    "plugin", "unknown",
                    "category", "unknown",
                    "values", NONE));
            case "custom" -> new ViewEntry(Material.PAPER, "custom", Map.of());
            default -> new ViewEntry(Material.PAPER, requirement.typeId(), Map.of());
        };
    }

    /**
     * Describes one requirement as a compact MiniMessage string, e.g.
     * {@code "<gradient:#fde047:#f59e0b>coins ≥ 100</gradient>"}. Used to summarize composite children.
     *
     * @param requirement the requirement
     * @return a MiniMessage-formatted description
     */
    public static @NotNull String describe(final @NotNull AbstractRequirement requirement) {
        // Each leaf type gets a fixed gradient; the instanceof fallbacks print only a type word so
        // a mismatched object still yields a colored label.
        return switch (requirement.typeId()) {
            case "permission" -> "<gradient:#93c5fd:#2563eb>permission</gradient>";
            // Example: currency gems, op GE, amount 1.5 gives gems ≥ 1.50 inside the gold
            // gradient.
            case "currency" -> requirement instanceof CurrencyRequirement c
                    ? "<gradient:#fde047:#f59e0b>" + (c.getCurrency() != null ? c.getCurrency() : "coins") + " "
                    + symbol(c.getOp()) + " "
                    + formatAmount(c.getAmount()) + "</gradient>"
                    : "<gradient:#fde047:#f59e0b>currency</gradient>";
            case "statistic" -> requirement instanceof StatisticRequirement s
                    ? "<gradient:#86efac:#16a34a>" + s.getPlugin() + ":" + s.getIdentifier() + " "
                    + symbol(s.getOp()) + " " + formatAmount(s.getValue()) + "</gradient>"
                    : "<gradient:#86efac:#16a34a>statistic</gradient>";
            // The expansion is wrapped in percent signs, e.g. expansion player_level, op GE, value
            // 10 prints %player_level% ≥ 10.
            case "placeholder" -> requirement instanceof PlaceholderRequirement p
                    ? "<gradient:#a5f3fc:#06b6d4>%" + p.getExpansion() + "% " + symbol(p.getOp()) + " "
                    + p.getValue() + "</gradient>"
                    : "<gradient:#a5f3fc:#06b6d4>placeholder</gradient>";
            case "item" -> {
                if (requirement instanceof ItemRequirement ir) {
                    String mat = ir.getMaterial().toLowerCase(Locale.ROOT).replace('_', ' ');
                    yield "<gradient:#93c5fd:#2563eb>" + ir.getAmount() + "× " + mat + "</gradient>";
                }
                yield "<gradient:#93c5fd:#2563eb>item</gradient>";
            }
            case "experience_level" -> requirement instanceof ExperienceLevelRequirement el
                    ? "<gradient:#86efac:#16a34a>level ≥ " + el.getLevel() + "</gradient>"
                    : "<gradient:#86efac:#16a34a>xp level</gradient>";
            case "playtime" -> requirement instanceof PlaytimeRequirement pt
                    ? "<gradient:#d8b4fe:#9333ea>" + formatDuration(pt.getSeconds()) + " playtime</gradient>"
                    : "<gradient:#d8b4fe:#9333ea>playtime</gradient>";
            // A container does not describe itself: collectDescriptions descends through nested
            // composite and choice children so only leaves appear, and the container's mode or
            // required count is not shown.
            case "composite" -> {
                if (requirement instanceof CompositeRequirement c) {
                    List<String> parts = new ArrayList<>();
                    for (AbstractRequirement child : c.children()) {
                        collectDescriptions(child, parts);
                    }
                    yield joinParts(parts);
                }
                // Reached only when typeId says composite but the object is another class.
                yield "<gray>composite</gray>";
            }
            case "choice" -> {
                if (requirement instanceof ChoiceRequirement ch) {
                    List<String> parts = new ArrayList<>();
                    for (AbstractRequirement child : ch.children()) {
                        collectDescriptions(child, parts);
                    }
                    yield joinParts(parts);
                }
                yield "<gray>choice</gray>";
            }
            case "custom" -> "<gradient:#d8b4fe:#9333ea>custom</gradient>";
            case "plugin" -> requirement instanceof PluginRequirement plugin
                    ? "<gradient:#a5f3fc:#06b6d4>" + plugin.getPluginId() + " " + plugin.getRequirementId() + ": "
                    + pluginValues(plugin) + "</gradient>"
                    : "<gray>plugin</gray>";
            default -> "<gray>" + requirement.typeId() + "</gray>";
        };
    }

    /** Lists a plugin requirement's parameters sorted by key, or {@link #NONE} when it has none. */
    private static @NotNull String pluginValues(final @NotNull PluginRequirement plugin) {
        // Example: parameters kills=10 and level=5 give kills ≥ 10, level ≥ 5 after sorting by
        // key; every pair is joined with ≥.
        if (plugin.getParameters().isEmpty()) {
            return NONE;
        }
        return plugin.getParameters().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + " ≥ " + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    /** Renders a requirement set as a compact MiniMessage list, truncating overflow. */
    public static @NotNull String summarize(final @NotNull List<AbstractRequirement> requirements) {
        // An empty list returns NONE directly; a non-empty list whose containers hold no leaves
        // also ends at NONE through joinParts.
        if (requirements.isEmpty()) {
            return NONE;
        }
        final List<String> parts = new ArrayList<>();
        for (final AbstractRequirement req : requirements) {
            collectDescriptions(req, parts);
        }
        return joinParts(parts);
    }

    /**
     * Flattens composite and choice containers into leaf requirements (preserving order).
     *
     * @param requirement the root
     * @return the leaf requirements
     */
    public static @NotNull List<AbstractRequirement> flatten(final @NotNull AbstractRequirement requirement) {
        // Containers themselves are dropped and only leaves are added, depth-first in child order;
        // a container with no children contributes nothing.
        final List<AbstractRequirement> out = new ArrayList<>();
        flattenInto(requirement, out);
        return out;
    }

    /** Expands a requirement tree while preserving container structure. */
    public static @NotNull List<TreeEntry> tree(final @NotNull AbstractRequirement requirement) {
        final List<TreeEntry> out = new ArrayList<>();
        // The root is recorded at depth 0 with relation ROOT; List.copyOf hands back an
        // unmodifiable list.
        treeInto(requirement, 0, "ROOT", out);
        return List.copyOf(out);
    }

    /** Formats an amount, dropping the fraction for whole values. */
    public static @NotNull String formatAmount(final double amount) {
        // Whole values print without a decimal point, e.g. 100.0 gives 100; others use two places
        // in the ROOT locale so the separator is a dot, e.g. 1.5 gives 1.50. Infinity passes the
        // whole test and the long cast clamps it to Long.MAX_VALUE, while NaN fails it and is
        // formatted as NaN.
        if (amount == Math.floor(amount)) {
            return Long.toString((long) amount);
        }
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /** Maps a comparator to a compact glyph. */
    public static @NotNull String symbol(final @NotNull Comparator op) {
        // This switch expression has no default, so any constant added to Comparator needs a case
        // here for it to compile.
        return switch (op) {
            case LT -> "<";
            case LE -> "≤";
            case EQ -> "=";
            case NE -> "≠";
            case GE -> "≥";
            case GT -> ">";
        };
    }

    /** Formats seconds as {@code "45s"}, {@code "5m"}, {@code "2h"}, or {@code "2h 15m"}. */
    public static @NotNull String formatDuration(final long seconds) {
        // Under a minute, including negative values, prints seconds; under an hour prints whole
        // minutes with leftover seconds dropped, e.g. 150 gives 2m; longer spans print hours, plus
        // minutes only when nonzero, e.g. 7200 gives 2h and 8100 gives 2h 15m.
        if (seconds < 60L) {
            return seconds + "s";
        }
        if (seconds < 3600L) {
            return (seconds / 60L) + "m";
        }
        final long hours = seconds / 3600L;
        final long mins = (seconds % 3600L) / 60L;
        return mins > 0L ? hours + "h " + mins + "m" : hours + "h";
    }

    private static void flattenInto(
            final @NotNull AbstractRequirement requirement,
            final @NotNull List<AbstractRequirement> out
    ) {
        // Composite and choice are treated alike here; their modes and required counts are
        // discarded.
        if (requirement instanceof CompositeRequirement c) {
            for (final AbstractRequirement child : c.children()) {
                flattenInto(child, out);
            }
        } else if (requirement instanceof ChoiceRequirement ch) {
            for (final AbstractRequirement child : ch.children()) {
                flattenInto(child, out);
            }
        } else {
            out.add(requirement);
        }
    }

    private static void treeInto(
            final @NotNull AbstractRequirement requirement,
            final int depth,
            final @NotNull String relation,
            final @NotNull List<TreeEntry> out
    ) {
        // Each node, container or leaf, is added before its children, giving rows in pre-order.
        out.add(new TreeEntry(requirement, depth, relation));
        if (requirement instanceof CompositeRequirement composite) {
            // Children of a MINIMUM composite carry the count, e.g. MINIMUM 2; any other mode uses
            // its enum constant name.
            final String childRelation = composite.mode() == CompositeRequirement.CompositeMode.MINIMUM
                    ? "MINIMUM " + composite.minimum()
                    : composite.mode().name();
            for (final AbstractRequirement child : composite.children()) {
                treeInto(child, depth + 1, childRelation, out);
            }
        } else if (requirement instanceof ChoiceRequirement choice) {
            // Choice children carry the required count, e.g. CHOICE 1.
            final String childRelation = "CHOICE " + choice.requiredCount();
            for (final AbstractRequirement child : choice.children()) {
                treeInto(child, depth + 1, childRelation, out);
            }
        }
    }

    private static void collectDescriptions(
            final @NotNull AbstractRequirement requirement,
            final @NotNull List<String> out
    ) {
        // Walks the same shape as flattenInto but stores describe text for leaves, so describe
        // never sees a container from here.
        if (requirement instanceof CompositeRequirement c) {
            for (final AbstractRequirement child : c.children()) {
                collectDescriptions(child, out);
            }
        } else if (requirement instanceof ChoiceRequirement ch) {
            for (final AbstractRequirement child : ch.children()) {
                collectDescriptions(child, out);
            }
        } else {
            out.add(describe(requirement));
        }
    }

    private static @NotNull String joinParts(final @NotNull List<String> parts) {
        if (parts.isEmpty()) {
            return NONE;
        }
        // Example: six parts keep the first four and append +2 more, all joined by dark gray
        // commas.
        if (parts.size() > MAX_SUMMARY_ENTRIES) {
            final List<String> truncated = new ArrayList<>(parts.subList(0, MAX_SUMMARY_ENTRIES));
            truncated.add("<gray>+" + (parts.size() - MAX_SUMMARY_ENTRIES) + " more</gray>");
            return String.join("<dark_gray>, </dark_gray>", truncated);
        }
        return String.join("<dark_gray>, </dark_gray>", parts);
    }

    private static @NotNull Material safeMaterial(final @NotNull String key) {
        try {
            // Matches the name case-insensitively against the Material enum; an unknown name falls
            // back to the paper icon instead of throwing.
            return Material.valueOf(key.toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ex) {
            return Material.PAPER;
        }
    }

}

package com.calvelin.rplatform.view;

import com.calvelin.rplatform.reward.AbstractReward;
import com.calvelin.rplatform.reward.impl.ChoiceReward;
import com.calvelin.rplatform.reward.impl.CommandReward;
import com.calvelin.rplatform.reward.impl.CompositeReward;
import com.calvelin.rplatform.reward.impl.CurrencyReward;
import com.calvelin.rplatform.reward.impl.ExperienceReward;
import com.calvelin.rplatform.reward.impl.ItemReward;
import com.calvelin.rplatform.reward.impl.PermissionReward;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * Stateless helpers that translate an {@link AbstractReward} tree into
 * multiple presentation shapes.
 *
 * <p>This class does <b>not</b> produce Bukkit items directly — every method returns
 * strings (MiniMessage source) or structured {@link ViewEntry} records. Callers can
 * branch on the {@link AbstractReward#typeId()} of each reward.
 *
 * <p>Three view shapes are supported:
 * <ul>
 *   <li>{@link #toViewEntry(AbstractReward)} — one reward → one view entry</li>
 *   <li>{@link #flatten(AbstractReward)} — recursively unfurl containers</li>
 *   <li>{@link #tree(AbstractReward)} — parent-aware traversal</li>
 * </ul>
 */
public final class RewardViewHelper {

    /** Maximum number of inline entries shown by {@link #summarize(List)}. */
    private static final int MAX_SUMMARY_ENTRIES = 4;

    /** Sentinel used when a reward list is empty. */
    public static final String NONE = "—";

    private RewardViewHelper() {
        // utility class
    }

    /**
     * One reward mapped into presentation primitives.
     *
     * <p>The {@link #icon} is a material representing the reward kind. The
     * {@link #kind} is the {@link AbstractReward#typeId()}. The {@link #placeholders}
     * map is keyed by placeholder name (e.g. {@code "amount"}).
     *
     * @param icon material representing the reward
     * @param kind reward type identifier (matches {@link AbstractReward#typeId()})
     * @param placeholders placeholder parameters
     */
    public record ViewEntry(
        @NotNull Material icon,
        @NotNull String kind,
        @NotNull Map<String, Object> placeholders
    ) {
    }

    /**
     * One reward in a parent-aware tree walk.
     *
     * @param reward the reward at this position
     * @param depth nesting depth (0 for the root, 1+ for rewards under composites or choices)
     * @param relation a string describing how this reward relates to its parent
     *                 (e.g. {@code "ROOT"}, {@code "BUNDLE SEQUENTIAL"}, {@code "CHOICE 1"})
     */
    public record TreeEntry(@NotNull AbstractReward reward, int depth, @NotNull String relation) {
    }

    /**
     * Maps a reward onto a {@link ViewEntry}.
     *
     * @param reward the reward to render
     * @return placeholder-based view entry
     */
    @NotNull
    public static ViewEntry toViewEntry(@NotNull final AbstractReward reward) {
        // When the reward is not the expected implementation class, the values fall back to
        // estimatedValue, rounded for xp and item amounts.
        return switch (reward.typeId()) {
            case "xp" -> {
                long amount = Math.round(reward.estimatedValue());
                if (reward instanceof ExperienceReward xp) amount = xp.getAmount();
                yield new ViewEntry(Material.EXPERIENCE_BOTTLE, "xp", Map.of("amount", String.valueOf(amount)));
            }
            case "currency" -> {
                String currency = "coins";
                String amount = formatAmount(reward.estimatedValue());
                // Map.of rejects null values, so the currency name and amount stored here must be
                // non-null.
                if (reward instanceof CurrencyReward cr) {
                    currency = cr.getCurrency();
                    amount = formatAmount(cr.getAmount());
                }
                yield new ViewEntry(Material.GOLD_INGOT, "currency",
                    Map.of("amount", amount, "currency", currency));
            }
            case "item" -> {
                Material icon = Material.PAPER;
                String materialName = "item";
                int amount = (int) Math.round(reward.estimatedValue());
                if (reward instanceof ItemReward ir) {
                    // Unknown material names fall back to PAPER instead of failing the whole
                    // entry.
                    icon = safeMaterial(ir.getMaterial());
                    // The material key is shown lower-cased with underscores as spaces, so
                    // "DIAMOND_SWORD" reads "diamond sword".
                    materialName = ir.getMaterial().toLowerCase(Locale.ROOT).replace('_', ' ');
                    amount = ir.getAmount();
                }
                yield new ViewEntry(icon, "item", Map.of("amount", String.valueOf(amount),
                    "material", materialName));
            }
            case "command" -> {
                String label = "...";
                if (reward instanceof CommandReward cr) {
                    String cmd = cr.getCommand();
                    // Commands over 30 characters are cut to 27 plus "...", so the label never
                    // exceeds 30 characters; a null command shows as "...".
                    label = cmd != null && cmd.length() > 30 ? cmd.substring(0, 27) + "..." : (cmd != null ? cmd : "...");
                }
                yield new ViewEntry(Material.COMMAND_BLOCK, "command", Map.of("command", label));
            }
            case "permission" -> {
                String perm = "—";
                // Map.of rejects null values, so the description key must be non-null.
                if (reward instanceof PermissionReward pr) perm = pr.descriptionKey();
                yield new ViewEntry(Material.REDSTONE_TORCH, "permission", Map.of("permission", perm));
            }
            case "composite" -> new ViewEntry(Material.CHEST, "composite", Map.of());
            case "choice" -> new ViewEntry(Material.HOPPER, "choice", Map.of());
            case "custom" -> new ViewEntry(Material.PAPER, "custom", Map.of());
            // Unrecognised type ids keep their own id as the kind, so callers can still branch on
            // them.
            default -> new ViewEntry(Material.PAPER, reward.typeId(), Map.of());
        };
    }

    /**
     * Returns a compact MiniMessage fragment describing one reward.
     *
     * <p>No translation lookup here — the format is a fixed gradient pattern.
     *
     * @param reward the reward to describe
     * @return MiniMessage fragment describing the reward
     */
    @NotNull
    public static String describe(@NotNull final AbstractReward reward) {
        return switch (reward.typeId()) {
            case "xp" -> {
                long amount = Math.round(reward.estimatedValue());
                if (reward instanceof ExperienceReward xp) amount = xp.getAmount();
                yield "<gradient:#86efac:#16a34a>+" + amount + " XP</gradient>";
            }
            case "currency" -> {
                yield reward instanceof CurrencyReward c
                    ? "<gradient:#fde047:#f59e0b>+" + formatAmount(c.getAmount()) + " " + c.getCurrency() + "</gradient>"
                    : "<gradient:#fde047:#f59e0b>+" + formatAmount(reward.estimatedValue()) + " coins</gradient>";
            }
            case "item" -> {
                if (reward instanceof ItemReward ir) {
                    String mat = ir.getMaterial().toLowerCase(Locale.ROOT).replace('_', ' ');
                    yield "<gradient:#93c5fd:#2563eb>" + ir.getAmount() + "× " + mat + "</gradient>";
                }
                yield "<gradient:#93c5fd:#2563eb>item</gradient>";
            }
            case "command" -> "<gradient:#d8b4fe:#9333ea>command</gradient>";
            case "permission" -> "<gradient:#d8b4fe:#9333ea>permission</gradient>";
            // Containers are described by their leaf rewards, not by their own kind, and the
            // four-entry cap applies to all leaves together, however deeply they are nested.
            case "composite" -> {
                if (reward instanceof CompositeReward c) {
                    List<String> parts = new ArrayList<>();
                    for (AbstractReward child : c.children()) {
                        collectDescriptions(child, parts);
                    }
                    yield joinParts(parts);
                }
                yield "<gray>composite</gray>";
            }
            case "choice" -> {
                if (reward instanceof ChoiceReward ch) {
                    List<String> parts = new ArrayList<>();
                    for (AbstractReward child : ch.children()) {
                        collectDescriptions(child, parts);
                    }
                    yield joinParts(parts);
                }
                yield "<gray>choice</gray>";
            }
            case "custom" -> "<gradient:#d8b4fe:#9333ea>custom</gradient>";
            // Unrecognised type ids are shown by name in gray, so new reward types still render.
            default -> "<gray>" + reward.typeId() + "</gray>";
        };
    }

    /**
     * Joins multiple rewards into a single compact MiniMessage summary.
     *
     * @param rewards rewards to summarize
     * @return joined MiniMessage string, {@value #NONE} if empty
     */
    @NotNull
    public static String summarize(@NotNull final List<AbstractReward> rewards) {
        // A non-empty list can still yield NONE when it holds only empty containers, because
        // joinParts returns NONE for zero parts.
        if (rewards.isEmpty()) return NONE;
        List<String> parts = new ArrayList<>();
        for (AbstractReward reward : rewards) {
            collectDescriptions(reward, parts);
        }
        return joinParts(parts);
    }

    /**
     * Recursively unfurls composite and choice containers into a flat list of
     * leaf rewards.
     *
     * @param reward the root reward
     * @return list of leaf rewards in document order
     */
    @NotNull
    public static List<AbstractReward> flatten(@NotNull final AbstractReward reward) {
        List<AbstractReward> out = new ArrayList<>();
        flattenInto(reward, out);
        return out;
    }

    /**
     * Walks the reward tree with parent-relationship labels.
     *
     * @param reward the root reward
     * @return ordered tree entries with depth and relationship to parent
     */
    @NotNull
    public static List<TreeEntry> tree(@NotNull final AbstractReward reward) {
        List<TreeEntry> out = new ArrayList<>();
        treeInto(reward, 0, "ROOT", out);
        // The returned list is unmodifiable, unlike the mutable list returned by flatten.
        return List.copyOf(out);
    }

    /**
     * Formats a numeric amount as a short string, omitting decimals when the value
     * is an integer.
     */
    @NotNull
    public static String formatAmount(final double amount) {
        // Integral values print without decimals and others with two, so 5.0 becomes "5" and 2.5
        // becomes "2.50"; Locale.ROOT keeps the decimal point a dot whatever the server locale.
        if (amount == Math.floor(amount)) return Long.toString((long) amount);
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private static void flattenInto(@NotNull final AbstractReward reward, @NotNull final List<AbstractReward> out) {
        // Only leaves are collected; containers themselves never appear, and an empty container
        // adds nothing.
        if (reward instanceof CompositeReward c) {
            for (AbstractReward child : c.children()) {
                flattenInto(child, out);
            }
        } else if (reward instanceof ChoiceReward ch) {
            for (AbstractReward child : ch.children()) {
                flattenInto(child, out);
            }
        } else {
            out.add(reward);
        }
    }

    private static void treeInto(
        @NotNull final AbstractReward reward,
        final int depth,
        @NotNull final String relation,
        @NotNull final List<TreeEntry> out
    ) {
        // The parent is added before its children (pre-order), so each container precedes its
        // subtree and depth increases by one per nesting level.
        out.add(new TreeEntry(reward, depth, relation));
        if (reward instanceof CompositeReward composite) {
            String childRelation = composite.isParallel() ? "BUNDLE PARALLEL" : "BUNDLE SEQUENTIAL";
            for (AbstractReward child : composite.children()) {
                treeInto(child, depth + 1, childRelation, out);
            }
        } else if (reward instanceof ChoiceReward choice) {
            // The shown count is capped by the number of options, so maxSelections 3 over two
            // children labels each child "CHOICE 2".
            String childRelation = "CHOICE " + Math.min(choice.maxSelections(), choice.children().size());
            for (AbstractReward child : choice.children()) {
                treeInto(child, depth + 1, childRelation, out);
            }
        }
    }

    /**
     * This mirrors flattenInto but collects each leaf's description instead of the leaf itself.
     */
    private static void collectDescriptions(@NotNull final AbstractReward reward, @NotNull final List<String> out) {
        if (reward instanceof CompositeReward c) {
            for (AbstractReward child : c.children()) {
                collectDescriptions(child, out);
            }
        } else if (reward instanceof ChoiceReward ch) {
            for (AbstractReward child : ch.children()) {
                collectDescriptions(child, out);
            }
        } else {
            out.add(describe(reward));
        }
    }

    @NotNull
    private static String joinParts(@NotNull final List<String> parts) {
        if (parts.isEmpty()) return NONE;
        // Past four parts, the first four are kept and the rest are counted, so six parts render
        // as four entries plus "+2 more".
        if (parts.size() > MAX_SUMMARY_ENTRIES) {
            List<String> truncated = new ArrayList<>(parts.subList(0, MAX_SUMMARY_ENTRIES));
            truncated.add("<gray>+" + (parts.size() - MAX_SUMMARY_ENTRIES) + " more</gray>");
            return String.join("<dark_gray>, </dark_gray>", truncated);
        }
        return String.join("<dark_gray>, </dark_gray>", parts);
    }

    @NotNull
    private static Material safeMaterial(@NotNull final String key) {
        try {
            // The key is upper-cased first, so "diamond_sword" and "DIAMOND_SWORD" resolve to the
            // same constant.
            return Material.valueOf(key.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return Material.PAPER;
        }
    }
}

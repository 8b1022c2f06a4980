package com.calvelin.core.central.vanilla;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.jetbrains.annotations.NotNull;

/**
 * Walks an {@link OfflinePlayer}'s vanilla {@link Statistic statistics}
 * and produces a flat list of samples keyed by the Bukkit statistic name
 * ({@code STAT} or {@code STAT:TARGET}).
 *
 * <p>{@link OfflinePlayer#getStatistic(Statistic)} works for every
 * statistic that doesn't need a type parameter, including
 * {@link Statistic#PLAY_ONE_MINUTE}.
 * Type-keyed statistics ({@link Statistic.Type#ITEM},
 * {@link Statistic.Type#BLOCK}, {@link Statistic.Type#ENTITY}) fan
 * out into one sample per material/entity that has a non-zero
 * value — most entries are zero and skipped to keep the payload
 * bounded.
 *
 * <p>This collector is pure — no Bukkit side-effects, no Spigot
 * schedulers. The dispatcher takes it as input.
 */
public final class VanillaStatisticsCollector {

    /**
     * One Vanilla statistic sample. {@code key} is the Bukkit statistic
     * name, optionally followed by {@code :} and the material or entity name.
     *
     * @param key   statistic key
     * @param value sampled counter (never zero)
     */
    public record Sample(@NotNull String key, int value) {
    }

    /**
     * Collect a full vanilla stat snapshot for {@code player}. The
     * result is empty only if the player has zero recorded entries.
     *
     * @param player target player; never actually consults
     *               {@link OfflinePlayer#isOnline()} so this works
     *               for both online and offline players
     * @return list of samples
     */
    @NotNull
    public List<Sample> collect(@NotNull final OfflinePlayer player) {
        final List<Sample> samples = new ArrayList<>();

        // Every Statistic constant is visited, and the switch routes it by type, so one call reads
        // untyped, material and entity counters alike.
        for (final Statistic stat : Statistic.values()) {
            switch (stat.getType()) {
                case UNTYPED -> sampleUntyped(player, stat, samples);
                // ITEM and BLOCK statistics are both keyed by Material, so they share one sampler.
                case ITEM, BLOCK -> sampleMaterials(player, stat, samples);
                case ENTITY -> sampleEntities(player, stat, samples);
            }
        }

        return samples;
    }

    private static void sampleUntyped(
        @NotNull final OfflinePlayer player,
        @NotNull final Statistic stat,
        @NotNull final List<Sample> out
    ) {
        try {
            final int value = player.getStatistic(stat);
            // Zero counters are dropped here, which keeps every Sample value non-zero.
            if (value != 0) {
                out.add(new Sample(stat.name(), value));
            }
        } catch (final IllegalArgumentException ignored) {
            // statistic rejected by the server — skip
        }
    }

    private static void sampleMaterials(
        @NotNull final OfflinePlayer player,
        @NotNull final Statistic stat,
        @NotNull final List<Sample> out
    ) {
        for (final Material material : Material.values()) {
            // Legacy Material constants are skipped, so only modern material names ever appear as
            // targets.
            if (material.isLegacy()) {
                continue;
            }
            try {
                // The server throws IllegalArgumentException for a material that does not fit the
                // statistic. The catch below turns that into a skip, and the loop continues with
                // the next material.
                final int value = player.getStatistic(stat, material);
                if (value != 0) {
                    // The key shape is STAT:TARGET, for example MINE_BLOCK:STONE.
                    out.add(new Sample(stat.name() + ":" + material.name(), value));
                }
            } catch (final IllegalArgumentException ignored) {
                // material not valid for this statistic — skip
            }
        }
    }

    private static void sampleEntities(
        @NotNull final OfflinePlayer player,
        @NotNull final Statistic stat,
        @NotNull final List<Sample> out
    ) {
        // Every EntityType is tried. Types the statistic rejects throw and are skipped, the same
        // way invalid materials are.
        for (final EntityType type : EntityType.values()) {
            try {
                final int value = player.getStatistic(stat, type);
                if (value != 0) {
                    out.add(new Sample(stat.name() + ":" + type.name(), value));
                }
            } catch (final IllegalArgumentException ignored) {
                // entity not valid for this statistic — skip
            }
        }
    }
}

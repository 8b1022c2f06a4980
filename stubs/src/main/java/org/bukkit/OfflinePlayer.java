/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.EntityType;

/** A player that may be offline. */
public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();

    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);

    int getStatistic(Statistic statistic, EntityType entityType);
}

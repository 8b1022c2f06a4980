/*
 * Stand-in: a player of the stand-in Paper server. It keeps what it receives as plain text, its permissions and
 * its statistics.
 */
package org.bukkit.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> statistics = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandInPlayer(final StandInServer server, final UUID id, final String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    public void addPermission(final String permission) {
        this.permissions.add(permission);
    }

    /** Chat this player received, as plain text. */
    public List<String> messages() {
        return this.messages;
    }

    public void setStatistic(final Statistic statistic, final int value) {
        this.statistics.put(statistic.name(), value);
    }

    public void setStatistic(final Statistic statistic, final Material material, final int value) {
        this.statistics.put(statistic.name() + ":" + material.name(), value);
    }

    public void setStatistic(final Statistic statistic, final EntityType entityType, final int value) {
        this.statistics.put(statistic.name() + ":" + entityType.name(), value);
    }

    public boolean isOnline() {
        return this.server.getPlayer(this.id) == this;
    }

    @Override
    public UUID getUniqueId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean hasPermission(final String permission) {
        return this.permissions.contains(permission);
    }

    @Override
    public void sendMessage(final Component message) {
        final String text = PlainTextComponentSerializer.plainText().serialize(message);
        this.messages.add(text);
        this.server.print("[" + this.name + "] " + text);
    }

    @Override
    public int getStatistic(final Statistic statistic) {
        return this.statistics.getOrDefault(statistic.name(), 0);
    }

    @Override
    public int getStatistic(final Statistic statistic, final Material material) {
        return this.statistics.getOrDefault(statistic.name() + ":" + material.name(), 0);
    }

    @Override
    public int getStatistic(final Statistic statistic, final EntityType entityType) {
        return this.statistics.getOrDefault(statistic.name() + ":" + entityType.name(), 0);
    }

    @Override
    public EntityScheduler getScheduler() {
        // A player who left has retired: the task is refused with null, as on Paper.
        return (plugin, task, retired) -> this.isOnline() ? this.server.consumerTask(plugin, task, 0L, 0L, false) : null;
    }
}

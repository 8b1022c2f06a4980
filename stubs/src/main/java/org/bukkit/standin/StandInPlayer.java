/*
 * Stand-in: a player of the stand-in Paper server. It keeps what it receives as plain text, its permissions, its
 * statistics, its world, scoreboard and boss bars.
 */
package org.bukkit.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public class StandInPlayer implements Player {

    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> statistics = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final List<BossBar> bossBars = new CopyOnWriteArrayList<>();
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private volatile Component displayName;
    private volatile boolean op;
    private volatile World world;
    private volatile Inventory menu;
    private volatile Scoreboard scoreboard;
    private String printedHud = "";

    StandInPlayer(final StandInServer server, final UUID id, final String name) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.world = server.world("world");
        this.displayName = Component.text(name);
        this.scoreboard = server.getMainScoreboard();
    }

    /** The sidebar as shown: title, then its lines; empty when none is shown. */
    public List<String> sidebar() {
        return ((StandInScoreboard) this.scoreboard).sidebar();
    }

    /** The boss bars shown, as "name (progress%, COLOR)". */
    public List<String> bossBars() {
        return this.bossBars.stream().map(bar -> PlainTextComponentSerializer.plainText().serialize(bar.name())
                + " (" + Math.round(bar.progress() * 100) + "%, " + bar.color() + ")").toList();
    }

    void printHudChanges() {
        final String hud = "sidebar " + this.sidebar() + ", boss bars " + this.bossBars();
        if (!hud.equals(this.printedHud)) {
            this.printedHud = hud;
            this.server.print("[" + this.name + " HUD] " + hud);
        }
    }

    void world(final World next) {
        this.world = next;
    }

    public void addPermission(final String permission) {
        this.permissions.add(permission);
    }

    public void setOp(final boolean value) {
        this.op = value;
    }

    @Override
    public boolean isOp() {
        return this.op;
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

    @Override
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
        // Op grants every permission here, and other permissions count only when added; on Bukkit,
        // ops get only permissions whose default is op or true, and every player gets those whose
        // default is true.
        return this.op || this.permissions.contains(permission);
    }

    @Override
    public void sendMessage(final Component message) {
        final String text = PlainTextComponentSerializer.plainText().serialize(message);
        this.messages.add(text);
        this.server.print("[" + this.name + "] " + text);
    }

    @Override
    public void sendMessage(final String message) {
        this.sendMessage(LEGACY.deserialize(message));
    }

    @Override
    public void sendActionBar(final Component message) {
        this.shown("action bar", message);
    }

    @Override
    public void showTitle(final Title title) {
        this.shown("title", title.title().append(Component.text(" / ")).append(title.subtitle()));
    }

    @Override
    public void sendTitle(final String title, final String subtitle, final int fadeIn, final int stay, final int fadeOut) {
        this.showTitle(Title.title(LEGACY.deserialize(title), LEGACY.deserialize(subtitle)));
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(final ChatMessageType position, final BaseComponent... components) {
                final Component text = LEGACY.deserialize(TextComponent.toLegacyText(components));
                if (position == ChatMessageType.ACTION_BAR) {
                    StandInPlayer.this.sendActionBar(text);
                } else {
                    StandInPlayer.this.sendMessage(text);
                }
            }
        };
    }

    @Override
    public Component displayName() {
        return this.displayName;
    }

    /** Paper: sets the name shown in chat. */
    public void displayName(final Component name) {
        this.displayName = name;
    }

    @Override
    public String getDisplayName() {
        return LEGACY.serialize(this.displayName);
    }

    /** Action bars and titles shown, as "action bar: text" or "title: title / subtitle". */
    public List<String> shown() {
        return this.shown;
    }

    private void shown(final String kind, final Component text) {
        final String line = kind + ": " + PlainTextComponentSerializer.plainText().serialize(text);
        this.shown.add(line);
        this.server.print("[" + this.name + " " + line + "]");
    }

    @Override
    public int getStatistic(final Statistic statistic) {
        // An untyped read of a typed statistic gives 0 here, where Bukkit throws
        // IllegalArgumentException; the typed forms below likewise skip Bukkit's check of the
        // statistic's type.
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
    public World getWorld() {
        return this.world;
    }

    @Override
    public Scoreboard getScoreboard() {
        return this.scoreboard;
    }

    @Override
    public void setScoreboard(final Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    @Override
    public void openInventory(final Inventory inventory) {
        final Inventory previous = this.menu;
        if (previous != null && previous != inventory) {
            this.menu = null;
            this.server.callEvent(new InventoryCloseEvent(this, previous));
        }
        this.menu = inventory;
        final StandInInventory shown = (StandInInventory) inventory;
        this.server.print("[" + this.name + " menu] " + StandInInventory.plain(shown.title()));
        shown.slots().forEach(slot -> this.server.print("  " + slot));
    }

    @Override
    public void closeInventory() {
        final Inventory previous = this.menu;
        if (previous != null) {
            this.menu = null;
            this.server.print("[" + this.name + " menu] closed");
            this.server.callEvent(new InventoryCloseEvent(this, previous));
        }
    }

    @Override
    public void sendPluginMessage(final Plugin source, final String channel, final byte[] message) {
        // The source plugin is ignored and any channel goes through; Bukkit throws when the plugin
        // has not registered the channel as outgoing.
        this.server.sendToProxy(this, channel, message);
    }

    /** The menu open now, or null. */
    public Inventory menu() {
        return this.menu;
    }

    /** Clicks a slot of the open menu. */
    public void click(final int slot) {
        if (this.menu == null) {
            throw new IllegalStateException(this.name + " has no menu open");
        }
        this.server.callEvent(new InventoryClickEvent(this, this.menu, slot));
    }

    /** The open menu's slots as printed, "slot: name | lore". */
    public List<String> menuSlots() {
        return this.menu == null ? List.of() : ((StandInInventory) this.menu).slots();
    }

    @Override
    public void showBossBar(final BossBar bar) {
        if (!this.bossBars.contains(bar)) {
            this.bossBars.add(bar);
        }
    }

    @Override
    public void hideBossBar(final BossBar bar) {
        this.bossBars.remove(bar);
    }

    @Override
    public EntityScheduler getScheduler() {
        // A player who left has retired: the task is refused with null, as on Paper.
        return (plugin, task, retired) -> this.isOnline() ? this.server.consumerTask(plugin, task, 0L, 0L, false) : null;
    }
}

/*
 * Implements the platform calls on Paper by handing Adventure components straight to the player
 * and item meta methods, with no text conversion. The plugin is only null-checked and not kept, so
 * an instance holds no state. Item edits read a meta copy, change it and write it back with
 * setItemMeta, because changing the copy alone leaves the stack as it was. Heads take their skin
 * from a profile carrying the raw textures property.
 */
package com.calvelin.rplatform.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Platform adapter for Paper, on its native Adventure API. Folia uses it unchanged; callers run
 * it on the thread that owns the player or item.
 */
public sealed class PaperPlatformApi implements PlatformApi permits FoliaPlatformApi {

    /**
     * Minecraft runs 20 ticks a second, so one tick is 50 ms.
     */
    private static final long MILLIS_PER_TICK = 50L;

    PaperPlatformApi(@NotNull final JavaPlugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public void sendMessage(@NotNull final Player player, @NotNull final Component message) {
        player.sendMessage(message);
    }

    @Override
    public void sendActionBar(@NotNull final Player player, @NotNull final Component message) {
        player.sendActionBar(message);
    }

    @Override
    public void sendTitle(@NotNull final Player player, @NotNull final Component title, @NotNull final Component subtitle,
                          final int fadeInTicks, final int stayTicks, final int fadeOutTicks) {
        // Adventure wants Durations, so ticks become milliseconds: fade-in 10, stay 70, fade-out
        // 20 give 500 ms, 3500 ms and 1000 ms. Multiplying by the long constant does the
        // arithmetic in long, so large tick counts do not overflow int.
        player.showTitle(Title.title(title, subtitle, Title.Times.times(
                Duration.ofMillis(fadeInTicks * MILLIS_PER_TICK),
                Duration.ofMillis(stayTicks * MILLIS_PER_TICK),
                Duration.ofMillis(fadeOutTicks * MILLIS_PER_TICK))));
    }

    @Override
    public @NotNull Component playerDisplayName(@NotNull final Player player) {
        return player.displayName();
    }

    @Override
    public @NotNull Component itemDisplayName(@NotNull final ItemStack item) {
        final ItemMeta meta = item.getItemMeta();
        // Without meta or a custom name the client-translated material name is used, so the result
        // is never null.
        return meta != null && meta.displayName() != null
                ? meta.displayName()
                : Component.translatable(item.translationKey());
    }

    @Override
    public void setItemDisplayName(@NotNull final ItemStack item, @NotNull final Component name) {
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(name);
        // Writing the edited copy back is what puts the new name on the stack.
        item.setItemMeta(meta);
    }

    @Override
    public @NotNull List<Component> itemLore(@NotNull final ItemStack item) {
        final ItemMeta meta = item.getItemMeta();
        // An item with no meta or no lore yields an empty immutable list, so callers need no null
        // check.
        return meta == null || meta.lore() == null ? List.of() : meta.lore();
    }

    @Override
    public void setItemLore(@NotNull final ItemStack item, @NotNull final List<Component> lines) {
        final ItemMeta meta = item.getItemMeta();
        meta.lore(lines);
        item.setItemMeta(meta);
    }

    @Override
    public @NotNull ItemStack createTexturedHead(@NotNull final UUID uuid, @NotNull final String textureValue) {
        final ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        final SkullMeta meta = (SkullMeta) head.getItemMeta();
        final PlayerProfile profile = Bukkit.createProfile(uuid);
        // The Base64 value is stored as given with no decoding, unlike the Spigot adapter, which
        // has to extract the skin URL.
        profile.setProperty(new ProfileProperty("textures", textureValue));
        meta.setPlayerProfile(profile);
        head.setItemMeta(meta);
        return head;
    }
}

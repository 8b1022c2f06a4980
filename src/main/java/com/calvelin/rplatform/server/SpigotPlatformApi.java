/*
 * Implements the platform calls on Spigot by converting every Adventure component to and from
 * legacy section-sign strings through one shared serializer, since Spigot's calls take plain
 * strings. Outgoing text is serialized just before sending; names and lore read back from item
 * meta are parsed again, so only what legacy codes can express survives a round trip. Heads are
 * built by decoding the Base64 texture value to JSON, pulling out the skin URL and setting it on a
 * Bukkit profile. The plugin is only null-checked, so the adapter keeps no state beyond its static
 * serializer and JSON mapper.
 */
package com.calvelin.rplatform.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.jetbrains.annotations.NotNull;

/**
 * Platform adapter for Spigot, which has no native Adventure: Components go through the legacy
 * section-sign format of its plain-text calls.
 */
public final class SpigotPlatformApi implements PlatformApi {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final ObjectMapper JSON = new ObjectMapper();

    SpigotPlatformApi(@NotNull final JavaPlugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public void sendMessage(@NotNull final Player player, @NotNull final Component message) {
        player.sendMessage(LEGACY.serialize(message));
    }

    @Override
    public void sendActionBar(@NotNull final Player player, @NotNull final Component message) {
        // The action bar goes through the BungeeCord chat API: the component is flattened to
        // legacy text, then parsed back into Bungee components for the ACTION_BAR position.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(LEGACY.serialize(message)));
    }

    @Override
    public void sendTitle(@NotNull final Player player, @NotNull final Component title, @NotNull final Component subtitle,
                          final int fadeInTicks, final int stayTicks, final int fadeOutTicks) {
        // Spigot takes tick counts directly, so no Duration conversion is needed.
        player.sendTitle(LEGACY.serialize(title), LEGACY.serialize(subtitle), fadeInTicks, stayTicks, fadeOutTicks);
    }

    @Override
    public @NotNull Component playerDisplayName(@NotNull final Player player) {
        return LEGACY.deserialize(player.getDisplayName());
    }

    @Override
    public @NotNull Component itemDisplayName(@NotNull final ItemStack item) {
        final ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return LEGACY.deserialize(meta.getDisplayName());
        }
        // Spigot has no translatable item names: the material, e.g. "Diamond Sword".
        final StringBuilder name = new StringBuilder();
        // DIAMOND_SWORD lowercases to diamond_sword, splits into diamond and sword, and each word
        // is capitalized and joined by a space, giving Diamond Sword.
        for (final String word : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.text(name.toString());
    }

    @Override
    public void setItemDisplayName(@NotNull final ItemStack item, @NotNull final Component name) {
        final ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(LEGACY.serialize(name));
        item.setItemMeta(meta);
    }

    @Override
    public @NotNull List<Component> itemLore(@NotNull final ItemStack item) {
        final ItemMeta meta = item.getItemMeta();
        // Each stored lore line is parsed from legacy text; no meta or no lore yields an empty
        // immutable list.
        return meta == null || !meta.hasLore() ? List.of() : meta.getLore().stream().<Component>map(LEGACY::deserialize).toList();
    }

    @Override
    public void setItemLore(@NotNull final ItemStack item, @NotNull final List<Component> lines) {
        final ItemMeta meta = item.getItemMeta();
        // Each line is flattened to a legacy string, and the meta copy is written back so the lore
        // reaches the stack.
        meta.setLore(lines.stream().map(LEGACY::serialize).toList());
        item.setItemMeta(meta);
    }

    /**
     * The texture value is Base64 JSON, {@code {"textures":{"SKIN":{"url":...}}}}; Spigot takes
     * the skin URL.
     */
    @Override
    public @NotNull ItemStack createTexturedHead(@NotNull final UUID uuid, @NotNull final String textureValue) {
        final String url;
        try {
            // The Base64 decoder throws IllegalArgumentException on bad input and readTree throws
            // IOException on bad JSON; both are rethrown as one IllegalArgumentException with the
            // cause kept.
            final JsonNode texture = JSON.readTree(new String(Base64.getDecoder().decode(textureValue), StandardCharsets.UTF_8));
            // path never returns null, so a missing textures, SKIN or url node gives the empty
            // default instead of an exception; an empty URL then fails the URL check below.
            url = texture.path("textures").path("SKIN").path("url").asText("");
        } catch (final IOException | IllegalArgumentException exception) {
            throw new IllegalArgumentException("Texture value is not Base64 texture JSON", exception);
        }
        final PlayerProfile profile = Bukkit.createPlayerProfile(uuid);
        final PlayerTextures textures = profile.getTextures();
        try {
            // URI.create rejects malformed text, and toURL rejects a relative or empty URI with
            // IllegalArgumentException or an unknown scheme with MalformedURLException; either
            // becomes an IllegalArgumentException.
            textures.setSkin(URI.create(url).toURL());
        } catch (final MalformedURLException | IllegalArgumentException exception) {
            throw new IllegalArgumentException("Texture has no valid skin URL", exception);
        }
        // The edited textures are set back on the profile so the skin is part of it before the
        // skull meta takes the profile.
        profile.setTextures(textures);
        final ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        final SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setOwnerProfile(profile);
        head.setItemMeta(meta);
        return head;
    }
}

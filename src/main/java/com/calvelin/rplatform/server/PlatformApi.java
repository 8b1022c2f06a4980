package com.calvelin.rplatform.server;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Sealed boundary interface for all server application logic.
 *
 * <p>Consumers obtain a concrete instance via {@link #create(JavaPlugin, ServerType)} and call
 * methods without inspecting the active server type.
 *
 * <p>The sealed {@code permits} clause restricts direct implementations to
 * {@link PaperPlatformApi} and {@link SpigotPlatformApi}; {@link FoliaPlatformApi} extends
 * {@link PaperPlatformApi}.
 */
public sealed interface PlatformApi
        extends AutoCloseable
        permits PaperPlatformApi, SpigotPlatformApi {

    /**
     * Delivers a chat message to the specified player.
     *
     * @param player the recipient
     * @param message the message to send
     */
    void sendMessage(@NotNull Player player, @NotNull Component message);

    /**
     * Displays an action-bar message above the player's hotbar.
     *
     * @param player the recipient
     * @param message the message to display
     */
    void sendActionBar(@NotNull Player player, @NotNull Component message);

    /**
     * Sends a title and subtitle to the specified player, overlaying the current screen.
     *
     * @param player the recipient
     * @param title the large title text
     * @param subtitle the smaller subtitle text
     * @param fadeInTicks ticks for the fade-in animation
     * @param stayTicks ticks the title remains fully visible
     * @param fadeOutTicks ticks for the fade-out animation
     */
    void sendTitle(@NotNull Player player,
                   @NotNull Component title, @NotNull Component subtitle,
                   int fadeInTicks, int stayTicks, int fadeOutTicks);

    /**
     * Returns the player's display name as a {@link Component}.
     *
     * @param player the player to query
     * @return the display name as a {@link Component}; never null
     */
    @NotNull Component playerDisplayName(@NotNull Player player);

    /**
     * Returns the item's display name as a {@link Component}.
     *
     * @param item the item to query
     * @return the display name as a {@link Component}; never null
     */
    @NotNull Component itemDisplayName(@NotNull ItemStack item);

    /**
     * Sets the item's display name.
     *
     * @param item the item to update
     * @param name the new display name
     */
    void setItemDisplayName(@NotNull ItemStack item, @NotNull Component name);

    /**
     * Returns the item's lore lines.
     *
     * @param item the item to query
     * @return the lore lines; never null
     */
    @NotNull List<Component> itemLore(@NotNull ItemStack item);

    /**
     * Sets the item's lore lines.
     *
     * @param item the item to update
     * @param lines the replacement lore lines
     */
    void setItemLore(@NotNull ItemStack item, @NotNull List<Component> lines);

    /**
     * Returns a skull item for the specified offline player.
     *
     * @param player the offline player to represent
     * @return the generated skull item; never null
     */
    default @NotNull ItemStack createPlayerHead(@NotNull final OfflinePlayer player) {
        // Owning a head is the same call on Paper and Spigot.
        final ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        final SkullMeta meta = (SkullMeta) head.getItemMeta();
        meta.setOwningPlayer(player);
        head.setItemMeta(meta);
        return head;
    }

    /**
     * Returns a skull item configured from a UUID and a Base64-encoded texture.
     *
     * @param uuid the texture owner's UUID
     * @param textureValue a Base64-encoded texture value
     * @return the configured skull item; never null
     */
    @NotNull ItemStack createTexturedHead(@NotNull UUID uuid, @NotNull String textureValue);

    /**
     * Releases resources held by this adapter.
     *
     * <p>The base implementation is a no-op.
     */
    @Override
    default void close() {
        // No-op default.
    }

    /**
     * Creates the correct {@link PlatformApi} implementation for the given server type.
     *
     * @param plugin the plugin that owns this adapter
     * @param serverType the detected server type
     * @return a non-null {@link PlatformApi} instance appropriate for the server type
     */
    static @NotNull PlatformApi create(@NotNull final JavaPlugin plugin,
                                       @NotNull final ServerType serverType) {
        // No default branch: a pattern switch must cover every ServerType, so a new server type
        // fails compilation here until it gets a case.
        return switch (serverType) {
            // Folia gets its own subclass, which is still a PaperPlatformApi with identical
            // behaviour.
            case ServerType.Folia ignored  -> new FoliaPlatformApi(plugin);
            case ServerType.Paper ignored  -> new PaperPlatformApi(plugin);
            case ServerType.Spigot ignored -> new SpigotPlatformApi(plugin);
        };
    }

}

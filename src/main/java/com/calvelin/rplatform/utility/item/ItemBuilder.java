/*
 * Builds an ItemStack fluently: the constructor takes one meta copy, the name, lore and flag calls
 * change that copy, and build writes it onto the stack. Name and lore text have italic turned off
 * unless the caller set it. build returns the same stack instance on every call, so calling it
 * again after further changes alters a stack already handed out.
 */
package com.calvelin.rplatform.utility.item;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Builds menu items: a name and lore shown upright, not in the client's italic default for custom
 * names.
 */
public final class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;

    private ItemBuilder(final @NotNull Material material) {
        this.item = new ItemStack(Objects.requireNonNull(material, "material"));
        this.meta = this.item.getItemMeta();
    }

    public static @NotNull ItemBuilder of(final @NotNull Material material) {
        return new ItemBuilder(material);
    }

    public @NotNull ItemBuilder name(final @NotNull Component name) {
        this.meta.displayName(upright(name));
        return this;
    }

    public @NotNull ItemBuilder lore(final @NotNull List<Component> lore) {
        // Lore replaces any earlier lore rather than appending, and each line is made upright on
        // its own.
        this.meta.lore(lore.stream().map(ItemBuilder::upright).toList());
        return this;
    }

    public @NotNull ItemBuilder flags(final @NotNull ItemFlag... flags) {
        this.meta.addItemFlags(flags);
        return this;
    }

    public @NotNull ItemStack build() {
        this.item.setItemMeta(this.meta);
        return this.item;
    }

    private static Component upright(final Component text) {
        // Italic is set to false only where the component leaves it unset, so a caller's explicit
        // italic is kept; child components inherit the false from the root.
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}

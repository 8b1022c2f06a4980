/*
 * Stand-in: an inventory of the stand-in Paper server; it prints its slots as plain text.
 */
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    StandInInventory(final InventoryHolder holder, final int size, final Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    /** Each filled slot as "slot: name | lore line | ...". */
    List<String> slots() {
        final List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < this.items.length; slot++) {
            if (this.items[slot] != null) {
                final ItemMeta meta = this.items[slot].getItemMeta();
                final String name = meta.displayName() == null ? this.items[slot].getType().name() : plain(meta.displayName());
                final String lore = meta.lore() == null ? "" : meta.lore().stream().map(line -> " | " + plain(line))
                        .collect(Collectors.joining());
                lines.add(slot + ": " + name + lore);
            }
        }
        return lines;
    }

    static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public int getSize() {
        return this.items.length;
    }

    @Override
    public ItemStack getItem(final int slot) {
        return this.items[slot];
    }

    @Override
    public void setItem(final int slot, final ItemStack item) {
        // Keeps the very stack passed in, so later changes to it show in the slot, while Paper
        // stores a copy.
        this.items[slot] = item;
    }

    @Override
    public InventoryHolder getHolder() {
        return this.holder;
    }

    @Override
    public Component title() {
        return this.title;
    }
}

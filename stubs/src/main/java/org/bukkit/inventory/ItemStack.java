/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items of one type, with an optional name, lore and flags. */
public class ItemStack implements ConfigurationSerializable, Cloneable {

    private static final int MAGIC = 0x53494259;
    private static final MiniMessage TEXT = MiniMessage.miniMessage();

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(final Material type) {
        this(type, 1);
    }

    public ItemStack(final Material type, final int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return this.type;
    }

    public int getAmount() {
        return this.amount;
    }

    public void setAmount(final int amount) {
        this.amount = amount;
    }

    /** Paper: air, or no items. */
    public boolean isEmpty() {
        return this.type.name().endsWith("AIR") || this.amount <= 0;
    }

    /** Paper: the client's translation key of the item's name. */
    public String translationKey() {
        // Always builds an item.minecraft. key, while Paper gives a block.minecraft. key for items
        // that are blocks, such as stone, so keys for block items differ from a real server.
        return "item.minecraft." + this.type.name().toLowerCase(Locale.ROOT);
    }

    /** A copy of the meta; change it and set it back. */
    public ItemMeta getItemMeta() {
        return this.meta == null ? Bukkit.getItemFactory().getItemMeta(this.type) : this.meta.clone();
    }

    public boolean setItemMeta(final ItemMeta meta) {
        // Stores any meta and always returns true, while Bukkit returns false when the meta does
        // not fit the item's type.
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /**
     * Paper: the item as bytes: type, amount, then name, lore and flags as MiniMessage and names.
     *
     * @throws IllegalArgumentException for an empty item, as on Paper
     */
    public byte[] serializeAsBytes() {
        // The format here holds only type, amount, name, lore and flags, so any other meta is
        // dropped. Paper writes the whole item as compressed NBT with a data version, and neither
        // format can be read as the other.
        if (this.isEmpty()) {
            throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(this.type.name());
            out.writeInt(this.amount);
            final ItemMeta shown = this.getItemMeta();
            out.writeUTF(shown.displayName() == null ? "" : TEXT.serialize(shown.displayName()));
            final List<Component> lore = shown.lore() == null ? List.of() : shown.lore();
            out.writeInt(lore.size());
            for (final Component line : lore) {
                out.writeUTF(TEXT.serialize(line));
            }
            out.writeInt(shown.getItemFlags().size());
            for (final ItemFlag flag : shown.getItemFlags()) {
                out.writeUTF(flag.name());
            }
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    /**
     * Paper: the item the bytes hold.
     *
     * @throws IllegalArgumentException when the bytes are no item
     */
    public static ItemStack deserializeBytes(final byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not an item");
            }
            final ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            final ItemMeta meta = item.getItemMeta();
            final String name = in.readUTF();
            if (!name.isEmpty()) {
                meta.displayName(TEXT.deserialize(name));
            }
            final int lines = in.readInt();
            if (lines > 0) {
                final List<Component> lore = new ArrayList<>();
                for (int line = 0; line < lines; line++) {
                    lore.add(TEXT.deserialize(in.readUTF()));
                }
                meta.lore(lore);
            }
            final int flags = in.readInt();
            for (int flag = 0; flag < flags; flag++) {
                meta.addItemFlags(ItemFlag.valueOf(in.readUTF()));
            }
            if (in.available() > 0) {
                throw new IllegalArgumentException("Trailing item data");
            }
            item.setItemMeta(meta);
            return item;
        } catch (final IOException exception) {
            throw new IllegalArgumentException("Truncated item data", exception);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        // Bukkit writes a version key, leaves amount out when it is 1 and nests the meta under a
        // meta key. Here name and lore are flat MiniMessage strings, and flags are not written.
        final Map<String, Object> values = new LinkedHashMap<>();
        values.put("type", this.type.name());
        values.put("amount", this.amount);
        final ItemMeta shown = this.getItemMeta();
        if (shown.displayName() != null) {
            values.put("name", TEXT.serialize(shown.displayName()));
        }
        if (shown.lore() != null) {
            values.put("lore", new ArrayList<>(shown.lore().stream().map(TEXT::serialize).toList()));
        }
        return values;
    }

    /** Bukkit: the item a serialized map describes. */
    public static ItemStack deserialize(final Map<String, Object> values) {
        // A missing amount throws here, while Bukkit takes an amount of 1.
        final ItemStack item = new ItemStack(Material.valueOf((String) values.get("type")), (Integer) values.get("amount"));
        final ItemMeta meta = item.getItemMeta();
        if (values.get("name") instanceof String name) {
            meta.displayName(TEXT.deserialize(name));
        }
        if (values.get("lore") instanceof List<?> lore) {
            meta.lore(lore.stream().map(line -> TEXT.deserialize((String) line)).toList());
        }
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public ItemStack clone() {
        final ItemStack copy = new ItemStack(this.type, this.amount);
        copy.setItemMeta(this.meta);
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ItemStack item && item.type == this.type && item.amount == this.amount
                && Objects.equals(item.getItemMeta(), this.getItemMeta());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.amount);
    }

    @Override
    public String toString() {
        return "ItemStack{" + this.type + " x " + this.amount + "}";
    }
}

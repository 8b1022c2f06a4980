/*
 * Stand-in: the item meta of the stand-in Paper server: a name, lore and flags, as Components and in legacy text.
 */
package org.bukkit.standin;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

class StandInItemMeta implements ItemMeta {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    @Override
    public Component displayName() {
        return this.displayName;
    }

    @Override
    public void displayName(final Component name) {
        this.displayName = name;
    }

    @Override
    public List<Component> lore() {
        return this.lore;
    }

    @Override
    public void lore(final List<Component> value) {
        // An empty lore is no lore, as on Paper.
        this.lore = value == null || value.isEmpty() ? null : List.copyOf(value);
    }

    @Override
    public boolean hasDisplayName() {
        return this.displayName != null;
    }

    @Override
    public String getDisplayName() {
        return this.displayName == null ? "" : LEGACY.serialize(this.displayName);
    }

    @Override
    public void setDisplayName(final String name) {
        this.displayName = name == null ? null : LEGACY.deserialize(name);
    }

    @Override
    public boolean hasLore() {
        return this.lore != null && !this.lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return this.lore == null ? null : this.lore.stream().map(LEGACY::serialize).toList();
    }

    @Override
    public void setLore(final List<String> value) {
        // An empty list is kept as it is, so getLore then gives an empty list; Paper stores no
        // lore and gives null.
        this.lore = value == null ? null : value.stream().<Component>map(LEGACY::deserialize).toList();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof StandInItemMeta meta && other.getClass() == this.getClass()
                && Objects.equals(meta.displayName, this.displayName) && Objects.equals(meta.lore, this.lore)
                && meta.flags.equals(this.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.displayName, this.lore, this.flags);
    }

    @Override
    public void addItemFlags(final ItemFlag... value) {
        this.flags.addAll(List.of(value));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Set.copyOf(this.flags);
    }

    @Override
    public StandInItemMeta clone() {
        try {
            final StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.flags = EnumSet.copyOf(this.flags);
            return copy;
        } catch (final CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }
}

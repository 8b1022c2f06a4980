/*
 * Stand-in: the item meta of the stand-in Paper server: a name, lore and flags.
 */
package org.bukkit.standin;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

class StandInItemMeta implements ItemMeta {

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
        this.lore = value == null ? null : List.copyOf(value);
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

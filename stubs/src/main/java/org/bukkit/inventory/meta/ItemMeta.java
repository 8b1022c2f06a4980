/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;

/** Name, lore and flags of an item; items hand out copies. */
public interface ItemMeta extends Cloneable {

    Component displayName();

    void displayName(Component name);

    List<Component> lore();

    void lore(List<Component> lore);

    /** Spigot: whether a name is set. */
    boolean hasDisplayName();

    /** Spigot: the name in legacy section-sign format. */
    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** Spigot: the lore in legacy section-sign format. */
    List<String> getLore();

    void setLore(List<String> lore);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    ItemMeta clone();
}

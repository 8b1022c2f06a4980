/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;

/** The meta of a player head. */
public interface SkullMeta extends ItemMeta {

    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);

    org.bukkit.profile.PlayerProfile getOwnerProfile();

    void setOwnerProfile(org.bukkit.profile.PlayerProfile profile);
}

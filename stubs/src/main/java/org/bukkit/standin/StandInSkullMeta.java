/*
 * Stand-in: the meta of a player head on the stand-in Paper server: its owner and profile.
 */
package org.bukkit.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Owner and profile are kept apart; setting the owner leaves the profile as is, unlike Paper,
 * which updates it.
 */
final class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    private OfflinePlayer owner;
    private org.bukkit.profile.PlayerProfile profile;

    @Override
    public OfflinePlayer getOwningPlayer() {
        return this.owner;
    }

    @Override
    public boolean setOwningPlayer(final OfflinePlayer value) {
        this.owner = value;
        return true;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return (PlayerProfile) this.profile;
    }

    @Override
    public void setPlayerProfile(final PlayerProfile value) {
        this.profile = value;
    }

    @Override
    public org.bukkit.profile.PlayerProfile getOwnerProfile() {
        return this.profile;
    }

    @Override
    public void setOwnerProfile(final org.bukkit.profile.PlayerProfile value) {
        this.profile = value;
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }
}

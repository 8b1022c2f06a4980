/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package com.destroystokyo.paper.profile;

import java.util.Set;

/** Paper's game profile, with raw properties. */
public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {

    void setProperty(ProfileProperty property);

    Set<ProfileProperty> getProperties();
}

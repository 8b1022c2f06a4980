/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.profile;

import java.util.UUID;

/** A player's game profile. */
public interface PlayerProfile {

    UUID getUniqueId();

    /** A copy of the textures; change and set them back. */
    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);
}

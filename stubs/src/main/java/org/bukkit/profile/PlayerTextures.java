/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.profile;

import java.net.URL;

/** The skin of a profile. */
public interface PlayerTextures {

    URL getSkin();

    void setSkin(URL skin);
}

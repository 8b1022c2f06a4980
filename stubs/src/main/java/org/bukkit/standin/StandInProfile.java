/*
 * Stand-in: a game profile of the stand-in Paper server, in Paper's and in Bukkit's form: properties and a skin.
 */
package org.bukkit.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import org.bukkit.profile.PlayerTextures;

final class StandInProfile implements PlayerProfile {

    private final UUID id;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();
    private URL skin;

    StandInProfile(final UUID id) {
        this.id = id;
    }

    @Override
    public UUID getUniqueId() {
        return this.id;
    }

    @Override
    public void setProperty(final ProfileProperty property) {
        this.properties.removeIf(existing -> existing.getName().equals(property.getName()));
        this.properties.add(property);
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        return Set.copyOf(this.properties);
    }

    @Override
    public PlayerTextures getTextures() {
        // The textures returned are a detached copy: setSkin on them reaches this profile only
        // through setTextures, unlike Paper's, which write through.
        final URL[] copy = {this.skin};
        return new PlayerTextures() {
            @Override
            public URL getSkin() {
                return copy[0];
            }

            @Override
            public void setSkin(final URL value) {
                copy[0] = value;
            }
        };
    }

    @Override
    public void setTextures(final PlayerTextures textures) {
        this.skin = textures.getSkin();
    }
}

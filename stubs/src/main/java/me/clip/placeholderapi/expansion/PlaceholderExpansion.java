/*
 * Stand-in: plain stand-in of the PlaceholderAPI plugin (which cannot be had here), the members and the reload
 * command this project calls. No expansion cloud is reachable: its cloud is the folder "cloud" in the plugin's data
 * folder, seeded with the Player expansion; a download stores an expansion from there in "expansions", and
 * "papi reload" registers what is stored.
 */
package me.clip.placeholderapi.expansion;

/** A registered expansion. */
public class PlaceholderExpansion {

    private final String identifier;

    public PlaceholderExpansion(final String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return this.identifier;
    }
}

/*
 * Stand-in: plain stand-in of the PlaceholderAPI plugin (which cannot be had here), the members and the reload
 * command this project calls. No expansion cloud is reachable: its cloud is the folder "cloud" in the plugin's data
 * folder, seeded with the Player expansion; a download stores an expansion from there in "expansions", and
 * "papi reload" registers what is stored.
 */
package me.clip.placeholderapi.expansion.cloud;

import java.nio.file.Path;

/** An expansion the cloud offers. */
public final class CloudExpansion {

    private final String name;
    private final Path file;

    CloudExpansion(final String name, final Path file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return this.name;
    }

    Path file() {
        return this.file;
    }

    public String getLatestVersion() {
        return "latest";
    }

    public Version getVersion(final String version) {
        return new Version(version);
    }

    /** One version of an expansion. */
    public record Version(String getVersion) {
    }
}

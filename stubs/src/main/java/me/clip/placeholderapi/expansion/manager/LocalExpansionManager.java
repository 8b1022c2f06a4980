/*
 * Stand-in: plain stand-in of the PlaceholderAPI plugin (which cannot be had here), the members and the reload
 * command this project calls. No expansion cloud is reachable: its cloud is the folder "cloud" in the plugin's data
 * folder, seeded with the Player expansion; a download stores an expansion from there in "expansions", and
 * "papi reload" registers what is stored.
 */
package me.clip.placeholderapi.expansion.manager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Stream;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

/** The registered expansions. */
public final class LocalExpansionManager {

    private final Path expansions;
    private final Logger logger;
    private final Map<String, PlaceholderExpansion> registered = new ConcurrentHashMap<>();

    public LocalExpansionManager(final Path expansions, final Logger logger) {
        this.expansions = expansions;
        this.logger = logger;
    }

    public Optional<PlaceholderExpansion> findExpansionByIdentifier(final String identifier) {
        return Optional.ofNullable(this.registered.get(identifier));
    }

    /** Registers every stored expansion that names its identifier; others are skipped with a warning. */
    public void reload() {
        this.registered.clear();
        if (!Files.isDirectory(this.expansions)) {
            return;
        }
        try (Stream<Path> files = Files.list(this.expansions)) {
            for (final Path file : files.toList()) {
                final String content = Files.readString(file).strip();
                if (content.matches("identifier: [a-z0-9_]+")) {
                    final String identifier = content.substring("identifier: ".length());
                    this.registered.put(identifier, new PlaceholderExpansion(identifier));
                } else {
                    this.logger.warning("Failed to load expansion " + file.getFileName());
                }
            }
        } catch (final IOException exception) {
            this.logger.warning("Failed to load expansions: " + exception.getMessage());
        }
    }
}

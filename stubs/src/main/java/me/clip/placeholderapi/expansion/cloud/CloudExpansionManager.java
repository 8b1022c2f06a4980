/*
 * Stand-in: plain stand-in of the PlaceholderAPI plugin (which cannot be had here), the members and the reload
 * command this project calls. No expansion cloud is reachable: its cloud is the folder "cloud" in the plugin's data
 * folder, seeded with the Player expansion; a download stores an expansion from there in "expansions", and
 * "papi reload" registers what is stored.
 */
package me.clip.placeholderapi.expansion.cloud;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/** The expansions the cloud offers, and their download. */
public final class CloudExpansionManager {

    private final Path cloud;
    private final Path expansions;

    public CloudExpansionManager(final Path cloud, final Path expansions) {
        this.cloud = cloud;
        this.expansions = expansions;
    }

    public Optional<CloudExpansion> findCloudExpansionByName(final String name) {
        final Path file = this.cloud.resolve(name + ".jar");
        return Files.isRegularFile(file) ? Optional.of(new CloudExpansion(name, file)) : Optional.empty();
    }

    /** Stores the expansion in the expansions folder; fails when it is gone from the cloud or cannot be stored. */
    public CompletableFuture<File> downloadExpansion(final CloudExpansion expansion, final CloudExpansion.Version version) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Files.createDirectories(this.expansions);
                final Path target = this.expansions.resolve("Expansion-" + expansion.getName() + ".jar");
                Files.copy(expansion.file(), target, StandardCopyOption.REPLACE_EXISTING);
                return target.toFile();
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }
}

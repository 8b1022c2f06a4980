package de.selrelin.dependency.model;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Outcome of one artifact download.
 *
 * @param coordinate the artifact
 * @param file the verified file, null when the download failed
 * @param success whether the file exists and matches its lock entry
 */
public record DownloadResult(@NotNull DependencyCoordinate coordinate, @Nullable File file, boolean success) {
}

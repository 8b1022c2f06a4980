package de.selrelin.dependency.downloader;

import de.selrelin.dependency.integrity.DependencyLockManifest;
import de.selrelin.dependency.io.BoundedStreams;
import de.selrelin.dependency.model.DependencyCoordinate;
import de.selrelin.dependency.model.DownloadResult;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * Downloads locked artifacts from the repository their lock entry pins, and only from there.
 */
public final class DependencyDownloader {

    private static final long MAX_ARTIFACT_BYTES = 64L * 1024L * 1024L;
    private static final Duration TIMEOUT = Duration.ofSeconds(30L);

    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        final var thread = new Thread(runnable, "dependency-downloader");
        thread.setDaemon(true);
        return thread;
    });
    // Redirects are not followed: they could lead to a repository the lock does not pin.
    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(TIMEOUT)
            .build();

    /**
     * Downloads one locked artifact into the cache directory, or reuses a cached file that still
     * matches its lock entry.
     *
     * @param coordinate the artifact
     * @param cacheDirectory where artifacts are kept
     * @param lock the lock that pins repository and digest
     * @return the result; it fails when the artifact is unlocked, unavailable or does not verify
     */
    @NotNull
    public CompletableFuture<DownloadResult> downloadAsync(
            @NotNull final DependencyCoordinate coordinate,
            @NotNull final File cacheDirectory,
            @NotNull final DependencyLockManifest lock
    ) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return this.download(coordinate, cacheDirectory.toPath(), lock);
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            } catch (final InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Download interrupted", exception);
            }
        }, this.executor);
    }

    @NotNull
    private DownloadResult download(
            @NotNull final DependencyCoordinate coordinate,
            @NotNull final Path cacheDirectory,
            @NotNull final DependencyLockManifest lock
    ) throws IOException, InterruptedException {
        final var entry = lock.find(coordinate);
        if (entry == null) {
            return new DownloadResult(coordinate, null, false);
        }
        final var target = cacheDirectory.resolve(coordinate.fileName());
        if (Files.isRegularFile(target) && entry.verifies(target)) {
            return new DownloadResult(coordinate, target.toFile(), true);
        }

        final var request = HttpRequest.newBuilder(entry.repository().resolve(coordinate.repositoryPath()))
                .timeout(TIMEOUT)
                .GET()
                .build();
        final var response = this.client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        final var temporary = Files.createTempFile(cacheDirectory, coordinate.fileName(), ".part");
        try (var body = response.body()) {
            if (response.statusCode() != 200) {
                return new DownloadResult(coordinate, null, false);
            }
            try (var output = Files.newOutputStream(temporary)) {
                BoundedStreams.copy(body, output, MAX_ARTIFACT_BYTES);
            }
            if (!entry.verifies(temporary)) {
                return new DownloadResult(coordinate, null, false);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return new DownloadResult(coordinate, target.toFile(), true);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Stops the download threads.
     */
    public void shutdown() {
        this.executor.shutdownNow();
    }
}

/*
 * Turns declared dependency coordinates into a verified set of JAR files on disk, using a lock
 * manifest as the authority for what may be fetched and what each result must match. The load
 * method reads the declaration list and lock from resources, builds a cache path under the data
 * directory and hands off to provision. Provision checks the declarations exactly match the lock,
 * downloads every coordinate in parallel and builds a manifest from the lock entries. When
 * relocations are present, remapVerified rewrites each verified JAR into a separate directory and
 * returns a manifest of the rewritten files.
 */
package de.selrelin.dependency.runtime;

import de.selrelin.dependency.DependencyLoadRequest;
import de.selrelin.dependency.downloader.DependencyDownloader;
import de.selrelin.dependency.exception.DependencyException;
import de.selrelin.dependency.integrity.DependencyDeclarationSet;
import de.selrelin.dependency.integrity.DependencyIntegrityException;
import de.selrelin.dependency.integrity.DependencyLockEntry;
import de.selrelin.dependency.integrity.DependencyLockLoader;
import de.selrelin.dependency.integrity.DependencyLockManifest;
import de.selrelin.dependency.integrity.RuntimeArtifactManifest;
import de.selrelin.dependency.loader.YamlDependencyLoader;
import de.selrelin.dependency.model.DependencyCoordinate;
import de.selrelin.dependency.model.DownloadResult;
import de.selrelin.dependency.remapper.PackageRemapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;

/**
 * Provisions runtime dependencies verified against a lock manifest and optionally
 * remaps them into a private runtime set.
 */
public final class RuntimeDependencyProvisioner implements AutoCloseable {

    private static final String LIBRARIES_DIRECTORY = "libraries";
    private static final String REMAPPED_DIRECTORY = "remapped";
    /**
     * Remapped output smaller than this is rejected before it is opened as a JAR, so a 1023-byte
     * result fails while a 1024-byte one goes on to the JarFile check.
     */
    private static final long MINIMUM_JAR_SIZE = 1_024L;

    /**
     * Shared by every provision call on this instance and shut down by close.
     */
    private final DependencyDownloader downloader;
    private final YamlDependencyLoader descriptorLoader;
    private final DependencyLockLoader lockLoader;

    public RuntimeDependencyProvisioner() {
        this(new DependencyDownloader(), new YamlDependencyLoader(), new DependencyLockLoader());
    }

    public RuntimeDependencyProvisioner(
            @NotNull final DependencyDownloader downloader,
            @NotNull final YamlDependencyLoader descriptorLoader,
            @NotNull final DependencyLockLoader lockLoader
    ) {
        this.downloader = Objects.requireNonNull(downloader, "downloader cannot be null");
        this.descriptorLoader = Objects.requireNonNull(descriptorLoader, "descriptorLoader cannot be null");
        this.lockLoader = Objects.requireNonNull(lockLoader, "lockLoader cannot be null");
    }

    /**
     * Convenience entry point that loads the descriptor and lock from packaged resources.
     */
    @NotNull
    public RuntimeArtifactManifest load(@NotNull final DependencyLoadRequest request) {
        Objects.requireNonNull(request, "request cannot be null");
        try {
            final List<String> declarations = this.descriptorLoader.loadRequiredDependencies(
                    request.anchorClass(),
                    request.descriptorResource()
            );
            final DependencyLockManifest lock = this.lockLoader.load(request.anchorClass(), request.lockResource());
            // The namespace is joined under dataDirectory/libraries and normalized, so a namespace
            // such as "../other" collapses to dataDirectory/other, which the next check rejects.
            final Path cache = request.dataDirectory()
                    .resolve(LIBRARIES_DIRECTORY)
                    .resolve(request.cacheNamespace())
                    .normalize();
            requireWithin(request.dataDirectory().resolve(LIBRARIES_DIRECTORY), cache);
            return this.provision(declarations, cache, lock, request.relocations());
        } catch (final IOException | DependencyIntegrityException | IllegalArgumentException exception) {
            throw new DependencyException("Runtime dependency profile could not be provisioned", exception);
        }
    }

    /**
     * Downloads and verifies exactly the requested locked set, then remaps it
     * when relocations are given.
     */
    @NotNull
    public RuntimeArtifactManifest provision(
            @NotNull final List<String> declarations,
            @NotNull final Path cacheDirectory,
            @NotNull final DependencyLockManifest lock,
            @NotNull final Map<String, String> relocations
    ) throws IOException, DependencyIntegrityException {
        final List<DependencyCoordinate> coordinates = DependencyDeclarationSet.parse(declarations);
        // An empty set is refused outright rather than yielding an empty manifest.
        if (coordinates.isEmpty()) {
            throw new DependencyIntegrityException("Dependency declaration set cannot be empty");
        }
        // The exact-match check runs before the cache directory is created or anything is
        // downloaded, so a mismatched declaration list touches no files.
        lock.requireExactCoordinates(coordinates);
        Files.createDirectories(cacheDirectory);

        // Every download is started before any is joined, so the downloads can run at the same
        // time; collecting with toList forces all of them to start here.
        final List<CompletableFuture<DownloadResult>> futures = coordinates.stream()
                .map(coordinate -> this.downloader.downloadAsync(coordinate, cacheDirectory.toFile(), lock))
                .toList();
        final List<DownloadResult> results;
        try {
            // join waits in declaration order; a download that completes exceptionally surfaces as
            // CompletionException and aborts the whole set.
            results = futures.stream().map(CompletableFuture::join).toList();
        } catch (final CompletionException exception) {
            throw new DependencyIntegrityException("A manifest-locked dependency could not be resolved", exception);
        }

        // Only the first unsuccessful result, in declaration order, is reported, even if several
        // failed.
        final DownloadResult failure = results.stream()
                .filter(result -> !result.success())
                .findFirst()
                .orElse(null);
        if (failure != null) {
            throw new DependencyIntegrityException(
                    "Manifest-locked dependency failed verification: " + failure.coordinate().toGavString()
            );
        }

        final List<RuntimeArtifactManifest.Entry> verifiedEntries = new ArrayList<>(results.size());
        for (final DownloadResult result : results) {
            final File file = Objects.requireNonNull(result.file(), "successful download file cannot be null");
            // Each manifest entry is built from the lock entry for the coordinate, not from data
            // the download returned.
            final DependencyLockEntry lockEntry = lock.find(result.coordinate());
            if (lockEntry == null) {
                throw new DependencyIntegrityException(
                        "Successful dependency is absent from the authoritative lock: " + result.coordinate().toGavString()
                );
            }
            verifiedEntries.add(RuntimeArtifactManifest.Entry.fromLock(file.toPath(), lockEntry));
        }

        final RuntimeArtifactManifest downloaded = RuntimeArtifactManifest.of(verifiedEntries);
        // Without relocations the downloaded files themselves are the result, re-verified before
        // being returned.
        if (relocations.isEmpty()) {
            downloaded.requireVerified();
            return downloaded;
        }
        // Remapped copies go to a "remapped" subdirectory of the same cache, leaving the verified
        // originals in place.
        return this.remapVerified(downloaded, cacheDirectory.resolve(REMAPPED_DIRECTORY), relocations);
    }

    /**
     * Remaps a previously verified set into fresh candidate files and promotes only complete,
     * size-validated JAR images.
     */
    @NotNull
    public RuntimeArtifactManifest remapVerified(
            @NotNull final RuntimeArtifactManifest downloaded,
            @NotNull final Path outputDirectory,
            @NotNull final Map<String, String> relocations
    ) throws IOException, DependencyIntegrityException {
        // Refuses to remap input that does not verify, so only checked artifacts are rewritten.
        downloaded.requireVerified();
        Files.createDirectories(outputDirectory);
        // One remapper holding every relocation is reused for each entry in the loop.
        final PackageRemapper remapper = new PackageRemapper();
        remapper.addMappings(relocations);

        final List<RuntimeArtifactManifest.Entry> outputs = new ArrayList<>(downloaded.size());
        for (final RuntimeArtifactManifest.Entry input : downloaded.entries()) {
            // The output keeps the input's file name; if two inputs share a file name, the later
            // one replaces the earlier output.
            final Path output = outputDirectory.resolve(input.path().getFileName()).toAbsolutePath().normalize();
            requireWithin(outputDirectory, output);
            // Creating the temporary file in the output directory keeps it on the same file system
            // as the target, which an atomic rename needs.
            final Path temporary = Files.createTempFile(
                    outputDirectory,
                    output.getFileName().toString(),
                    ".tmp"
            );
            // Stays false if any step below throws, so the finally block deletes the partial
            // temporary file and the exception propagates.
            boolean promoted = false;
            try {
                remapper.remap(input.path(), temporary);
                requireValidJar(temporary);
                // Captured from the temporary file after validation, so the entry describes
                // exactly the bytes that passed the JAR checks; at(output) then rebinds it to the
                // promoted path and it is verified again there.
                final RuntimeArtifactManifest.Entry captured = RuntimeArtifactManifest.Entry.capture(temporary);
                moveAtomically(temporary, output);
                final RuntimeArtifactManifest.Entry promotedEntry = captured.at(output);
                promotedEntry.requireVerified();
                outputs.add(promotedEntry);
                promoted = true;
            } finally {
                if (!promoted) {
                    Files.deleteIfExists(temporary);
                }
            }
        }

        // Entries keep the order of the downloaded manifest.
        final RuntimeArtifactManifest result = RuntimeArtifactManifest.of(outputs);
        result.requireVerified();
        return result;
    }

    /**
     * Rejects a missing, non-regular or undersized file, then opens it as a verifying JarFile so
     * that an unreadable archive throws IOException here.
     */
    private static void requireValidJar(@NotNull final Path path) throws IOException {
        if (!Files.isRegularFile(path) || Files.size(path) < MINIMUM_JAR_SIZE) {
            throw new IOException("Remapping produced an invalid JAR: " + path.getFileName());
        }
        new JarFile(path.toFile(), true).close();
    }

    /**
     * Tries an atomic replace first; if the file system cannot do that, it falls back to a plain
     * replacing move, which can leave a partly written target visible.
     */
    private static void moveAtomically(@NotNull final Path source, @NotNull final Path target)
            throws IOException {
        try {
            Files.move(
                    source,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (final AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Path.startsWith compares whole name elements, so /data/libraries2 is not treated as inside
     * /data/libraries.
     */
    private static void requireWithin(
            @NotNull final Path root,
            @NotNull final Path candidate
    ) {
        final Path normalizedRoot = root.toAbsolutePath().normalize();
        if (!candidate.toAbsolutePath().normalize().startsWith(normalizedRoot)) {
            throw new IllegalArgumentException("Runtime dependency cache path escaped its configured directory");
        }
    }

    @Override
    public void close() {
        // Releases the downloader's resources; in-flight downloads from earlier provision calls
        // are then subject to its shutdown behaviour.
        this.downloader.shutdown();
    }
}

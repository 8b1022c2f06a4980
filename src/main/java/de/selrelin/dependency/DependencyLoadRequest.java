package de.selrelin.dependency;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Everything one runtime profile needs: where to cache, whose code source holds the descriptor and
 * the lock, and which packages to relocate.
 *
 * @param dataDirectory owner data directory; downloads go below its {@code libraries} folder
 * @param anchorClass class whose code source holds the descriptor and the lock
 * @param descriptorResource resource listing the required coordinates
 * @param lockResource resource holding the dependency lock
 * @param cacheNamespace cache folder of this profile below {@code libraries}
 * @param relocations package prefix to relocated prefix, empty for none
 */
public record DependencyLoadRequest(@NotNull Path dataDirectory, @NotNull Class<?> anchorClass,
                                    @NotNull String descriptorResource, @NotNull String lockResource,
                                    @NotNull String cacheNamespace, @NotNull Map<String, String> relocations) {

    public DependencyLoadRequest {
        Objects.requireNonNull(dataDirectory, "dataDirectory cannot be null");
        Objects.requireNonNull(anchorClass, "anchorClass cannot be null");
        Objects.requireNonNull(descriptorResource, "descriptorResource cannot be null");
        Objects.requireNonNull(lockResource, "lockResource cannot be null");
        Objects.requireNonNull(cacheNamespace, "cacheNamespace cannot be null");
        relocations = Map.copyOf(Objects.requireNonNull(relocations, "relocations cannot be null"));
    }
}

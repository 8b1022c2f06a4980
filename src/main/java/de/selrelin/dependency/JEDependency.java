package de.selrelin.dependency;

import de.selrelin.dependency.integrity.RuntimeArtifactManifest;
import de.selrelin.dependency.runtime.RuntimeDependencyProvisioner;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point of the runtime dependency loader. Adding the returned artifacts to a class loader is
 * left to the caller.
 */
public final class JEDependency {

    private JEDependency() {
    }

    /**
     * Downloads, verifies and relocates the locked set a request names.
     *
     * @param request the runtime profile to provision
     * @return verified artifacts, ready for a class loader
     * @throws de.selrelin.dependency.exception.DependencyException when the set cannot be provisioned
     */
    @NotNull
    public static RuntimeArtifactManifest load(@NotNull final DependencyLoadRequest request) {
        try (var provisioner = new RuntimeDependencyProvisioner()) {
            return provisioner.load(request);
        }
    }
}

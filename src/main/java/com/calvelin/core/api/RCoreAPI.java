package com.calvelin.core.api;

/**
 * Stable, lightweight facade exposed by the RCore umbrella plugin.
 *
 * <p>This interface intentionally remains small. Plugins should use it only for identity and
 * service verification.</p>
 */
public interface RCoreAPI {

    /**
     * Returns the edition identifier.
     *
     * @return the edition identifier
     */
    String edition();

    /**
     * Returns the packaged RCore version.
     *
     * @return the version
     */
    String version();
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.projectiles;

/** What can shoot a projectile. */
public interface ProjectileSource {
}

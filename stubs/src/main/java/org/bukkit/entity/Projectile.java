/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A projectile, such as an arrow. */
public interface Projectile extends Entity {

    ProjectileSource getShooter();
}

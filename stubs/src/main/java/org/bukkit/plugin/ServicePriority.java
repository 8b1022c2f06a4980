/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.plugin;

/** Order of service registrations; the highest is served first. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}

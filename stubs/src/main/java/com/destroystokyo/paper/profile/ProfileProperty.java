/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package com.destroystokyo.paper.profile;

/** A named property of a profile, such as its textures. */
public record ProfileProperty(String getName, String getValue) {
}

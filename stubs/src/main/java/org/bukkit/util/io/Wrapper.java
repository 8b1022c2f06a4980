/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.Map;

/** What a ConfigurationSerializable object is written as in a Java object stream. */
final class Wrapper<T extends Map<String, ?> & Serializable> implements Serializable {

    private static final long serialVersionUID = -986209235411767547L;

    final T map;

    Wrapper(final T map) {
        this.map = map;
    }
}

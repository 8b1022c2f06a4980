/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.configuration.serialization;

import java.util.Map;

/** An object that can be saved as a map; its class has a static deserialize(Map). */
public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

/** A Java object stream that writes ConfigurationSerializable objects as their maps. */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(final OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(final Object object) throws IOException {
        if (object instanceof ConfigurationSerializable serializable) {
            final LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, object.getClass().getName());
            map.putAll(serializable.serialize());
            return new Wrapper<>(map);
        }
        return super.replaceObject(object);
    }
}

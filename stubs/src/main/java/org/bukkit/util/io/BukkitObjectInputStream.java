/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

/** A Java object stream that turns written maps back into ConfigurationSerializable objects. */
public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(final InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(final Object object) throws IOException {
        if (object instanceof Wrapper<?> wrapper) {
            try {
                return ConfigurationSerialization.deserializeObject(wrapper.map);
            } catch (final IllegalArgumentException exception) {
                throw new IOException("Failed to deserialize object", exception);
            }
        }
        return super.resolveObject(object);
    }
}

/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package org.bukkit.configuration.serialization;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.inventory.ItemStack;

/** Turns maps back into the objects they were saved from, by the alias under "==". */
public final class ConfigurationSerialization {

    public static final String SERIALIZED_TYPE_KEY = "==";

    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES =
            new ConcurrentHashMap<>(Map.of(ItemStack.class.getName(), ItemStack.class));

    private ConfigurationSerialization() {
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(final String alias) {
        return ALIASES.get(alias);
    }

    public static ConfigurationSerializable deserializeObject(final Map<String, ?> map) {
        final Class<? extends ConfigurationSerializable> type = getClassByAlias(String.valueOf(map.get(SERIALIZED_TYPE_KEY)));
        if (type == null) {
            throw new IllegalArgumentException("Unknown serialized type " + map.get(SERIALIZED_TYPE_KEY));
        }
        try {
            return type.cast(type.getMethod("deserialize", Map.class).invoke(null, map));
        } catch (final InvocationTargetException exception) {
            throw new IllegalArgumentException("Could not deserialize " + type.getName(), exception.getCause());
        } catch (final ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Could not deserialize " + type.getName(), exception);
        }
    }
}

// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.OpcTagTypeProperties;

/**
 * Finds the known tag properties by name.
 */
public class TagPropertyDirectory {

    private static final TagPropertyDirectory INSTANCE = new TagPropertyDirectory();

    private final Map<String, Property<?>> properties = new ConcurrentHashMap<>();

    private TagPropertyDirectory() {
        for (Class<?> holder : new Class<?>[] { WellKnownTagProps.class, OpcTagTypeProperties.class }) {
            for (Field field : holder.getFields()) {
                try {
                    if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof Property) {
                        Property<?> property = (Property<?>) field.get(null);
                        properties.put(property.getName(), property);
                    }
                } catch (IllegalAccessException e) {
                    // public static fields are always readable
                }
            }
        }
    }

    public static TagPropertyDirectory getInstance() {
        return INSTANCE;
    }

    /** The known tag property with this name, or null. */
    public Property<?> locate(String name) {
        return name != null ? properties.get(name) : null;
    }
}

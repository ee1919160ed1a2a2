// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A property set held in memory.
 */
public class BasicPropertySet implements PropertySet {

    /**
     * Values are kept in insertion order, keyed by property name, so two properties with one name
     * replace each other; all reads and writes lock the set, and iterator and toString use
     * getValues' copy.
     */
    private final Map<String, PropertyValue<?>> values = new LinkedHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Property<T> property) {
        PropertyValue<?> pv = values.get(property.getName());
        return pv != null ? (T) pv.getValue() : null;
    }

    @Override
    public synchronized <T> T getOrDefault(Property<T> property) {
        return contains(property) ? get(property) : property.getDefaultValue();
    }

    @Override
    public synchronized <T> void set(Property<T> property, T value) {
        values.put(property.getName(), new PropertyValue<>(property, value));
    }

    @Override
    public synchronized void set(PropertyValue<?> propertyValue) {
        values.put(propertyValue.getProperty().getName(), propertyValue);
    }

    @Override
    public synchronized boolean contains(Property<?> property) {
        return values.containsKey(property.getName());
    }

    @Override
    public synchronized void remove(Property<?> property) {
        values.remove(property.getName());
    }

    @Override
    public synchronized Collection<Property<?>> getProperties() {
        List<Property<?>> properties = new ArrayList<>();
        values.values().forEach(pv -> properties.add(pv.getProperty()));
        return properties;
    }

    @Override
    public synchronized List<PropertyValue> getValues() {
        return new ArrayList<>(values.values());
    }

    @Override
    public synchronized int getCount() {
        return values.size();
    }

    /** Iterates a copy, so properties may be removed meanwhile. */
    @Override
    public Iterator<PropertyValue> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return getValues().toString();
    }
}

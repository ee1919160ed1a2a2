/*
 * A record field holds a name, a Value and a map of property values, and can be built only through
 * FieldBuilder or newField. The builder passes its properties map to the field as it is, without
 * copying it. Later changes to that map are therefore seen through getProperties.
 */
package com.valsaria.common.sparkplug.model.record;

import java.util.HashMap;
import java.util.Map;

/**
 * A named field of a record: its value and its own properties.
 */
public class Field {

    private final String name;
    private final Value value;
    private final Map<String, Value> properties;

    /**
     * This constructor is private so that FieldBuilder is the only way to create a field.
     */
    private Field(String name, Value value, Map<String, Value> properties) {
        this.name = name;
        this.value = value;
        this.properties = properties;
    }

    /**
     * A field without properties.
     */
    public static Field newField(String name, BasicType type, Object value) {
        // The builder's default empty HashMap stays in place here, so getProperties returns an
        // empty map, not null.
        return new FieldBuilder(name, new Value(type, value)).createField();
    }

    public String getName() {
        return this.name;
    }

    public Value getValue() {
        return this.value;
    }

    /**
     * Returns the stored map itself, which is null if the builder was given null.
     */
    public Map<String, Value> getProperties() {
        return this.properties;
    }

    @Override
    public String toString() {
        return "Field [name=" + name + ", value=" + value + ", properties=" + properties + "]";
    }

    public static class FieldBuilder {

        private final String name;
        private final Value value;
        private Map<String, Value> properties;

        public FieldBuilder(String name, Value value) {
            this.name = name;
            this.value = value;
            // The default is an empty, mutable map, so a field built without calling properties()
            // has no null properties.
            this.properties = new HashMap<>();
        }

        /**
         * Replaces the properties; null leaves the field without properties.
         */
        public FieldBuilder properties(Map<String, Value> properties) {
            this.properties = properties;
            return this;
        }

        public Field createField() {
            // Each call passes the same map instance, so two fields built from one builder share
            // their properties.
            return new Field(this.name, this.value, this.properties);
        }
    }
}

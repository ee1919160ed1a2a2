/*
 * Builds a key-to-value lookup from a string of the form "key=value;key=value". Subclasses decide
 * how each value string is converted. Lookups can use a single bit, a set of bits joined with ":",
 * or a raw key string.
 */
package com.valsaria.common.efm.record.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class MeterValueMapper<T> {

    private Map<String, T> valueMap = new HashMap<String, T>();

    /**
     * parseValue is called from here, before any subclass fields are initialized, so
     * implementations must not depend on subclass instance state.
     */
    protected MeterValueMapper(String valueMapString) {
        this.valueMap = parserValueMapString(valueMapString);
    }

    /**
     * For "0=1.5;1=2.0" a float mapper gives {"0": 1.5, "1": 2.0}. A later duplicate key
     * overwrites an earlier one. Text after a second "=" in an entry is ignored, and an entry
     * without "=" throws ArrayIndexOutOfBoundsException.
     */
    private Map<String, T> parserValueMapString(String valueMapString) {
        Map<String, T> valueMap = new HashMap<String, T>();

        if (valueMapString == null || valueMapString.isEmpty()) {
            return valueMap;
        }

        String[] mapEntries = valueMapString.split(";");

        for (String entry : mapEntries) {
            String[] entryParts = entry.split("=");
            valueMap.put(entryParts[0], parseValue(entryParts[1]));
        }

        return valueMap;
    }

    protected abstract T parseValue(String value);

    public boolean hasMappings() {
        return !valueMap.isEmpty();
    }

    /**
     * Looks up the decimal text of the bit, so bit 3 uses key "3"; a null bit throws.
     */
    public T getValue(Integer bit) {
        return this.valueMap.get(bit.toString());
    }

    /**
     * Joins the bits with ":", so {1, 3} is looked up as "1:3".
     */
    public T getValue(Integer[] bits) {
        StringUtils.join(bits, ":");
        return this.valueMap.get(StringUtils.join(bits, ":"));
    }

    /**
     * When the map has entries, an unmapped key returns null and is not parsed.
     */
    public T getValue(String bitKey) {
        // If there are no mappings, then we can just parse the value straight up,
        //  instead of looking through the mapping.
        if (this.valueMap.isEmpty()) {
            return parseValue(bitKey);
        }
        else {
            return this.valueMap.get(bitKey);
        }
    }

    public static class StringValueMapper extends MeterValueMapper<String> {

        public StringValueMapper(String valueMapString) {
            super(valueMapString);
        }

        @Override
        protected String parseValue(String value) {
            return value;
        }

    }

    public static class FloatValueMapper extends MeterValueMapper<Float> {

        public FloatValueMapper(String valueMapString) {
            super(valueMapString);
        }

        @Override
        protected Float parseValue(String value) {
            // Throws NumberFormatException for non-numeric text, both when building the map and on
            // direct parsing.
            return Float.parseFloat(value);
        }

    }

}

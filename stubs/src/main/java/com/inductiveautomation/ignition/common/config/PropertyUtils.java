// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.config;

/**
 * Helpers for property sets.
 */
public class PropertyUtils {

    /**
     * Sets the value on the set; a string of the form "{name}" refers to another parameter and is kept as
     * a parameter binding.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void setPotentialParameterBoundValue(BoundPropertySet set, BasicProperty property, Object value) {
        if (value instanceof String && ((String) value).matches("\\{[^{}]+\\}")) {
            String name = ((String) value).substring(1, ((String) value).length() - 1);
            set.set(new PropertyValue(property, new BoundValue("parameter", name)));
        } else {
            set.set(new PropertyValue(property, value));
        }
    }
}

// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config.properties;

import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.config.Property;

/**
 * Properties used when encoding tag configurations.
 */
public class EncodingProps {

    public static final Property<Object> Tags = new BasicProperty<>("tags", Object.class);
}

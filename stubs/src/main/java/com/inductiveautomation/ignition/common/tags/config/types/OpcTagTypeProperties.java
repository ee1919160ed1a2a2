// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config.types;

import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.config.Property;

/**
 * Properties of OPC tags.
 */
public class OpcTagTypeProperties {

    public static final Property<String> OPCItemPath = new BasicProperty<>("opcItemPath", String.class);
}

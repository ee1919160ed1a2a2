// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.model;

import com.inductiveautomation.ignition.common.config.Property;

/**
 * Tag properties addressed by a tag path.
 */
public enum TagProp implements Property<Object> {
    Value;

    @Override
    public String getName() {
        return name();
    }

    @Override
    public Class<Object> getType() {
        return Object.class;
    }
}

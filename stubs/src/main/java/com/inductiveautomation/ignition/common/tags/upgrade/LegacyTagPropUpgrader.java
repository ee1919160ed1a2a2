// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.upgrade;

import com.inductiveautomation.ignition.common.config.BasicBoundPropertySet;
import com.inductiveautomation.ignition.common.config.BoundPropertySet;
import com.inductiveautomation.ignition.common.sqltags.TagDefinition;
import com.inductiveautomation.ignition.common.sqltags.model.types.TagType;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;

/**
 * Turns legacy tag definitions into current tag properties.
 */
public class LegacyTagPropUpgrader {

    /** The properties of the legacy definition in the current form. */
    public static BoundPropertySet upgradeLegacyDefinition(TagDefinition definition, boolean keepLegacy) {
        // Only name and type carry over; the real upgrader converts more.
        BasicBoundPropertySet properties = new BasicBoundPropertySet();
        properties.set(WellKnownTagProps.Name, definition.getName());
        properties.set(WellKnownTagProps.TagType,
                definition.getType() == TagType.Folder ? TagObjectType.Folder : TagObjectType.AtomicTag);
        return properties;
    }
}

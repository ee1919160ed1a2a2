// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config.properties;

import java.util.Date;
import com.inductiveautomation.ignition.common.alarming.config.AlarmConfiguration;
import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.config.BoundPropertySet;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.inductiveautomation.ignition.common.sqltags.model.types.AccessRightsType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * The properties every tag may have.
 */
public class WellKnownTagProps {

    public static final Property<String> Name = new BasicProperty<>("name", String.class);
    public static final Property<TagPath> Path = new BasicProperty<>("path", TagPath.class);
    public static final Property<TagObjectType> TagType = new BasicProperty<>("tagType", TagObjectType.class);
    public static final Property<String> TypeId = new BasicProperty<>("typeId", String.class);
    public static final Property<DataType> DataType = new BasicProperty<>("dataType",
            com.inductiveautomation.ignition.common.sqltags.model.types.DataType.class);
    public static final Property<QualifiedValue> Value = new BasicProperty<>("value", QualifiedValue.class);
    public static final Property<QualityCode> Quality = new BasicProperty<>("quality", QualityCode.class);
    public static final Property<Date> Timestamp = new BasicProperty<>("timestamp", Date.class);
    public static final Property<Boolean> Enabled = new BasicProperty<>("enabled", Boolean.class, true);
    public static final Property<AccessRightsType> AccessRights = new BasicProperty<>("accessRights",
            AccessRightsType.class, AccessRightsType.Read_Write);
    public static final Property<String> Documentation = new BasicProperty<>("documentation", String.class);
    public static final Property<String> EngUnit = new BasicProperty<>("engUnit", String.class);
    public static final Property<String> FormatString = new BasicProperty<>("formatString", String.class);
    public static final Property<Boolean> ReadOnly = new BasicProperty<>("readOnly", Boolean.class, false);
    public static final Property<Object> DefaultValue = new BasicProperty<>("defaultValue", Object.class);
    public static final Property<BoundPropertySet> Parameters = new BasicProperty<>("parameters",
            BoundPropertySet.class);
    public static final Property<AlarmConfiguration> Alarms = new BasicProperty<>("alarms", AlarmConfiguration.class);
    public static final Property<Boolean> AlarmEvalEnabled = new BasicProperty<>("alarmEvalEnabled", Boolean.class,
            true);
    public static final Property<TagEventScripts> EventScripts = new BasicProperty<>("eventScripts",
            TagEventScripts.class);
    public static final Property<Boolean> HistoryEnabled = new BasicProperty<>("historyEnabled", Boolean.class, false);
    public static final Property<String> HistoryProvider = new BasicProperty<>("historyProvider", String.class);
    public static final Property<Object> PRG_CFG = new BasicProperty<>("prgCfg", Object.class);
}

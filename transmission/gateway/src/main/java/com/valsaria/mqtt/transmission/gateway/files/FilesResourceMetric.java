package com.valsaria.mqtt.transmission.gateway.files;

import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;

/**
 * One control or information tag of a files resource: its name, data type and default value, and
 * the listener (if any) that acts on changes to it.
 */
public class FilesResourceMetric {

    private final String name;
    private final DataType dataType;
    private final QualifiedValue defaultValue;
    /**
     * Null means changes to this tag are not acted on: register subscribes only those metrics
     * whose listener is non-null.
     */
    private TagChangeListener tagChangeListener;

    /**
     * The default value is written only when the tag is first created. A tag that already exists
     * keeps its own value.
     */
    public FilesResourceMetric(String name, DataType dataType, QualifiedValue defaultValue) {
        this.name = name;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public QualifiedValue getDefaultValue() {
        return defaultValue;
    }

    /**
     * Null for information tags, which nothing listens to.
     */
    public TagChangeListener getTagChangeListener() {
        return tagChangeListener;
    }

    public void setTagChangeListener(TagChangeListener tagChangeListener) {
        this.tagChangeListener = tagChangeListener;
    }

    @Override
    public String toString() {
        return String.format("%s: [name=%s, dataType=%s, defaultValue=%s]", getClass().getSimpleName(), name, dataType, defaultValue);
    }
}

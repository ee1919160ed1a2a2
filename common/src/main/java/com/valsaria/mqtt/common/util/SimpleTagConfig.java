/*
 * Immutable record of the tag facts the module needs without asking the gateway again: path, name,
 * object type, data type, a new-tag flag and history settings. ModuleTagUtils builds these for
 * SimpleTagConfigCache. The provider name is not stored separately but read back from the path's
 * source.
 */
package com.valsaria.mqtt.common.util;

import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

public class SimpleTagConfig {
    private final TagPath tagPath;
    private final String name;
    private final TagObjectType tagObjectType;
    private final DataType dataType;
    /**
     * Set by the caller; ModuleTagUtils always passes false.
     */
    private final boolean isNew;
    private final boolean historyEnabled;
    private final String historyProvider;

    /**
     * Builds the TagPath from provider and partial path with parseSafe; the name is stored as
     * given and not derived from the path.
     */
    public SimpleTagConfig(String tagProvider, final String partialTagPath, final String name, final TagObjectType tagObjectType, final DataType dataType, final boolean isNew, boolean historyEnabled, String historyProvider) {
        this.tagPath = TagPathParser.parseSafe(tagProvider, partialTagPath);
        this.name = name;
        this.tagObjectType = tagObjectType;
        this.dataType = dataType;
        this.isNew = isNew;
        this.historyEnabled = historyEnabled;
        this.historyProvider = historyProvider;
    }

    /**
     * Takes an already built path and stores every argument unchanged.
     */
    public SimpleTagConfig(final TagPath tagPath, final String name, final TagObjectType tagObjectType, final DataType dataType, final boolean isNew, boolean historyEnabled, String historyProvider) {
        this.tagPath = tagPath;
        this.name = name;
        this.tagObjectType = tagObjectType;
        this.dataType = dataType;
        this.isNew = isNew;
        this.historyEnabled = historyEnabled;
        this.historyProvider = historyProvider;
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    public String getName() {
        return name;
    }

    public TagObjectType getTagObjectType() {
        return tagObjectType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isHistoryEnabled() {
        return historyEnabled;
    }

    public String getHistoryProvider() {
        return historyProvider;
    }

    /**
     * Source of the stored path, which for the first constructor is the provider name passed in.
     */
    public String getTagProvider() {
        return tagPath.getSource();
    }

    public String toStringPartial() {
        return tagPath.toStringPartial();
    }

    public String toStringFull() {
        return tagPath.toStringFull();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SimpleTagConfig [tagPath=");
        builder.append(tagPath);
        builder.append(", name=");
        builder.append(name);
        builder.append(", dataType=");
        builder.append(dataType);
        builder.append(", isNew=");
        builder.append(isNew);
        builder.append(", historyEnabled=");
        builder.append(historyEnabled);
        builder.append(", historyProvider=");
        builder.append(historyProvider);
        builder.append("]");
        return builder.toString();
    }
}

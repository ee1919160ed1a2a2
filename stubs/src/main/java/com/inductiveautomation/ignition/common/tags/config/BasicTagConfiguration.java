// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import com.inductiveautomation.ignition.common.config.BasicBoundPropertySet;
import com.inductiveautomation.ignition.common.config.BoundPropertySet;
import com.inductiveautomation.ignition.common.config.PropertySet;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * A tag configuration held in memory.
 */
public class BasicTagConfiguration extends BasicBoundPropertySet implements TagConfigurationModel {

    private TagPath path;
    private TagObjectType type;
    private final boolean isNew;
    private final List<TagConfiguration> children = new CopyOnWriteArrayList<>();
    private PropertySet extension;

    public BasicTagConfiguration(TagPath path, TagObjectType type, boolean isNew) {
        this.path = path;
        this.type = type;
        this.isNew = isNew;
    }

    /** A new configuration for the tag at the path, typed as an atomic tag until set otherwise. */
    public static BasicTagConfiguration createNew(TagPath path) {
        return new BasicTagConfiguration(path, TagObjectType.AtomicTag, true);
    }

    @Override
    public TagPath getPath() {
        return path;
    }

    @Override
    public void setPath(TagPath path) {
        this.path = path;
    }

    @Override
    public String getName() {
        return path != null ? path.getLastPathComponent() : null;
    }

    @Override
    public TagObjectType getType() {
        TagObjectType set = get(WellKnownTagProps.TagType);
        return set != null ? set : type;
    }

    @Override
    public void setType(TagObjectType type) {
        this.type = type;
        if (contains(WellKnownTagProps.TagType)) {
            set(WellKnownTagProps.TagType, type);
        }
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public List<TagConfiguration> getChildren() {
        return children;
    }

    @Override
    public void addChild(TagConfiguration child) {
        children.add(child);
    }

    @Override
    public BoundPropertySet getTagProperties() {
        BasicBoundPropertySet properties = new BasicBoundPropertySet();
        getValues().forEach(properties::set);
        return properties;
    }

    @Override
    public PropertySet getExtension() {
        return extension;
    }

    public void setExtension(PropertySet extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        return "TagConfiguration [path=" + path + ", type=" + getType() + ", values=" + getValues() + "]";
    }
}

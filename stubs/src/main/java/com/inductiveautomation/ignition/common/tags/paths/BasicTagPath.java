// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.paths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

/**
 * A tag path of a provider name and path parts, and the property of the tag it points at, if any.
 */
public class BasicTagPath implements TagPath {

    private final String source;
    private final List<String> pathParts;
    private final Property<?> property;

    public BasicTagPath(String source) {
        this(source, Collections.emptyList());
    }

    public BasicTagPath(String source, List<String> pathParts) {
        this(source, pathParts, null);
    }

    /** A path to a property of the tag, written "Folder/Tag.Property". */
    public BasicTagPath(String source, List<String> pathParts, Property<?> property) {
        this.source = source;
        this.pathParts = Collections.unmodifiableList(new ArrayList<>(pathParts));
        this.property = property;
    }

    @Override
    public Property<?> getProperty() {
        return property;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String toStringFull() {
        return (source == null || source.isEmpty() ? "" : "[" + source + "]") + toStringPartial();
    }

    @Override
    public String toStringPartial() {
        return String.join("/", pathParts) + (property == null ? "" : "." + property.getName());
    }

    @Override
    public String getLastPathComponent() {
        return pathParts.isEmpty() ? null : pathParts.get(pathParts.size() - 1);
    }

    @Override
    public TagPath getParentPath() {
        return pathParts.isEmpty() ? null : new BasicTagPath(source, pathParts.subList(0, pathParts.size() - 1));
    }

    @Override
    public TagPath getChildPath(String name) {
        List<String> parts = new ArrayList<>(pathParts);
        parts.add(name);
        return new BasicTagPath(source, parts);
    }

    @Override
    public boolean isAncestorOf(TagPath other) {
        if (other == null || !Objects.equals(source, other.getSource())) {
            return false;
        }
        String mine = toStringPartial();
        String theirs = other.toStringPartial();
        return theirs.length() > mine.length() && (mine.isEmpty() || theirs.startsWith(mine + "/"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagPath && toStringFull().equalsIgnoreCase(((TagPath) o).toStringFull());
    }

    @Override
    public int hashCode() {
        return toStringFull().toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return toStringFull();
    }
}

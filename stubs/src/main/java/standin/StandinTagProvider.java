// Stand-in for the gateway host: a tag provider, standard or managed, holding its tags in memory.
package standin;

import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.config.BasicPropertySet;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.config.PropertySet;
import com.inductiveautomation.ignition.common.config.PropertyValue;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.AccessRightsType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.CollisionPolicy;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfigurationModel;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagConstants;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.paths.BasicTagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tags of one provider as a tree of nodes. A standard provider stores written values itself;
 * a managed provider is fed by its module (configureTag, updateValue) and hands writes to the
 * write handler registered for the tag. Changes go to the tag manager, which tells subscribers and
 * tag structure listeners.
 */
public class StandinTagProvider implements TagProvider, ManagedTagProvider {

    private final String name;
    private final boolean managed;
    private final StandinTagManager manager;
    private final Node root = new Node("", TagObjectType.Provider);
    private final Map<String, WriteHandler> writeHandlers = new ConcurrentHashMap<>();

    StandinTagProvider(String name, boolean managed, StandinTagManager manager) {
        this.name = name;
        this.managed = managed;
        this.manager = manager;
    }

    public String getName() {
        return name;
    }

    public boolean isManaged() {
        return managed;
    }

    /** One tag or folder: its properties, its value and its children by name (case ignored). */
    private static class Node {
        final String name;
        TagObjectType type;
        final PropertySet props = new BasicPropertySet();
        QualifiedValue value;
        final Map<String, Node> children = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Node(String name, TagObjectType type) {
            this.name = name;
            this.type = type;
            this.value = new BasicQualifiedValue(null, type == TagObjectType.AtomicTag ? QualityCode.Uncertain_InitialValue : QualityCode.Good);
        }
    }

    // ---- paths

    private static List<String> parts(String path) {
        TagPath parsed = TagPathParser.parseSafe(path);
        return parsed == null ? List.of() : parts(parsed);
    }

    private static List<String> parts(TagPath path) {
        String partial = path.getProperty() == null ? path.toStringPartial()
                : path.getParentPath().getChildPath(path.getLastPathComponent()).toStringPartial();
        List<String> parts = new ArrayList<>();
        for (String part : partial.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    private TagPath fullPath(List<String> parts) {
        return new BasicTagPath(name, parts);
    }

    private Node find(List<String> parts) {
        Node node = root;
        for (String part : parts) {
            node = node.children.get(part);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /** The node at the path, made (with folders above it) when missing; new nodes go to added. */
    private Node findOrCreate(List<String> parts, TagObjectType type, List<TagPath> added) {
        Node node = root;
        for (int i = 0; i < parts.size(); i++) {
            Node child = node.children.get(parts.get(i));
            if (child == null) {
                child = new Node(parts.get(i), i == parts.size() - 1 ? type : TagObjectType.Folder);
                node.children.put(child.name, child);
                added.add(fullPath(parts.subList(0, i + 1)));
            }
            node = child;
        }
        return node;
    }

    // ---- managed provider

    @Override
    public void configureTag(String path, PropertySet properties) {
        List<TagPath> added = new ArrayList<>();
        QualifiedValue changed = null;
        List<String> parts = parts(path);
        synchronized (root) {
            TagObjectType type = properties.get(WellKnownTagProps.TagType);
            Node node = findOrCreate(parts, type != null ? type : TagObjectType.AtomicTag, added);
            if (type != null) {
                node.type = type;
            }
            PropertySet before = copy(node.props);
            node.props.getProperties().forEach(node.props::remove);
            for (PropertyValue pv : properties.getValues()) {
                if (pv.getProperty().equals(WellKnownTagProps.Value)) {
                    QualifiedValue qv = BasicQualifiedValue.fromObject(pv.getValue());
                    changed = node.value = new BasicQualifiedValue(coerce(qv.getValue(), properties.get(WellKnownTagProps.DataType)),
                            qv.getQuality(), qv.getTimestamp());
                } else if (!pv.getProperty().equals(WellKnownTagProps.TagType)) {
                    node.props.set(pv);
                }
            }
            if (!added.contains(fullPath(parts))) {
                manager.propertiesChanged(fullPath(parts), modified(before, node.props));
            }
        }
        tell(added, List.of());
        if (changed != null) {
            manager.valueChanged(fullPath(parts), changed);
        }
    }

    @Override
    public void updateValue(String path, Object value, QualityCode quality) {
        updateValue(path, value, quality, new Date());
    }

    /**
     * Sets the value of the tag (a value given without quality is Good); a tag not configured yet is
     * made, typed after the value.
     */
    @Override
    public void updateValue(String path, Object value, QualityCode quality, Date timestamp) {
        quality = quality == null ? QualityCode.Good : quality;
        List<TagPath> added = new ArrayList<>();
        List<String> parts = parts(path);
        QualifiedValue qv = new BasicQualifiedValue(value instanceof QualifiedValue ? ((QualifiedValue) value).getValue() : value, quality, timestamp);
        synchronized (root) {
            Node node = findOrCreate(parts, TagObjectType.AtomicTag, added);
            if (!added.isEmpty() && value != null && !(value instanceof QualifiedValue)) {
                node.props.set(WellKnownTagProps.DataType, DataType.getTypeForClass(value.getClass()));
            }
            node.value = qv = new BasicQualifiedValue(coerce(qv.getValue(), node.props.get(WellKnownTagProps.DataType)), quality, timestamp);
        }
        tell(added, List.of());
        manager.valueChanged(fullPath(parts), qv);
    }

    @Override
    public void registerWriteHandler(String path, WriteHandler handler) {
        writeHandlers.put(key(parts(path)), handler);
    }

    @Override
    public void removeTag(String path) {
        remove(parts(path));
    }

    @Override
    public void shutdown(boolean removeTags) {
        manager.removeProvider(this);
        if (removeTags) {
            synchronized (root) {
                root.children.clear();
            }
            writeHandlers.clear();
        }
    }

    /** A managed tag's value in its data type, as a host turns it; a value that does not convert stays as given. */
    private static Object coerce(Object value, DataType dataType) {
        try {
            return toDataType(value, dataType);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private static String key(List<String> parts) {
        return String.join("/", parts).toLowerCase();
    }

    private static PropertySet copy(PropertySet properties) {
        PropertySet copy = new BasicPropertySet();
        properties.getValues().forEach(copy::set);
        return copy;
    }

    /** The properties that were added, removed or given another value. */
    private static List<Property<?>> modified(PropertySet before, PropertySet after) {
        List<Property<?>> modified = new ArrayList<>();
        for (Property<?> property : before.getProperties()) {
            if (!after.contains(property) || !Objects.equals(before.get(property), after.get(property))) {
                modified.add(property);
            }
        }
        after.getProperties().stream().filter(property -> !before.contains(property)).forEach(modified::add);
        return modified;
    }

    // ---- tag provider

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext securityContext) {
        List<QualifiedValue> values = new ArrayList<>();
        synchronized (root) {
            for (TagPath path : paths) {
                Node node = find(parts(path));
                values.add(node == null ? QualifiedValue.NOT_FOUND : node.value);
            }
        }
        return CompletableFuture.completedFuture(values);
    }

    /**
     * A managed tag is written by its write handler (no handler: access denied); a standard tag
     * takes the value, turned into its data type, unless it is read-only.
     */
    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<QualifiedValue> values,
            SecurityContext securityContext) {
        // The security context is ignored in this stub, so no write permission is checked, unlike
        // Ignition, which checks the caller's rights before writing.
        List<QualityCode> results = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            TagPath path = paths.get(i);
            QualifiedValue value = values.get(i);
            List<String> parts = parts(path);
            if (managed) {
                WriteHandler handler = writeHandlers.get(key(parts));
                results.add(handler == null ? QualityCode.Bad_AccessDenied : handler.write(new BasicTagPath(name, parts, path.getProperty()), value));
                continue;
            }
            QualifiedValue written;
            synchronized (root) {
                Node node = find(parts);
                if (node == null || node.type != TagObjectType.AtomicTag) {
                    results.add(QualityCode.Bad_NotFound);
                    continue;
                }
                if (node.props.getOrDefault(WellKnownTagProps.AccessRights) == AccessRightsType.Read_Only
                        || Boolean.TRUE.equals(node.props.get(WellKnownTagProps.ReadOnly))) {
                    results.add(QualityCode.Bad_AccessDenied);
                    continue;
                }
                written = node.value = new BasicQualifiedValue(
                        toDataType(value.getValue(), node.props.get(WellKnownTagProps.DataType)), QualityCode.Good, new Date());
            }
            results.add(QualityCode.Good);
            manager.valueChanged(fullPath(parts), written);
        }
        return CompletableFuture.completedFuture(results);
    }

    /**
     * The children of a folder (all below it when the filter is recursive), or the tag itself when
     * the path leads to a tag; nothing when the path leads nowhere, as a path with an empty part does.
     */
    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter,
            SecurityContext securityContext) {
        // Only the filter's recursive flag and allowed types are applied in this stub; its other
        // conditions, which Ignition applies, are ignored.
        List<NodeDescription> found = new ArrayList<>();
        List<String> parts = path == null ? List.of() : parts(path);
        synchronized (root) {
            Node node = path != null && path.toStringPartial().contains("//") ? null : find(parts);
            if (node != null && node.type == TagObjectType.AtomicTag) {
                found.add(describe(parts, node));
            } else if (node != null) {
                browse(parts, node, filter != null && filter.isRecursive(), filter == null ? null : filter.getAllowedTypes(), found);
            }
        }
        return CompletableFuture.completedFuture(new Results<>(found));
    }

    private void browse(List<String> parts, Node node, boolean recursive, String[] allowedTypes, List<NodeDescription> found) {
        for (Node child : node.children.values()) {
            List<String> childParts = new ArrayList<>(parts);
            childParts.add(child.name);
            if (allowedTypes == null || Arrays.asList(allowedTypes).contains(child.type.name())) {
                found.add(describe(childParts, child));
            }
            if (recursive) {
                browse(childParts, child, true, allowedTypes, found);
            }
        }
    }

    private NodeDescription describe(List<String> parts, Node node) {
        return new NodeDescription(fullPath(parts), node.type, node.props.get(WellKnownTagProps.DataType));
    }

    /**
     * One configuration per path, in order: the tag's type and properties (with its children, named
     * by their own names, when recursive), or an Unknown-typed one for a path that leads nowhere.
     */
    @Override
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> paths, boolean recursive,
            boolean localPropsOnly) {
        // The localPropsOnly flag is ignored in this stub, which always gives only the stored
        // properties, whereas Ignition with localPropsOnly false also gives the defaulted and
        // inherited ones.
        List<TagConfigurationModel> configs = new ArrayList<>();
        synchronized (root) {
            for (TagPath path : paths) {
                List<String> parts = parts(path);
                Node node = find(parts);
                BasicTagConfiguration config = new BasicTagConfiguration(fullPath(parts), TagObjectType.Unknown, false);
                config.set(WellKnownTagProps.TagType, TagObjectType.Unknown);
                configs.add(node == null ? config : config(fullPath(parts), node, recursive));
            }
        }
        return CompletableFuture.completedFuture(configs);
    }

    private BasicTagConfiguration config(TagPath path, Node node, boolean recursive) {
        BasicTagConfiguration config = new BasicTagConfiguration(path, node.type, false);
        node.props.getValues().forEach(config::set);
        config.set(WellKnownTagProps.TagType, node.type);
        if (recursive) {
            for (Node child : node.children.values()) {
                config.addChild(config(new BasicTagPath("", List.of(child.name)), child, true));
            }
        }
        return config;
    }

    /**
     * Stores each configuration in place of the tag's properties (and its children: a child path
     * without a provider is taken below its parent); a Value property sets the tag's value. A UDT
     * definition and what is in it are kept under the "_types_" folder.
     */
    @Override
    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<? extends TagConfiguration> configs,
            CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        // The collision policy and security context are ignored in this stub: properties are
        // always replaced and every result is Good. In Ignition, Abort fails on an existing tag,
        // Ignore leaves it as it is and MergeOverwrite merges into it.
        List<QualityCode> results = new ArrayList<>();
        List<TagPath> added = new ArrayList<>();
        List<Map.Entry<TagPath, QualifiedValue>> changed = new ArrayList<>();
        synchronized (root) {
            for (TagConfiguration config : configs) {
                save(List.of(), config, added, changed);
                results.add(QualityCode.Good);
            }
        }
        tell(added, List.of());
        changed.forEach(change -> manager.valueChanged(change.getKey(), change.getValue()));
        return CompletableFuture.completedFuture(results);
    }

    private void save(List<String> parentParts, TagConfiguration config, List<TagPath> added,
            List<Map.Entry<TagPath, QualifiedValue>> changed) {
        List<String> parts = new ArrayList<>();
        TagPath path = config.getPath();
        if (path.getSource() == null || path.getSource().isEmpty()) {
            parts.addAll(parentParts);
        }
        parts.addAll(parts(path));
        if ((config.getType() == TagObjectType.UdtType || TagConstants.isTypePath(fullPath(parentParts)))
                && !TagConstants.isTypePath(fullPath(parts))) {
            parts.add(0, TagConstants.UDT_ROOT_PATH.toStringPartial());
        }
        Node node = findOrCreate(parts, config.getType(), added);
        node.type = config.getType();
        PropertySet before = copy(node.props);
        node.props.getProperties().forEach(node.props::remove);
        for (PropertyValue pv : config.getValues()) {
            if (pv.getProperty().equals(WellKnownTagProps.Value)) {
                QualifiedValue qv = BasicQualifiedValue.fromObject(pv.getValue());
                node.value = new BasicQualifiedValue(toDataType(qv.getValue(), config.get(WellKnownTagProps.DataType)),
                        qv.getQuality(), new Date());
                changed.add(Map.entry(fullPath(parts), node.value));
            } else if (!pv.getProperty().equals(WellKnownTagProps.TagType)) {
                node.props.set(pv);
            }
        }
        if (!added.contains(fullPath(parts))) {
            manager.propertiesChanged(fullPath(parts), modified(before, node.props));
        }
        for (TagConfiguration child : config.getChildren()) {
            save(parts, child, added, changed);
        }
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> paths) {
        List<QualityCode> results = new ArrayList<>();
        for (TagPath path : paths) {
            results.add(remove(parts(path)) ? QualityCode.Good : QualityCode.Bad_NotFound);
        }
        return CompletableFuture.completedFuture(results);
    }

    private boolean remove(List<String> parts) {
        List<NodeDescription> removed = new ArrayList<>();
        synchronized (root) {
            Node parent = parts.isEmpty() ? null : find(parts.subList(0, parts.size() - 1));
            Node node = parent == null ? null : parent.children.remove(parts.get(parts.size() - 1));
            if (node == null) {
                return false;
            }
            removed.add(describe(parts, node));
            browse(parts, node, true, null, removed);
        }
        writeHandlers.keySet().removeIf(key -> key.equals(key(parts)) || key.startsWith(key(parts) + "/"));
        manager.structureChanged(name, List.of(), removed);
        return true;
    }

    private void tell(List<TagPath> added, List<NodeDescription> removed) {
        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }
        List<NodeDescription> addedNodes = new ArrayList<>();
        synchronized (root) {
            for (TagPath path : added) {
                Node node = find(parts(path));
                if (node != null) {
                    addedNodes.add(describe(parts(path), node));
                }
            }
        }
        manager.structureChanged(name, addedNodes, removed);
    }

    /** The value in the Java type of the data type, where it is a number, boolean or text. */
    static Object toDataType(Object value, DataType dataType) {
        if (value == null || dataType == null || dataType.getJavaType().isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (value instanceof Boolean) {
            value = (Boolean) value ? 1 : 0;
        }
        switch (dataType) {
            case Int1: return value instanceof Number ? ((Number) value).byteValue() : Byte.valueOf(text);
            case Int2: return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(text);
            case Int4: return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case Int8: return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case Float4: return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text);
            case Float8: return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            case Boolean: return value instanceof Number ? ((Number) value).doubleValue() != 0 : Boolean.valueOf(text);
            case String: case Text: return text;
            default: return value;
        }
    }
}

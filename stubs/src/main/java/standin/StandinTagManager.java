// Stand-in for the gateway host: the tag manager, with its providers, subscriptions and tag structure listeners.
package standin;

import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.tags.browsing.NodeBrowseInfo;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.CollisionPolicy;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagConstants;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;
import com.inductiveautomation.ignition.gateway.tags.model.GatewayTagManager;
import com.inductiveautomation.ignition.gateway.tags.model.TagStructureEvent;
import com.inductiveautomation.ignition.gateway.tags.model.TagStructureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tag providers by name (a standard provider "default" from the start), the subscriptions of
 * tag change listeners and the tag structure listeners of each provider. Listeners are told on one
 * thread of their own, in the order the changes happened.
 */
public class StandinTagManager implements GatewayTagManager {

    private static final Logger logger = LoggerFactory.getLogger(StandinTagManager.class);
    private static final String MODIFIED_PROPERTIES = ".modifiedProperties";

    private final Map<String, StandinTagProvider> providers = new ConcurrentHashMap<>();
    private final List<Pair<TagPath, TagChangeListener>> subscriptions = new CopyOnWriteArrayList<>();
    private final Map<String, List<TagStructureListener>> structureListeners = new ConcurrentHashMap<>();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "standin-tag-events");
        thread.setDaemon(true);
        return thread;
    });

    public StandinTagManager() {
        StandinTagProvider standard = new StandinTagProvider("default", false, this);
        standard.saveTagConfigsAsync(List.of(new BasicTagConfiguration(TagConstants.UDT_ROOT_PATH, TagObjectType.Folder, true)),
                CollisionPolicy.Overwrite);
        providers.put("default", standard);
    }

    @Override
    public TagProvider getTagProvider(String name) {
        return name == null ? null : providers.get(name.toLowerCase());
    }

    @Override
    public ManagedTagProvider getManagedProvider(String name) {
        StandinTagProvider provider = name == null ? null : providers.get(name.toLowerCase());
        return provider != null && provider.isManaged() ? provider : null;
    }

    @Override
    public ManagedTagProvider getOrCreateManagedProvider(ManagedTagProviderConfiguration config) {
        // Only the configuration's name is used in this stub; its other settings, which in
        // Ignition govern things such as whether the managed tags may be edited, are ignored.
        return providers.computeIfAbsent(config.getName().toLowerCase(), n -> new StandinTagProvider(config.getName(), true, this));
    }

    void removeProvider(StandinTagProvider provider) {
        providers.remove(provider.getName().toLowerCase(), provider);
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter,
            SecurityContext securityContext) {
        TagProvider provider = getTagProvider(path.getSource());
        return provider == null ? CompletableFuture.completedFuture(new Results<>(List.of()))
                : provider.browseAsync(path, filter, securityContext);
    }

    /**
     * Subscribes to one tag, or with a last path part "*" to every tag below the folder; the
     * listener is first told the present values.
     */
    @Override
    public CompletableFuture<Void> subscribeAsync(TagPath path, TagChangeListener listener) {
        subscriptions.add(Pair.of(path, listener));
        TagProvider provider = getTagProvider(path.getSource());
        if (provider != null && !isWildcard(path)) {
            QualifiedValue value = provider.readAsync(List.of(path), listener.getSecurityContext()).join().get(0);
            events.execute(() -> tell(listener, path, value, true));
        } else if (provider != null && "*".equals(path.getLastPathComponent())) {
            BrowseFilter filter = new BrowseFilter().setRecursive(true).setAllowedTypes(new String[] {TagObjectType.AtomicTag.name()});
            for (NodeDescription node : provider.browseAsync(path.getParentPath(), filter, listener.getSecurityContext()).join().getResults()) {
                QualifiedValue value = provider.readAsync(List.of(node.getFullPath()), listener.getSecurityContext()).join().get(0);
                events.execute(() -> tell(listener, node.getFullPath(), value, true));
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(TagPath path, TagChangeListener listener) {
        subscriptions.removeIf(s -> s.getLeft().equals(path) && s.getRight() == listener);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(List<TagPath> paths, List<TagChangeListener> listeners) {
        for (int i = 0; i < paths.size(); i++) {
            unsubscribeAsync(paths.get(i), listeners.get(i));
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void addTagStructureListener(String providerName, TagStructureListener listener) {
        structureListeners.computeIfAbsent(providerName.toLowerCase(), n -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void removeTagStructureListener(String providerName, TagStructureListener listener) {
        structureListeners.getOrDefault(providerName.toLowerCase(), new ArrayList<>()).remove(listener);
    }

    private static boolean isWildcard(TagPath path) {
        return path.toStringPartial().contains("*");
    }

    /**
     * Tells the subscribers of the tag (its own path or a "*" folder path above it) of a new value,
     * and those of "*.modifiedProperties" above it that its Value property changed.
     */
    void valueChanged(TagPath tagPath, QualifiedValue value) {
        propertiesChanged(tagPath, List.of(WellKnownTagProps.Value));
        for (Pair<TagPath, TagChangeListener> subscription : subscriptions) {
            TagPath path = subscription.getLeft();
            boolean matches = isWildcard(path)
                    ? "*".equals(path.getLastPathComponent()) && path.getParentPath().isAncestorOf(tagPath)
                    : path.equals(tagPath);
            if (matches) {
                events.execute(() -> tell(subscription.getRight(), tagPath, value, false));
            }
        }
    }

    /**
     * Tells the subscribers of a "*.modifiedProperties" path in a folder above the tag which of its
     * properties changed: the event's path is "Tag.modifiedProperties", its value the properties.
     * A tag just made is not told of here but to the tag structure listeners.
     */
    void propertiesChanged(TagPath tagPath, List<Property<?>> properties) {
        if (properties.isEmpty() || tagPath.getParentPath() == null) {
            return;
        }
        TagPath eventPath = tagPath.getParentPath().getChildPath(tagPath.getLastPathComponent() + MODIFIED_PROPERTIES);
        QualifiedValue value = new BasicQualifiedValue(properties);
        for (Pair<TagPath, TagChangeListener> subscription : subscriptions) {
            TagPath path = subscription.getLeft();
            if (("*" + MODIFIED_PROPERTIES).equals(path.getLastPathComponent()) && path.getParentPath().isAncestorOf(tagPath)) {
                events.execute(() -> tell(subscription.getRight(), eventPath, value, false));
            }
        }
    }

    private void tell(TagChangeListener listener, TagPath path, QualifiedValue value, boolean initial) {
        try {
            listener.tagChanged(new Change(path, value, initial));
        } catch (Exception e) {
            logger.error("Tag change listener failed on {}", path, e);
        }
    }

    /** Tells the provider's tag structure listeners of added and removed tags. */
    void structureChanged(String providerName, List<NodeDescription> added, List<NodeDescription> removed) {
        List<TagStructureListener> listeners = structureListeners.getOrDefault(providerName.toLowerCase(), List.of());
        if (listeners.isEmpty()) {
            return;
        }
        List<NodeBrowseInfo> addedInfo = added.stream().map(NodeBrowseInfo::new).toList();
        List<NodeBrowseInfo> removedInfo = removed.stream().map(NodeBrowseInfo::new).toList();
        TagStructureEvent event = new TagStructureEvent() {
            public List<NodeBrowseInfo> getAddedTags() {
                return addedInfo;
            }

            public List<Pair<TagPath, NodeBrowseInfo>> getMovedTags() {
                return List.of();
            }

            public List<TagPath> getRemovedTags() {
                return removed.stream().map(NodeDescription::getFullPath).toList();
            }

            public List<NodeBrowseInfo> getRemovedTagsInfo() {
                return removedInfo;
            }
        };
        for (TagStructureListener listener : listeners) {
            events.execute(() -> {
                try {
                    listener.tagStructureChanged(event);
                } catch (Exception e) {
                    logger.error("Tag structure listener failed", e);
                }
            });
        }
    }

    void shutdown() {
        events.shutdownNow();
    }

    /** A tag change as told to a subscriber. */
    private record Change(TagPath getTagPath, QualifiedValue getValue, boolean isInitial) implements TagChangeEvent {
    }
}

/*
 * Keeps one shared map from edge node descriptor to the context recorded when that node was
 * discovered, reached through a lazily created single instance. Callers can add an entry, test for
 * one, remove one, or drain every entry at once. Each of these operations holds the same lock, so
 * a drain's copy and clear act as one step with respect to the others.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.mqtt.common.model.DiscoveredEdgeNodeContext;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveredEdgeNodeCache {

    private static Logger logger = LoggerFactory.getLogger(DiscoveredEdgeNodeCache.class.getName());

    /**
     * Created by the first getInstance call and returned unchanged by every later call.
     */
    private static DiscoveredEdgeNodeCache instance = null;

    /**
     * Keyed by descriptor, so adding a descriptor that is already present replaces its earlier
     * context.
     */
    private final Map<EdgeNodeDescriptor, DiscoveredEdgeNodeContext> cache;

    private final Object lock;

    private DiscoveredEdgeNodeCache() {
        cache = new ConcurrentHashMap<>();
        lock = new Object();
    }

    public static DiscoveredEdgeNodeCache getInstance() {
        if (instance == null) {
            instance = new DiscoveredEdgeNodeCache();
        }
        return instance;
    }

    public void addEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor, DiscoveredEdgeNodeContext discoveredEdgeNodeContext) {
        synchronized (lock) {
            cache.put(edgeNodeDescriptor, discoveredEdgeNodeContext);
        }
    }

    public boolean hasEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (lock) {
            if (cache.containsKey(edgeNodeDescriptor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the removed context, or null when the descriptor had no entry.
     */
    public DiscoveredEdgeNodeContext removeDiscoveredEdgeNode(EdgeNodeDescriptor edgeNodeDescriptor) {
        DiscoveredEdgeNodeContext discoveredEdgeNodeContext;
        synchronized (lock) {
            discoveredEdgeNodeContext = cache.remove(edgeNodeDescriptor);
        }
        return discoveredEdgeNodeContext;
    }

    /**
     * The values are copied and the map is cleared under one lock, so a concurrent add ends up
     * either in the returned set or in the emptied map. Contexts that compare equal collapse into
     * a single element of the set.
     */
    public Set<DiscoveredEdgeNodeContext> removeAllDiscoveredEdgeNodes() {
        Set<DiscoveredEdgeNodeContext> edgeNodeContexts;
        synchronized (lock) {
            edgeNodeContexts = cache.values().stream().collect(Collectors.toSet());
            cache.clear();
        }

        return edgeNodeContexts;
    }
}

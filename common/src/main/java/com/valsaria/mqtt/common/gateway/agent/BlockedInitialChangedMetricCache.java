package com.valsaria.mqtt.common.gateway.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.tahu.message.model.Metric;

/**
 * Holds change events per metric name that are blocked while a DBIRTH is being processed, so they can be read back
 * and handled afterwards.
 *
 */
public class BlockedInitialChangedMetricCache {

    /**
     * Created with the class, so two first callers on different threads cannot each create a
     * map.
     */
    private static final Map<String, BlockedInitialChangedMetricCache> instances = new ConcurrentHashMap<>();

    private final String agentName;

    // List of metrics that received changes that are blocked by the DBIRTH publish.
    private final Map<String, List<Pair<Boolean, Metric>>> changedMetricMap;

    /**
     * Constructor
     *
     * @param agentName                   - the agent name associated with this BlockedInitialChangedMetricCache
     */
    private BlockedInitialChangedMetricCache(String agentName) {
        this.agentName = agentName;
        // The map is concurrent, but the lists inside it are plain ArrayLists, so lists for the
        // same metric name must not be appended and read at the same time.
        this.changedMetricMap = new ConcurrentHashMap<String, List<Pair<Boolean, Metric>>>();
    }

    /**
     * Get an instance of this BlockedInitialChangedMetricCache based on the agent name
     *
     * @param agentName the agent name
     * @return the BlockedInitialChangedMetricCache instance
     */
    public static BlockedInitialChangedMetricCache getInstance(String agentName) {
        // Get or create the instance
        BlockedInitialChangedMetricCache instance =
                instances.computeIfAbsent(agentName, k -> new BlockedInitialChangedMetricCache(agentName));

        // Return the instance
        return instance;
    }

    /**
     * Get the agent name
     *
     * @return the agent name
     */
    public String getAgentName() {
        return this.agentName;
    }

    /**
     * Add the tag change event to the changed metrics for the metric name
     *
     * @param metricName is the metric name
     * @param initialTagChangeEvent is a flag that determines if it is an initial change event after DBIRTH has published
     * @param metric is the blocked metric
     */
    public void addTagChangeEvent(String metricName, Boolean initialTagChangeEvent, Metric metric) {
        // Add this initial changed metric to the list of metrics that changed
        final List<Pair<Boolean, Metric>> changedMetricList =
                this.changedMetricMap.computeIfAbsent(metricName, k -> new ArrayList<>());
        // Events for one metric name are kept in arrival order, and duplicates are kept.
        changedMetricList.add(Pair.of(initialTagChangeEvent, metric));
    }

    /**
     * Gets the changed metrics for the metric name
     *
     * @param metricName is the metric name
     * @return list of changed metrics
     */
    public List<Pair<Boolean, Metric>> getChangedMetrics(String metricName) {
        // Returns null, not an empty list, for a metric name with no blocked events; the live list
        // itself is returned, not a copy.
        return this.changedMetricMap.get(metricName);
    }

    /**
     * Clears the change tag map
     *
     */
    public void clear() {
        // Drops all blocked events for every metric name; lists already handed out by
        // getChangedMetrics are not emptied.
        changedMetricMap.clear();
    }
}   // End BlockedInitialChangedMetricCache class

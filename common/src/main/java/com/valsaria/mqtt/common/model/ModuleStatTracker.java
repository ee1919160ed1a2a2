/*
 * Keeps module-wide and per-edge-node counts of Sparkplug metrics and writes them into managed
 * tags. Birth, data and death callbacks for nodes and devices adjust two totals: metrics currently
 * known, and metrics born or changed since the last reset. The same callbacks adjust two nested
 * maps keyed first by edge node, then by node or device descriptor. A periodic caller runs
 * updateCounts and the module update methods, which sum these maps, divide change counts by the
 * interval and write results through ModuleTagUtils. Every mutating path takes one lock, so counts
 * and resets do not interleave.
 */
package com.valsaria.mqtt.common.model;

import com.valsaria.mqtt.common.gateway.agent.model.AgentTagManagerEdgeContext;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleStatTracker {

    private static Logger logger = LoggerFactory.getLogger(ModuleStatTracker.class.getName());

    /**
     * Total metrics across all known nodes and devices. It rises on each birth and falls by the
     * stored counts removed on death or rebirth.
     */
    private final AtomicLong moduleMetricCount = new AtomicLong(0);
    /**
     * Metrics born or changed since the last reset. updateAndResetModuleMetricChangeCount turns it
     * into a rate and zeroes it.
     */
    private final AtomicLong moduleMetricChangeCount = new AtomicLong(0);
    private String moduleLastError = null;

    /**
     * For each edge node, holds the current metric count for the node itself, keyed by its own
     * EdgeNodeDescriptor, and for each device, keyed by its DeviceDescriptor. The values are
     * summed to give the node's tag count.
     */
    private final Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, AtomicLong>> nodeMetricMapCounts = new ConcurrentHashMap<EdgeNodeDescriptor, Map<SparkplugDescriptor, AtomicLong>>();
    /**
     * Same shape as nodeMetricMapCounts, but it holds changes since the last per-node rate write,
     * which clears the inner map.
     */
    private final Map<EdgeNodeDescriptor, Map<SparkplugDescriptor, AtomicLong>> nodeMetricMapChangeCounts = new ConcurrentHashMap<EdgeNodeDescriptor, Map<SparkplugDescriptor, AtomicLong>>();
    private final Map<EdgeNodeDescriptor, String> nodeLastErrors = new ConcurrentHashMap<EdgeNodeDescriptor, String>();

    /**
     * Guards every callback, reset and count pass so the atomic totals and nested maps are changed
     * together.
     */
    private final Object lock = new Object();

    private static ModuleStatTracker instance = null;

    /**
     * Creates the shared instance on first call and returns that same one afterwards.
     */
    public static ModuleStatTracker getInstance() {
        if (instance == null) {
            instance = new ModuleStatTracker();
        }

        return instance;
    }
    
    private ModuleStatTracker() {
    }

    /**
     * Writes the running metric total as an Int8 tag. Unlike the change count, it is never reset
     * here, and it is read without taking the lock.
     */
    public void updateModuleMetricCount(GatewayContext context, ManagedTagProvider managedTagProvider,
                                        String managedTagProviderName, String tagCountTagName) {
        ModuleTagUtils.updateModuleTagValue(context, managedTagProvider, managedTagProviderName, tagCountTagName,
                                            DataType.Int8, moduleMetricCount.longValue());
    }

    /**
     * Integer-divides the change count by interval, writes the result, then zeroes the counter.
     * For example, 95 changes over an interval of 10 writes 9. Interval must be non-zero or the
     * division throws. Holding the lock from read to reset keeps callbacks from adding changes
     * that would be zeroed without being counted.
     */
    public void updateAndResetModuleMetricChangeCount(GatewayContext context, ManagedTagProvider managedTagProvider,
                                                      String managedTagProviderName, String tagsPerSecondTagName, int interval) {
        synchronized (lock) {
            long metricsPerSecond = moduleMetricChangeCount.longValue() / interval;

            ModuleTagUtils.updateModuleTagValue(context, managedTagProvider, managedTagProviderName, tagsPerSecondTagName,
                                                DataType.Int8, metricsPerSecond);

            resetModuleMetricChangeCount();
        }
    }

    public void resetModuleMetricChangeCount() {
        synchronized (lock) {
            moduleMetricChangeCount.set(0);
        }
    }

    /**
     * Walks transmitter name, then edge node, then integer key, then edge context. An edge node
     * whose inner map holds only the key -1 gets its metric count and change rate written. Any
     * other edge node instead gets one tag per key, holding the available publish permits of that
     * entry's callback. Any exception ends the whole pass and is only logged, so later nodes are
     * skipped for that run.
     */
    public void updateCounts(GatewayContext context, ManagedTagProvider managedTagProvider,
                             String managedTagProviderName,
                             Map<String, Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>>> transmitterMap,
                             String tagCountPathFormat, String tagsPerSecondCountPathFormat,
                             String inFlightPermitsFreePathFormat, int interval) {
        synchronized (lock) {
            try {
                Iterator<Map.Entry<String, Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>>>> it = transmitterMap.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Map<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>>> transmitterEntry = it.next();
                    String transmitterName = transmitterEntry.getKey();
                    Set<Entry<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>>> edgeNodeEntries = transmitterEntry
                            .getValue().entrySet();
                    for (Entry<EdgeNodeDescriptor, Map<Integer, AgentTagManagerEdgeContext>> edgeNodeEntry : edgeNodeEntries) {
                        // Picks the count path only for a single entry under -1. For example, {-1:
                        // a} writes counts, while {0: a, 1: b} or {-1: a, 0: b} write two permit
                        // tags.
                        if (edgeNodeEntry.getValue() != null && edgeNodeEntry.getValue() != null
                            && edgeNodeEntry.getValue().size() == 1 && edgeNodeEntry.getValue().containsKey(-1)) {
                            updateNodeMetricCounts(context, managedTagProvider, managedTagProviderName, tagCountPathFormat,
                                                   transmitterName, edgeNodeEntry.getKey());
                            updateAndResetNodeMetricChangeCounts(context, managedTagProvider, managedTagProviderName,
                                                                 tagsPerSecondCountPathFormat, transmitterName,
                                                                 edgeNodeEntry.getKey(), interval);
                        } else {
                            for (Entry<Integer, AgentTagManagerEdgeContext> mqttClientEntry : edgeNodeEntry.getValue()
                                    .entrySet()) {
                                EdgeNodeDescriptor edgeNodeDescriptor = edgeNodeEntry.getKey();
                                logger.debug("Updating the In-flight Permits Free for {}", edgeNodeDescriptor);
                                // The format must take four arguments in this order: transmitter,
                                // group ID, edge node ID, then the integer key.
                                String tagPath = String.format(inFlightPermitsFreePathFormat, transmitterName,
                                                               edgeNodeDescriptor.getGroupId(),
                                                               edgeNodeDescriptor.getEdgeNodeId(),
                                                               mqttClientEntry.getKey());

                                ModuleTagUtils.updateModuleTagValue(context, managedTagProvider, managedTagProviderName,
                                                                    tagPath, DataType.Int4,
                                                                    mqttClientEntry.getValue().getAgentTagCallback()
                                                                            .getAvailablePublishPermits(),
                                                                    "The number of available slots for sending additional QoS1 and QoS2 messages");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to update Edge Node Metric counts", e);
            }
        }

    }

    /**
     * Sums the node's own count and every device count, then writes the sum to a path built from
     * transmitter, group ID and edge node ID. For example, node 10 plus devices 5 and 3 writes 18.
     * For a node never born, computeIfAbsent leaves an empty map, so 0 is written.
     */
    private void updateNodeMetricCounts(GatewayContext context, ManagedTagProvider managedTagProvider,
                                        String managedTagProviderName, String tagPathFormat, String transmitterName,
                                        EdgeNodeDescriptor edgeNodeDescriptor) {
        Map<SparkplugDescriptor, AtomicLong> nodeMetricMap = nodeMetricMapCounts.computeIfAbsent(edgeNodeDescriptor,
                                                                                                 k -> new ConcurrentHashMap<>());
        Iterator<Entry<SparkplugDescriptor, AtomicLong>> sparkplugDescriptorIt = nodeMetricMap.entrySet().iterator();
        long tagCount = 0;
        while (sparkplugDescriptorIt.hasNext()) {
            Entry<SparkplugDescriptor, AtomicLong> sparkplugDescriptorEntry = sparkplugDescriptorIt.next();
            tagCount += sparkplugDescriptorEntry.getValue().longValue();
        }

        String tagPath = String.format(tagPathFormat, transmitterName, edgeNodeDescriptor.getGroupId(), edgeNodeDescriptor.getEdgeNodeId());

        logger.trace("Updating {} with {}", tagPath, tagCount);
        ModuleTagUtils.updateModuleTagValue(context, managedTagProvider, managedTagProviderName, tagPath,
                                            DataType.Int8, tagCount,
                                            "The number of tags identified for this Edge Node");
    }

    /**
     * Sums the node's change counts and integer-divides by interval; for example, 25 over 10
     * writes 2. The caller must hold the lock, and an interval of zero throws.
     */
    private void updateAndResetNodeMetricChangeCounts(GatewayContext context, ManagedTagProvider managedTagProvider,
                                                      String managedTagProviderName, String tagPathFormat,
                                                      String transmitterName, EdgeNodeDescriptor edgeNodeDescriptor,
                                                      int interval) throws Exception {
        Map<SparkplugDescriptor, AtomicLong> nodeMetricMap = nodeMetricMapChangeCounts.computeIfAbsent(edgeNodeDescriptor,
                                                                                                       k -> new ConcurrentHashMap<>());
        Iterator<Entry<SparkplugDescriptor, AtomicLong>> sparkplugDescriptorIt = nodeMetricMap.entrySet().iterator();
        long tagChangeCount = 0;
        while (sparkplugDescriptorIt.hasNext()) {
            Entry<SparkplugDescriptor, AtomicLong> sparkplugDescriptorEntry = sparkplugDescriptorIt.next();
            tagChangeCount += sparkplugDescriptorEntry.getValue().longValue();
        }

        String tagPath = String.format(tagPathFormat, transmitterName, edgeNodeDescriptor.getGroupId(), edgeNodeDescriptor.getEdgeNodeId());

        long metricsPerSecond = tagChangeCount / interval;

        ModuleTagUtils.updateModuleTagValue(context, managedTagProvider, managedTagProviderName, tagPath,
                                            DataType.Int8, metricsPerSecond);

        logger.trace("Updating {} with {}", tagPath, metricsPerSecond);
        // Removes every entry, the node's own included, so the next interval starts from zero.
        // Later data or birth callbacks recreate the entries.
        nodeMetricMap.clear();
    }

    /**
     * A node birth replaces everything known for that node. clearNodeData drops both inner maps
     * and subtracts the old node and device counts, so devices count again only after their own
     * births. For example, a rebirth with 12 after the node had 10 plus a 5-metric device lowers
     * the total by 15, then raises it by 12.
     */
    public void onNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, long newMetricCount) {
        synchronized (lock) {
            clearNodeData(edgeNodeDescriptor);

            moduleMetricCount.addAndGet(newMetricCount);
            // A birth also counts as change, so the next rate includes the birth metrics.
            moduleMetricChangeCount.addAndGet(newMetricCount);

            Map<SparkplugDescriptor, AtomicLong> nodeMetricMap = nodeMetricMapCounts.computeIfAbsent(edgeNodeDescriptor,
                                                                                                     k -> new ConcurrentHashMap<>());
            nodeMetricMap.put(edgeNodeDescriptor, new AtomicLong(newMetricCount));

            Map<SparkplugDescriptor, AtomicLong> nodeMetricChangeCounts = nodeMetricMapChangeCounts.computeIfAbsent(edgeNodeDescriptor,
                                                                                                                     k -> new ConcurrentHashMap<>());
            nodeMetricChangeCounts.put(edgeNodeDescriptor, new AtomicLong(newMetricCount));
        }
    }

    /**
     * Adds only to change counts, leaving the metric count at its birth value. Data for a node
     * with no entry creates one, so it still shows in the rate.
     */
    public void onNodeData(EdgeNodeDescriptor edgeNodeDescriptor, long newMetricCount) {
        synchronized (lock) {
            moduleMetricChangeCount.addAndGet(newMetricCount);

            Map<SparkplugDescriptor, AtomicLong> nodeMetricChangeCounts = nodeMetricMapChangeCounts.computeIfAbsent(edgeNodeDescriptor,
                                                                                                                     k -> new ConcurrentHashMap<>());
            AtomicLong nodeMetricChangeCount = nodeMetricChangeCounts.computeIfAbsent(edgeNodeDescriptor, k -> new AtomicLong(0L));
            nodeMetricChangeCount.addAndGet(newMetricCount);
        }
    }

    /**
     * Drops the node and all its devices from both maps and subtracts their counts from the total.
     * The module change total keeps what was added until its next reset.
     */
    public void onNodeDeath(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (lock) {
            clearNodeData(edgeNodeDescriptor);
        }
    }

    /**
     * The lock is re-entrant, so taking it again when called from onNodeBirth or onNodeDeath is
     * allowed. Summing as negatives lets one addAndGet lower the total; nothing changes if the
     * node had no entry.
     */
    private void clearNodeData(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (lock) {
            Map<SparkplugDescriptor, AtomicLong> nodeMetricMap = nodeMetricMapCounts.remove(edgeNodeDescriptor);
            long existingNodeCount = 0;
            if (nodeMetricMap != null && !nodeMetricMap.isEmpty()) {
                for (AtomicLong value : nodeMetricMap.values()) {
                    existingNodeCount -= value.longValue();
                }
            }

            moduleMetricCount.addAndGet(existingNodeCount);

            nodeMetricMapChangeCounts.remove(edgeNodeDescriptor);
        }
    }

    /**
     * Replaces only this device's entry, leaving the node's own count and other devices untouched.
     * The edge node's maps are created if that node was never born.
     */
    public void onDeviceBirth(DeviceDescriptor deviceDescriptor, long newMetricCount) {
        synchronized (lock) {
            clearDeviceData(deviceDescriptor);

            moduleMetricCount.addAndGet(newMetricCount);
            moduleMetricChangeCount.addAndGet(newMetricCount);

            Map<SparkplugDescriptor, AtomicLong> nodeMetricMap = nodeMetricMapCounts.computeIfAbsent(deviceDescriptor.getEdgeNodeDescriptor(),
                                                                                                     k -> new ConcurrentHashMap<>());
            // clearDeviceData has just removed any old entry, so this starts at 0 and the add sets
            // it to newMetricCount.
            AtomicLong metricCount = nodeMetricMap.computeIfAbsent(deviceDescriptor, k -> new AtomicLong(0L));
            metricCount.addAndGet(newMetricCount);

            Map<SparkplugDescriptor, AtomicLong> nodeMetricChangeCounts = nodeMetricMapChangeCounts.computeIfAbsent(deviceDescriptor.getEdgeNodeDescriptor(),
                                                                                                                     k -> new ConcurrentHashMap<>());
            AtomicLong nodeMetricChangeCount = nodeMetricChangeCounts.computeIfAbsent(deviceDescriptor, k -> new AtomicLong(0L));
            nodeMetricChangeCount.addAndGet(newMetricCount);
        }
    }

    /**
     * Like onNodeData, but it adds to the device's own change entry under its edge node.
     */
    public void onDeviceData(DeviceDescriptor deviceDescriptor, long newMetricCount) {
        synchronized (lock) {
            moduleMetricChangeCount.addAndGet(newMetricCount);

            Map<SparkplugDescriptor, AtomicLong> nodeMetricChangeCounts = nodeMetricMapChangeCounts.computeIfAbsent(deviceDescriptor.getEdgeNodeDescriptor(),
                                                                                                                     k -> new ConcurrentHashMap<>());
            AtomicLong nodeMetricChangeCount = nodeMetricChangeCounts.computeIfAbsent(deviceDescriptor, k -> new AtomicLong(0L));
            nodeMetricChangeCount.addAndGet(newMetricCount);
        }
    }

    public void onDeviceDeath(DeviceDescriptor deviceDescriptor) {
        synchronized (lock) {
            clearDeviceData(deviceDescriptor);
        }
    }

    /**
     * Takes no lock itself, because both callers already hold it. Subtracts the device's stored
     * count from the total when one exists and drops its change entry. It may leave empty maps for
     * a node that was never born.
     */
    private void clearDeviceData(DeviceDescriptor deviceDescriptor) {

        Map<SparkplugDescriptor, AtomicLong> nodeMetricCounts = nodeMetricMapCounts.computeIfAbsent(deviceDescriptor.getEdgeNodeDescriptor(),
                                                                                                     k -> new ConcurrentHashMap<>());
        Map<SparkplugDescriptor, AtomicLong> nodeMetricChangeCounts = nodeMetricMapChangeCounts.computeIfAbsent(deviceDescriptor.getEdgeNodeDescriptor(),
                                                                                                                 k -> new ConcurrentHashMap<>());
        AtomicLong existingDeviceMetricCount = nodeMetricCounts.remove(deviceDescriptor);
        if (existingDeviceMetricCount != null) {
            moduleMetricCount.addAndGet(existingDeviceMetricCount.longValue() * -1);
        }

        nodeMetricChangeCounts.remove(deviceDescriptor);
    }
}

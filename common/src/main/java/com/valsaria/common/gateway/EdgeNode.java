/*
 * Represents one Sparkplug edge node: its own metrics through MetricManager, its known and
 * discovered devices, its UDT settings, and the alias tables for itself and every device. Alias
 * tables are kept per SparkplugDescriptor in two directions, name to alias and alias to name, with
 * a separate pair for string aliases. The add methods write both directions, and the lookups
 * return null or false when a descriptor has no table. Devices resolve their aliases by calling
 * back into this class with their own descriptor.
 */
package com.valsaria.common.gateway;

import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.sparkplug.model.MetricContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * D ties the devices map to one concrete Device subclass; onMetricMapUpdated is left for
 * subclasses to implement.
 */
public abstract class EdgeNode<D extends Device> extends MetricManager {

    private static Logger logger = LoggerFactory.getLogger(EdgeNode.class.getName());

    // Key is Device Id
    private final Map<String, D> devices = new ConcurrentHashMap<>();
    /**
     * Kept apart from devices and only filled or cleared through addDiscoveredDevice and
     * clearDiscoveredDevices, so it never changes the devices map.
     */
    private final Map<String, D> discoveredDevices = new ConcurrentHashMap<>();
    private GatewayContext context;
    private EdgeNodeDescriptor edgeNodeDescriptor;
    private boolean convertUdts;
    private boolean deviceLevelUdtsAsDevices;
    private boolean publishUdtDefinitions;
    private boolean optimizeUdts;
    private boolean birthCacheEnabled;
    private List<Metric> udtDefMetrics;
    private Map<String, List<String>> udtDefMemberNames;

    private final boolean useAliases;
    /**
     * The next numeric alias to give out; it starts at 0 and only grows, and no code here resets
     * it or reuses freed aliases.
     */
    private long aliasIndex = 0;
    /**
     * Returned by getAliasLock so that subclasses and callers can hold one shared monitor while
     * generating and storing aliases.
     */
    private final Object aliasLock;
    /**
     * Outer key is the edge node's or a device's descriptor, so the same metric name can have
     * different aliases on different devices.
     */
    private final Map<SparkplugDescriptor, Map<String, Alias<Long>>> metricToAliasMap = new ConcurrentHashMap<>();
    private final Map<SparkplugDescriptor, Map<Long, String>> aliasToMetricMap = new ConcurrentHashMap<>();

    /**
     * String aliases use their own pair of tables, so numeric and string aliases for the same
     * metric never overwrite each other.
     */
    private final Map<SparkplugDescriptor, Map<String, String>> metricToStringAliasMap = new ConcurrentHashMap<>();
    private final Map<SparkplugDescriptor, Map<String, String>> stringAliasToMetricMap = new ConcurrentHashMap<>();

    public EdgeNode(GatewayContext context, String groupName, String edgeNodeName, List<TagPath> tagPaths,
            TagPath pathToEdgeNode, boolean useAliases, boolean convertUdts, boolean deviceLevelUdtsAsDevices,
            boolean publishUdtDefinitions, boolean optimizeUdts, List<Metric> udtDefMetrics,
            Map<String, List<String>> udtDefMemberNames) {
        super(tagPaths, pathToEdgeNode);
        this.context = context;
        this.edgeNodeDescriptor = new EdgeNodeDescriptor(groupName, edgeNodeName);
        this.useAliases = useAliases;
        this.convertUdts = convertUdts;
        this.deviceLevelUdtsAsDevices = deviceLevelUdtsAsDevices;
        this.publishUdtDefinitions = publishUdtDefinitions;
        this.optimizeUdts = optimizeUdts;
        this.udtDefMetrics = udtDefMetrics;
        this.udtDefMemberNames = udtDefMemberNames;
        this.aliasLock = new Object();
    }

    protected abstract void onMetricMapUpdated(SparkplugDescriptor deviceDescriptor);

    protected GatewayContext getContext() {
        return this.context;
    }

    @Override
    public EdgeNodeDescriptor getEdgeNodeDescriptor() {
        return edgeNodeDescriptor;
    }

    @Override
    public SparkplugDescriptor getSparkplugDescriptor() {
        return edgeNodeDescriptor;
    }

    @Override
    public String getDeviceId() {
        // An edge node has no device id; code that gets a MetricManager can use null here to tell
        // the edge node apart from a Device.
        return null;
    }

    @Override
    public String getMetricName(Long alias) {
        // Looks up the alias in the table kept under the edge node's own descriptor, not under any
        // device's.
        return getMetricName(edgeNodeDescriptor, alias);
    }

    public TagPath getPathToEdgeNode() {
        return getPathToMetricManager();
    }

    protected boolean isConvertUdts() {
        return convertUdts;
    }

    protected boolean isDeviceLevelUdtsAsDevices() {
        // Device-level UDTs count as devices only if UDT conversion is on; with convertUdts false
        // this is false whatever was configured.
        if (convertUdts) {
            return deviceLevelUdtsAsDevices;
        }

        return false;
    }

    protected boolean isPublishUdtDefinitions() {
        return publishUdtDefinitions;
    }

    protected boolean isOptimizeUdts() {
        return optimizeUdts;
    }

    protected List<Metric> getUdtDefMetrics() {
        return this.udtDefMetrics;
    }

    public void setUdtDefMetrics(List<Metric> udtDefMetrics) {
        this.udtDefMetrics = udtDefMetrics;
    }

    public Map<String, List<String>> getUdtDefMemberNames() {
        return this.udtDefMemberNames;
    }

    /**
     * Clears and then refills, so a reader running between the two calls can briefly see an empty
     * or partial map; null keys or values in the argument throw from ConcurrentHashMap.
     */
    public void setDevices(Map<String, D> devices) {
        this.devices.clear();
        this.devices.putAll(devices);
    }

    public Map<String, D> getDevices() {
        // A read-only view of the live map, so later addDevice or removeDevice calls show through
        // it.
        return Collections.unmodifiableMap(devices);
    }

    public boolean hasDevice(String deviceId) {
        if (devices != null) {
            return devices.containsKey(deviceId);
        }
        return false;
    }

    public void addDevice(String deviceId, D device) {
        // A second call with the same device id replaces the earlier device; a null id or device
        // throws, as ConcurrentHashMap rejects nulls.
        devices.put(deviceId, device);
    }

    public void removeDevice(String deviceId) {
        if (devices != null) {
            devices.remove(deviceId);
        }
    }

    public Map<String, D> getDiscoveredDevices() {
        return Collections.unmodifiableMap(discoveredDevices);
    }

    public void addDiscoveredDevice(String deviceId, D device) {
        discoveredDevices.put(deviceId, device);
    }

    public void clearDiscoveredDevices() {
        discoveredDevices.clear();
    }

    protected Object getAliasLock() {
        return aliasLock;
    }

    protected boolean useAliases() {
        return this.useAliases;
    }

    /**
     * No lock is taken here, and aliasIndex++ is a separate read and write, so concurrent callers
     * must take turns, for example by holding getAliasLock().
     */
    protected Alias<Long> generateNextAlias() {
        logger.debug("Getting new alias: {} in thread={}", aliasIndex, Thread.currentThread().getName());
        // Post-increment hands out the current value, so the first three calls return aliases 0, 1
        // and 2.
        return new Alias<Long>(aliasIndex++);
    }

    @Override
    public String getUdtInstanceRef(String metricName) {
        return getUdtInstanceMetricMap().get(metricName);
    }

    @Override
    public Map<String, MetricContext> getMetricContextMap() {
        return Collections.unmodifiableMap(super.getMetricContextMap());
    }

    @Override
    public Map<String, String> getUdtInstanceMetricMap() {
        return Collections.unmodifiableMap(super.getUdtInstanceMetricMap());
    }

    public boolean hasAlias(SparkplugDescriptor sparkplugDescriptor, String metricName) {
        try {
            // If the descriptor has no table yet, get returns null and the chained call throws;
            // the catch turns that into false.
            return metricToAliasMap.get(sparkplugDescriptor).get(metricName) != null;
        } catch (Exception e) {
            logger.debug("hasAlias: No alias for {} and {}", sparkplugDescriptor, metricName);
            return false;
        }

    }

    public Alias<Long> getAlias(SparkplugDescriptor sparkplugDescriptor, String metricName) {
        try {
            return metricToAliasMap.get(sparkplugDescriptor).get(metricName);
        } catch (Exception e) {
            logger.debug("getAlias: No alias for {} and {}", sparkplugDescriptor, metricName);
            return null;
        }
    }

    /**
     * A null alias is logged and ignored. Adding a new alias for a name already stored replaces
     * the forward entry but leaves the old alias still pointing to that name in the reverse table.
     */
    public void addAlias(SparkplugDescriptor sparkplugDescriptor, String metricName, Alias<Long> alias) {
        if (alias != null) {
            logger.trace("Adding alias={} with metricName={} for SparkplugDescriptor={}", alias, metricName,
                    sparkplugDescriptor);
            // computeIfAbsent creates the table for a descriptor the first time one of its aliases
            // is added, so no separate setup step is needed.
            Map<String, Alias<Long>> metricMap = metricToAliasMap.computeIfAbsent(sparkplugDescriptor,
                    k -> new ConcurrentHashMap<String, Alias<Long>>());
            metricMap.put(metricName, alias);
            Map<Long, String> aliasMap = aliasToMetricMap.computeIfAbsent(sparkplugDescriptor,
                    k -> new ConcurrentHashMap<>());
            // The reverse entry lets incoming messages that carry only the numeric alias be
            // resolved back to the metric name through getMetricName.
            aliasMap.put(alias.get(), metricName);

            logger.trace("addAlias - Full alias map: {}", this.aliasToMetricMap);
        } else {
            logger.warn("Not storing null alias for {} and {}", sparkplugDescriptor, metricName);
        }
    }

    // Full Alias Map
    public Map<SparkplugDescriptor, Map<Long, String>> getAliasToMetricMap() {
        // Only the outer map is read-only; the inner per-descriptor maps are the live tables and
        // can still be changed through this view.
        return Collections.unmodifiableMap(aliasToMetricMap);
    }

    public Map<SparkplugDescriptor, Map<String, Alias<Long>>> getMetricToAliasMap() {
        logger.trace("getMetricToAliasMap - Full alias map: {}", this.aliasToMetricMap);
        return Collections.unmodifiableMap(metricToAliasMap);
    }

    /**
     * Package-private so that Device can resolve aliases stored under its own descriptor; returns
     * null when the descriptor or the alias is unknown.
     */
    String getMetricName(SparkplugDescriptor sparkplugDescriptor, Long alias) {
        try {
            return aliasToMetricMap.get(sparkplugDescriptor).get(alias);
        } catch (Exception e) {
            logger.debug("getMetricName: No alias for {} and {}", sparkplugDescriptor, alias);
            return null;
        }
    }

    public boolean hasStringAlias(SparkplugDescriptor sparkplugDescriptor, String metricName) {
        try {
            return metricToStringAliasMap.get(sparkplugDescriptor).get(metricName) != null;
        } catch (Exception e) {
            logger.debug("hasStringAlias: No string alias for {} and {}", sparkplugDescriptor, metricName);
            return false;
        }

    }

    public String getStringAlias(SparkplugDescriptor sparkplugDescriptor, String metricName) {
        try {
            return metricToStringAliasMap.get(sparkplugDescriptor).get(metricName);
        } catch (Exception e) {
            logger.debug("getStringAlias: No string alias for {} and {}", sparkplugDescriptor, metricName);
            return null;
        }
    }

    /**
     * Works like addAlias but fills the string alias tables; a null string alias is logged and not
     * stored.
     */
    public void addStringAlias(SparkplugDescriptor sparkplugDescriptor, String metricName, String stringAlias) {
        if (stringAlias != null) {
            logger.trace("Adding string alias={} with metricName={} for SparkplugDescriptor={}", stringAlias,
                    metricName, sparkplugDescriptor);
            Map<String, String> metricMap = metricToStringAliasMap.computeIfAbsent(sparkplugDescriptor,
                    k -> new ConcurrentHashMap<String, String>());
            metricMap.put(metricName, stringAlias);
            Map<String, String> stringAliasMap = stringAliasToMetricMap.computeIfAbsent(sparkplugDescriptor,
                    k -> new ConcurrentHashMap<String, String>());
            stringAliasMap.put(stringAlias, metricName);

            logger.trace("addStringAlias - Full alias map: {}", this.stringAliasToMetricMap);
        } else {
            logger.warn("Not storing null alias for {} and {}", sparkplugDescriptor, metricName);
        }
    }

    // Full Alias Map
    public Map<SparkplugDescriptor, Map<String, String>> getStringAliasToMetricMap() {
        return Collections.unmodifiableMap(stringAliasToMetricMap);
    }

    public Map<SparkplugDescriptor, Map<String, String>> getMetricToStringAliasMap() {
        logger.trace("getMetricToStringAliasMap - Full string alias map: {}", this.stringAliasToMetricMap);
        return Collections.unmodifiableMap(metricToStringAliasMap);
    }

    /**
     * Returns null when the descriptor has no string alias table or the string alias is not in it.
     */
    String getMetricName(SparkplugDescriptor sparkplugDescriptor, String stringAlias) {
        try {
            return stringAliasToMetricMap.get(sparkplugDescriptor).get(stringAlias);
        } catch (Exception e) {
            logger.debug("getMetricName: No string alias for {} and {}", sparkplugDescriptor, stringAlias);
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EdgeNode [devices=");
        builder.append(devices);
        builder.append(", context=");
        builder.append(context);
        builder.append(", edgeNodeDescriptor=");
        builder.append(edgeNodeDescriptor);
        builder.append(", convertUdts=");
        builder.append(convertUdts);
        builder.append(", publishUdtDefinitions=");
        builder.append(publishUdtDefinitions);
        builder.append(", optimizeUdts=");
        builder.append(optimizeUdts);
        builder.append(", birthCacheEnabled=");
        builder.append(birthCacheEnabled);
        builder.append(", udtDefMetrics=");
        builder.append(udtDefMetrics);
        builder.append(", udtDefMemberNames=");
        builder.append(udtDefMemberNames);
        builder.append(", useAliases=");
        builder.append(useAliases);
        builder.append(", aliasIndex=");
        // Shows the next alias that generateNextAlias would hand out, not the number of aliases
        // stored.
        builder.append(aliasIndex);
        builder.append(", metricToAliasMap=");
        builder.append(metricToAliasMap);
        builder.append(", aliasToMetricMap=");
        builder.append(aliasToMetricMap);
        builder.append(", metricToStringAliasMap=");
        builder.append(metricToStringAliasMap);
        builder.append(", stringAliasToMetricMap=");
        builder.append(stringAliasToMetricMap);
        builder.append("]");
        return builder.toString();
    }

}

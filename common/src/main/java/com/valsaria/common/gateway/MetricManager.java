/*
 * Keeps the per-node or per-device registry that links Sparkplug metric names to Ignition tag
 * locations. Subclasses supply the edge node, descriptor, device id and alias lookup. addMetric
 * files each MetricContext under four keys inside one lock: its metric name, its string alias, its
 * joined tag path string and its provider-scoped TagPath. The other getters read those maps to
 * turn a metric name into a provider, a prefix or a full tag path, or to turn a tag path back into
 * a name. A separate two-way index and a case-insensitive member map track UDT instances, their
 * definitions and their converted members.
 */
package com.valsaria.common.gateway;

import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.util.StringUtils;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MetricManager {

    private static Logger logger = LoggerFactory.getLogger(MetricManager.class.getName());
    /**
     * Prefixes under which metrics live; getMetricName strips the first matching one. It must be
     * non-null before getConfiguredTagPaths is called, because Collections.unmodifiableList
     * rejects null.
     */
    private List<TagPath> configuredTagPaths;
    private final TagPath pathToMetricManager;
    /**
     * Metric name to context, matched case-sensitively; hasMetric, getPath and the tag-path
     * getters all consult this map.
     */
    private final Map<String, MetricContext> metricContextMap = new ConcurrentHashMap<>();
    /**
     * Only contexts that carry a string alias are entered here.
     */
    private final Map<String, MetricContext> stringAliasMetricContextMap = new ConcurrentHashMap<>();
    /**
     * Joined tag path string to metric name; only addMetric fills it, and getMetricName reads it
     * as a cache.
     */
    private final Map<String, String> pathToMetricMap = new ConcurrentHashMap<>();
    /**
     * Tag provider name to a map from each metric's parsed full TagPath to its context; it is
     * written under providerTagPathMapLock.
     */
    private final Map<String, Map<TagPath, MetricContext>> providerTagPathMap = new ConcurrentHashMap<>();
    private Object providerTagPathMapLock = new Object();
    /**
     * UDT instance name to the member tag paths converted from it. Keys compare ignoring case, and
     * the synchronized wrapper guards the map but not the HashSet values.
     */
    private final Map<String, Set<String>> convertedUdtInstanceMemberMap = Collections.synchronizedSortedMap(new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER));
    private UdtInstanceMetricDualMap udtInstanceMetricDualMap;

    /**
     * The list is stored by reference, so a list passed in here is the one addConfiguredTagPath
     * later adds to, and it must accept additions.
     */
    public MetricManager(List<TagPath> configuredTagPaths, TagPath pathToMetricManager) {
        this.configuredTagPaths = configuredTagPaths;
        this.pathToMetricManager = pathToMetricManager;
        udtInstanceMetricDualMap = new UdtInstanceMetricDualMap();
        logger.debug("Instantiating MetricManager with pathToMetricManager={} and configuredTagPaths={}", pathToMetricManager, configuredTagPaths);
    }

    public abstract EdgeNodeDescriptor getEdgeNodeDescriptor();

    public abstract SparkplugDescriptor getSparkplugDescriptor();

    public abstract String getDeviceId();

    public abstract String getMetricName(Long metricAlias);

    /**
     * A new ArrayList is created only when the manager was built with null.
     */
    public void addConfiguredTagPath(TagPath configuredTagPath) {
        if (this.configuredTagPaths == null) {
            this.configuredTagPaths = new ArrayList<>();
        }
        logger.debug("For {} - adding configuredTagPath: {}", getSparkplugDescriptor(), configuredTagPath);
        configuredTagPaths.add(configuredTagPath);
    }

    /**
     * Turns a partial tag path into a metric name. A path already registered by addMetric returns
     * its stored name; otherwise the first configured path that matches is cut off the front. For
     * configured "Site/Line1" and input "Site/Line1/Motor/Speed", the substring from index 11
     * gives "Motor/Speed". With no match the input comes back unchanged, and results found by the
     * loop are not cached.
     */
    public String getMetricName(String partialTagPath) {
        // Check the cache first to avoid unnecessary processing
        logger.trace("Getting metric name from: {}", partialTagPath);
        String metricName = pathToMetricMap.get(partialTagPath);
        if (metricName != null) {
            logger.trace("Returning cached metricName: {}", metricName);
            return metricName;
        } else {
            logger.trace("Getting metric name from '{}' and '{}'", getConfiguredTagPaths(), partialTagPath);
            metricName = partialTagPath;
            for (TagPath configuredTagPath : getConfiguredTagPaths()) {
                // Empty configured paths are skipped so they cannot match every input; the prefix
                // test uses the configured path as built by StringUtils.join with "/".
                if (configuredTagPath.toStringPartial().length() > 0 && partialTagPath.startsWith(StringUtils.join(configuredTagPath.toStringPartial(), "/"))) {
                    // A longer input loses the prefix plus one separator character. Otherwise the
                    // input is no longer than the configured path, so the last component parsed by
                    // TagPathParser is used, and a parse failure leaves the whole input as the
                    // name.
                    if (configuredTagPath.toStringPartial().length() < partialTagPath.length()) {
                        metricName = partialTagPath.substring(configuredTagPath.toStringPartial().length() + 1);
                    } else {
                        try {
                            metricName = TagPathParser.parse(partialTagPath).getLastPathComponent();
                        } catch (Exception e) {
                            logger.error("failed to get metric name", e);
                            metricName = partialTagPath;
                        }
                    }
                    // Only the first matching configured path counts, so list order decides
                    // between overlapping prefixes.
                    break;
                }
            }
        }
        logger.trace("Returning metricName: {}", metricName);
        return metricName;
    }

    public List<TagPath> getConfiguredTagPaths() {
        return Collections.unmodifiableList(configuredTagPaths);
    }

    protected TagPath getPathToMetricManager() {
        return pathToMetricManager;
    }

    /**
     * Returns only the stored prefix leading to the metric, not the full path, or null for an
     * unknown name.
     */
    public String getPath(String metricName) {
        return metricContextMap.containsKey(metricName) ? metricContextMap.get(metricName).getTagPathToMetric() : null;
    }

    /**
     * The trace output dumps both maps for diagnosis; the result depends only on metricContextMap.
     */
    public boolean hasMetric(String metricName) {
        if (logger.isTraceEnabled()) {
            logger.trace("Looking for {}", metricName);
            for (Map.Entry<String, MetricContext> entry : this.metricContextMap.entrySet()) {
                logger.trace("metricContextMap: {}={}", entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, String> entry : this.udtInstanceMetricDualMap.udtInstanceMetricMap.entrySet()) {
                logger.trace("udtInstanceMetricMap: {}={}", entry.getKey(), entry.getValue());
            }
        }

        return metricContextMap.containsKey(metricName);
    }

    /**
     * Takes a UDT definition name and is true while at least one instance is recorded for it.
     */
    public boolean hasUdtInstance(String udtDefName) {
        return udtInstanceMetricDualMap.hasUdtInst(udtDefName);
    }

    /**
     * A null instance name is logged and ignored, and any exception is logged rather than thrown,
     * so this method does not pass failures to its caller.
     */
    public void addConvertedUdtInstanceMember(String udtInstName, String memberTagPath) {
        try {
            if (udtInstName != null) {
                logger.debug("addConvertedUdtInstanceMember: {} -> {}", udtInstName, memberTagPath);
                // computeIfAbsent runs under the synchronized wrapper's lock, so concurrent first
                // additions for one instance share a single set.
                Set<String> members = convertedUdtInstanceMemberMap.computeIfAbsent(udtInstName, k -> new HashSet<>());
                members.add(memberTagPath);
            } else {
                logger.debug("UDT instance name is null for member tag at path {}", memberTagPath);
            }
        } catch (Exception e) {
            logger.error("Exception encountered when adding converted UDT instance member", e);
        }
    }

    /**
     * Returns the removed member set, or null when none was recorded; the name matches ignoring
     * case.
     */
    public Set<String> removeConvertedUdtInstanceMembers(String udtInstName) {
        logger.trace("removeConvertedUdtInstanceMembers: {}", udtInstName);
        return convertedUdtInstanceMemberMap.remove(udtInstName);
    }

    /**
     * ref is recorded as the UDT definition of the instance named metricName.
     */
    public void addUdtInstanceMetricName(String metricName, String ref) {
        udtInstanceMetricDualMap.add(metricName, ref);
    }

    public void deleteUdtInstanceMetricName(String metricName) {
        udtInstanceMetricDualMap.removeUdtInst(metricName);
    }

    /**
     * All four maps are updated inside providerTagPathMapLock, the object handed out by
     * getProviderTagPathMapLock, so callers that synchronize on it never see a metric half added.
     * Adding a name again replaces its context in each map.
     */
    public void addMetric(MetricContext metricContext) {
        synchronized (providerTagPathMapLock) {
            if (logger.isTraceEnabled()) {
                logger.trace("Adding Metric: {} to {}{} with metricContext={}", metricContext.getMetricName(), getEdgeNodeDescriptor(), getDeviceId() != null ? StringUtils.join("/", getDeviceId()) : "", metricContext);
                logger.trace("Metric Map BEFORE: {}", metricContextMap);
                logger.trace("String Alias Metric Map BEFORE: {}", stringAliasMetricContextMap);
            }

            metricContextMap.put(metricContext.getMetricName(), metricContext);
            if (metricContext.getStringAlias() != null) {
                stringAliasMetricContextMap.put(metricContext.getStringAlias(), metricContext);
            }

            if (logger.isTraceEnabled()) {
                logger.trace("Metric Map AFTER: {}", metricContextMap);
                logger.trace("String Alias Metric Map AFTER: {}", stringAliasMetricContextMap);
            }

            // This joined prefix-plus-name string is the key that getMetricName later finds in its
            // cache.
            String tagPathToMetric = StringUtils.join(metricContext.getTagPathToMetric(), metricContext.getMetricName());
            logger.trace("Adding to pathToMetricMap: tagProviderName={}, tagPathToMetric={}, and metricName={}",
                    metricContext.getTagProviderName(), tagPathToMetric, metricContext.getMetricName());
            pathToMetricMap.put(tagPathToMetric, metricContext.getMetricName());

            // Each provider gets its own concurrent map on first use; the key is the joined path
            // parsed against the provider name with parseSafe.
            Map<TagPath, MetricContext> tagPaths = providerTagPathMap.computeIfAbsent(metricContext.getTagProviderName(), k -> new ConcurrentHashMap<>());
            tagPaths.put(TagPathParser.parseSafe(metricContext.getTagProviderName(), tagPathToMetric), metricContext);
        }
    }

    /**
     * Combines the provider name and the path from getPartialTagPath. For a name missing from
     * metricContextMap the provider is null and the path is the bare name, and parse errors
     * propagate to the caller.
     */
    public TagPath getTagPath(String metricName) throws Exception {
        String tagProviderName = getTagProviderName(metricName);
        String partialTagPathString = getPartialTagPath(metricName);
        return TagPathParser.parse(tagProviderName, partialTagPathString);
    }

    /**
     * For prefix "Site/Line1" and metric "Speed" this yields "Site/Line1/Speed". A prefix already
     * ending in "/" gets no second slash. A missing or empty prefix, or an unknown metric, yields
     * the name alone.
     */
    public String getPartialTagPath(String metricName) {
        String partialTagPath;
        if (metricContextMap.get(metricName) != null) {
            // Create the partial tag path and append the metric
            String pathPrefix = metricContextMap.get(metricName).getTagPathToMetric();
            if (pathPrefix != null && !pathPrefix.isEmpty()) {
                StringBuilder sb = new StringBuilder().append(pathPrefix);
                if (!pathPrefix.endsWith("/")) {
                    sb.append("/");
                }
                sb.append(metricName);
                partialTagPath = sb.toString();
            } else {
                partialTagPath = metricName;
            }
        } else {
            partialTagPath = metricName;
        }

        return partialTagPath;
    }

    /**
     * Returns the stored prefix with "/" appended, or null when the metric is unknown or has no
     * prefix; only the unknown case logs a warning.
     */
    public String getTagPathPrefix(String metricName) {
        String tagPathPrefix = null;
        if (metricContextMap.containsKey(metricName)) {
            String pathPrefix = metricContextMap.get(metricName).getTagPathToMetric();
            if (pathPrefix != null && !pathPrefix.isEmpty()) {
                tagPathPrefix = new StringBuilder().append(pathPrefix).append("/").toString();
            }
        } else {
            logger.warn("Failed to get tag path prefix. The metricContextMap doesn't have an entry for the '{}' metric", metricName);
        }
        return tagPathPrefix;
    }

    public String getTagProviderName(String metricName) {
        String tagProviderName = null;
        if (metricContextMap.containsKey(metricName)) {
            logger.trace("Fetching tag provider name for metricName={} and metricContextMap={}", metricName, metricContextMap);
            tagProviderName = metricContextMap.get(metricName).getTagProviderName();
        } else if (!metricName.startsWith("Node Control") && !metricName.startsWith("Node Info") && !metricName.startsWith("Device Control") && !metricName.startsWith("Device Info") && !"bdSeq".equals(metricName)) {
            logger.warn("Failed to get tag provider name. The metricContextMap doesn't have an entry for the '{}' metric", metricName);
            logger.trace("Metric Map: {}", metricContextMap);
        } else {
            logger.debug("Ignoring known metric name {}", metricName);
        }
        return tagProviderName;
    }

    public MetricContext getMetricContext(String metricName) {
        return metricContextMap.get(metricName);
    }

    public MetricContext getMetricContextFromStringAlias(String stringAlias) {
        return stringAliasMetricContextMap.get(stringAlias);
    }

    /**
     * Read-only view over the live map, so later additions show through it.
     */
    protected Map<String, MetricContext> getMetricContextMap() {
        return Collections.unmodifiableMap(metricContextMap);
    }


    /**
     * Only the outer view is read-only; the per-provider maps inside are the live ones. Callers
     * can synchronize on getProviderTagPathMapLock to keep addMetric out while they iterate.
     */
    public Map<String, Map<TagPath, MetricContext>> getProviderTagPathMap() {
        return Collections.unmodifiableMap(providerTagPathMap);
    }

    /**
     * Returns the synchronized map itself, so callers can modify it and must hold its lock while
     * iterating, as Collections.synchronizedSortedMap requires.
     */
    protected Map<String, Set<String>> getConvertedUdtInstanceMemberMap() {
        return convertedUdtInstanceMemberMap;
    }

    protected Map<String, String> getUdtInstanceMetricMap() {
        return udtInstanceMetricDualMap.udtInstanceMetricMap;
    }

    /**
     * Returns the UDT definition recorded for an instance metric name, or null.
     */
    public String getUdtInstanceRef(String metricName) {
        return this.getUdtInstanceMetricMap().get(metricName);
    }

    public String getUdtMetricName(String memberName) {
        String udtMetricName = null;
        if (metricContextMap.get(memberName) != null) {
            udtMetricName = metricContextMap.get(memberName).getParentUdtMetricName();
        }
        logger.trace("Got the UDT metric name for {}: {}", memberName, udtMetricName);
        return udtMetricName;
    }

    /**
     * True when the name is a recorded instance in the two-way index, matched exactly, or a
     * converted instance in the member map, matched ignoring case.
     */
    public boolean isUdtInstance(String memberName) {
        return this.getUdtInstanceMetricMap().containsKey(memberName) || this.getConvertedUdtInstanceMemberMap().containsKey(memberName);
    }

    public boolean isUdtInstanceMember(String memberName) {
        boolean isUdtMember = false;
        if (metricContextMap.get(memberName) != null) {
            isUdtMember = metricContextMap.get(memberName).isUdtMember();
        }
        logger.trace("Checking if {} is a UDT instance member: {}", memberName, isUdtMember);
        return isUdtMember;
    }

    /**
     * Keeps instance-to-definition and definition-to-instances in step. add and removeUdtInst are
     * the only writers, and hasUdtInst reads the reverse side.
     */
    private class UdtInstanceMetricDualMap {

        //UDT Instance to UDT Definition
        private final Map<String, String> udtInstanceMetricMap = new ConcurrentHashMap<>();

        //UDT Definition to List of UDT Instances
        private final Map<String, Set<String>> udtDefMetricMap = new ConcurrentHashMap<>();

        private UdtInstanceMetricDualMap() {

        }

        private void add(String udtInst, String udtDef) {
            // An instance keeps the first definition it was added with, yet it is still put into
            // the set of any later definition passed in.
            if (!udtInstanceMetricMap.keySet().contains(udtInst)) {
                udtInstanceMetricMap.put(udtInst, udtDef);
            }
            Set<String> instSet = udtDefMetricMap.computeIfAbsent(udtDef, k -> new HashSet<>());
            instSet.add(udtInst);
        }

        private boolean hasUdtInst(String udtDef) {
            return udtDefMetricMap.containsKey(udtDef) && !udtDefMetricMap.get(udtDef).isEmpty();
        }

        /**
         * Removes the forward entry and drops the instance from its definition's set. The
         * definition key stays even when its set becomes empty, which is why hasUdtInst checks for
         * emptiness.
         */
        private void removeUdtInst(String udtInst) {
            if (!udtInstanceMetricMap.containsKey(udtInst)) {
                return;
            }

            String udtDef = udtInstanceMetricMap.remove(udtInst);
            if (udtDef != null && udtDefMetricMap.containsKey(udtDef)) {
                Set<String> udtInstances = udtDefMetricMap.get(udtDef);
                if (udtInstances != null && !udtInstances.isEmpty()) {
                    // Breaking right after remove keeps the HashSet iterator from advancing after
                    // the change, which would throw ConcurrentModificationException.
                    for (String inst : udtInstances) {
                        if (inst.equals(udtInst)) {
                            udtInstances.remove(inst);
                            break;
                        }
                    }
                }
            }
        }
    }

    public Object getProviderTagPathMapLock() {
        return providerTagPathMapLock;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MetricManager [configuredTagPaths=");
        builder.append(configuredTagPaths);
        builder.append(", pathToMetricManager=");
        builder.append(pathToMetricManager);
        builder.append(", metricContextMap=");
        builder.append(metricContextMap);
        builder.append(", pathToMetricMap=");
        builder.append(pathToMetricMap);
        builder.append(", providerTagPathMap=");
        builder.append(providerTagPathMap);
        builder.append(", providerTagPathMapLock=");
        builder.append(providerTagPathMapLock);
        builder.append(", convertedUdtInstanceMemberMap=");
        builder.append(convertedUdtInstanceMemberMap);
        builder.append(", udtInstanceMetricMap=");
        builder.append(udtInstanceMetricDualMap.udtInstanceMetricMap);
        builder.append(", getEdgeNodeDescriptor()=");
        builder.append(getEdgeNodeDescriptor());
        builder.append(", getSparkplugDescriptor()=");
        builder.append(getSparkplugDescriptor());
        builder.append(", getDeviceId()=");
        builder.append(getDeviceId());
        builder.append(", getConfiguredTagPaths()=");
        builder.append(getConfiguredTagPaths());
        builder.append(", getPathToMetricManager()=");
        builder.append(getPathToMetricManager());
        builder.append("]");
        return builder.toString();
    }

}

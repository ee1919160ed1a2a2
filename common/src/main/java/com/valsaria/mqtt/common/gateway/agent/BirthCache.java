package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.gateway.MetricManager;
import com.valsaria.common.util.StringUtils;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.Property;
import org.eclipse.tahu.message.model.SparkplugBPayloadMap;
import org.eclipse.tahu.message.model.Template;
import org.eclipse.tahu.message.model.TemplateMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: BirthCache
 * </p>
 *
 * <p>
 * Description: Handle caching of Birth Certificates per agent
 * </p>
 *
 */
public class BirthCache {

    /**
     * One logger is shared by every agent's cache, so agent context comes only from the logged
     * descriptors.
     */
    private static Logger logger = LoggerFactory.getLogger(BirthCache.class.getName());

    /**
     * Created with the class and then holds one cache per agent name for the life of the
     * process; entries are never removed.
     */
    private static final Map<String, BirthCache> instances = new ConcurrentHashMap<>();

    private final String agentName;

    // List of custom properties that should be filtered out when updating a metric value
    private static final List<Property<?>> CUSTOM_PROP_NAMES = new ArrayList<>(
            List.of(new Property<>(WellKnownTagProps.Enabled.getName(), true)));

    // Initial Birth payloads
    private final Map<EdgeNodeDescriptor, SparkplugBPayloadMap> initialNodeBirthMap;
    /**
     * Keyed by Edge Node, then by device ID, so one Edge Node's devices are held together and
     * created on first use by computeIfAbsent.
     */
    private final Map<EdgeNodeDescriptor, Map<String, SparkplugBPayloadMap>> initialDeviceBirthMaps;

    // Current (cached) Birth metrics
    private final Map<EdgeNodeDescriptor, SparkplugBPayloadMap> currentNodeBirthMap;
    /**
     * Same shape as the initial device map, but these payloads are changed in place by
     * addDataMetric and updateMetricValue, while the initial ones change only on add or reset.
     */
    private final Map<EdgeNodeDescriptor, Map<String, SparkplugBPayloadMap>> currentDeviceBirthMaps;

    // Lock object to keep the birth maps thread safe
    private final Object lock;

    /**
     * Constructor
     *
     * @param agentName                   - the agent name associated with this BirthCache
     */
    private BirthCache(String agentName) {
        this.agentName = agentName;

        // Concurrent maps keep the unlocked readers hasEdgeNodeBirth and hasDeviceBirth from
        // failing, but every compound update still goes through the lock.
        initialNodeBirthMap = new ConcurrentHashMap<>();
        initialDeviceBirthMaps = new ConcurrentHashMap<>();

        currentNodeBirthMap = new ConcurrentHashMap<>();
        currentDeviceBirthMaps = new ConcurrentHashMap<>();

        // A private lock object rather than this, so code holding a BirthCache reference cannot
        // block the birth maps by synchronizing on it.
        lock = new Object();
    }

    /**
     * Get an instance of this BirthCache based on the agent name
     *
     * @param agentName the agent name
     * @return the BirthCache instance
     */
    public static BirthCache getInstance(String agentName) {
        // Get or create the instance
        BirthCache instance = instances.computeIfAbsent(agentName, k -> new BirthCache(agentName));

        // Return the instance
        return instance;
    }

    public String getAgentName() {
        return this.agentName;
    }

    /**
     * Add the Edgenode Birth to the map
     *
     * @param edgeNodeDescriptor is the edgeNodeDescriptor
     * @param edgeNodeBirth is the SparkplugBPayloadMap to store for the Edgenode
     */
    public void addEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugBPayloadMap edgeNodeBirth) {
        // Both maps are written under one lock so no reader ever sees the initial payload stored
        // without its current copy.
        synchronized (lock) {
            if (edgeNodeDescriptor == null) {
                logger.error("Can't add Edge Node Birth with null EdgeNodeDescriptor");
                return;
            }

            if (edgeNodeBirth == null) {
                logger.error("Can't add Edge Node Birth with null edgeNodeBirth");
                return;
            }

            logger.debug("Adding Edge Node BIRTH for {}", edgeNodeDescriptor);
            // The caller's payload object itself is kept as the initial birth, so later changes
            // the caller makes to it show up here.
            this.initialNodeBirthMap.put(edgeNodeDescriptor, edgeNodeBirth);
            // The current map gets a deep copy with template definitions kept, so metric updates
            // to it never reach the initial payload.
            this.currentNodeBirthMap.put(edgeNodeDescriptor, getDeepCopy(edgeNodeBirth, null, true));
        }
    }

    /**
     * Add Device Birth
     *
     * @param edgeNodeDescriptor is the EdgeNodeDescriptor
     * @param deviceId is the deviceid
     * @param deviceBirth is the SparkplugBPayloadMap to store for the device
     */
    public void addDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId,
                               SparkplugBPayloadMap deviceBirth) {
        synchronized (lock) {
            if (edgeNodeDescriptor == null) {
                logger.error("Can't add Device Birth with null EdgeNodeDescriptor");
                return;
            }

            if (deviceId == null) {
                logger.error("Can't add Device Birth with null deviceId");
                return;
            }

            logger.debug("Adding Device BIRTH for {}/{}", edgeNodeDescriptor, deviceId);
            // The per-node initial map is created before the null-payload check, so a call with a
            // null deviceBirth still leaves an empty device map for this Edge Node.
            Map<String, SparkplugBPayloadMap> initialDeviceBirths =
                    this.initialDeviceBirthMaps.computeIfAbsent(edgeNodeDescriptor, k -> new ConcurrentHashMap<>());

            if (deviceBirth == null) {
                logger.error("Can't add Device Birth with null deviceBirth");
                return;
            }
            initialDeviceBirths.put(deviceId, deviceBirth);

            Map<String, SparkplugBPayloadMap> currentDeviceBirths =
                    this.currentDeviceBirthMaps.computeIfAbsent(edgeNodeDescriptor, k -> new ConcurrentHashMap<>());

            if (deviceBirth != null) {
                // Template definitions are dropped from the device copy, leaving them in the node
                // birth only.
                currentDeviceBirths.put(deviceId, getDeepCopy(deviceBirth, null, false));
            }
        }
    }

    /**
     * Reset the initial (non-cached) node birth to be the currentNodeBirthMap payload
     *
     * @param edgeNodeDescriptor is the edgeNodeDescriptor
     */
    public void resetInitalNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (lock) {
            SparkplugBPayloadMap edgeNodePayloadMap = this.currentNodeBirthMap.get(edgeNodeDescriptor);

            // A null descriptor or a node with no current birth is only logged; the initial birth
            // is left as it was.
            if (edgeNodeDescriptor == null || edgeNodePayloadMap == null) {
                logger.error("Failed to reset the initial NBIRTH for {}", edgeNodeDescriptor);
            } else {
                // Copied so that later updates to the current payload do not change the new
                // initial payload.
                this.initialNodeBirthMap.put(edgeNodeDescriptor, getDeepCopy(edgeNodePayloadMap, null, true));
            }
        }
    }

    /**
     * Reset the initial (non-cached) device birth to be the currentDeviceBirthMaps payload
     *
     * @param edgeNodeDescriptor is the edgeNodeDescriptor
     * @param deviceId is the deviceId
     */
    public void resetInitalDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        synchronized (lock) {
            if (edgeNodeDescriptor == null || deviceId == null) {
                logger.error("Failed to reset the initial DBIRTH for {}/{}", edgeNodeDescriptor, deviceId);
            } else {
                Map<String, SparkplugBPayloadMap> devicePayloadMaps = this.currentDeviceBirthMaps.get(edgeNodeDescriptor);

                // A node with no current device births is only logged, and the initial payload is
                // left as it was.
                if (devicePayloadMaps == null || devicePayloadMaps.isEmpty()) {
                    logger.error("Failed to reset the initial DBIRTH for {}/{}", edgeNodeDescriptor, deviceId);
                } else {
                    Map<String, SparkplugBPayloadMap> initialDeviceBirths =
                            this.initialDeviceBirthMaps.get(edgeNodeDescriptor);
                    SparkplugBPayloadMap devicePayloadMap = devicePayloadMaps.get(deviceId);
                    // If deviceId has no current birth, devicePayloadMaps.get returns null and
                    // getDeepCopy then fails on it, so callers must reset only known devices.
                    initialDeviceBirths.put(deviceId, getDeepCopy(devicePayloadMap, null, false));
                }
            }
        }
    }

    /**
     * Append a Metric to the list
     *
     * @param edgeNodeDescriptor is the edgeNodeDescriptor
     * @param metric is the metric to append to the Edgenode birth metrics list
     */
    public void addDataMetric(EdgeNodeDescriptor edgeNodeDescriptor, Metric metric) {
        // metric must not be null: its name and value are read for the trace log before anything
        // else.
        synchronized (lock) {
            logger.trace("Adding Edge Node Metric for {} with metric={} and value={}", edgeNodeDescriptor,
                    metric.getName(), metric.getValue());
            SparkplugBPayloadMap nBirthPayload =
                    this.currentNodeBirthMap.computeIfAbsent(edgeNodeDescriptor, k -> new SparkplugBPayloadMap());
            nBirthPayload.addMetric(metric);
        }
    }

    /**
     * Append a Metric to the list
     *
     * @param edgeNodeDescriptor is the edgeNodeDescriptor
     * @param deviceId is the deviceId
     * @param metric is the metric to append to the Device birth metrics list
     */
    public void addDataMetric(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Metric metric) {
        synchronized (lock) {
            logger.trace("Adding Device Metric for {}/{} with metric={} and value={}", edgeNodeDescriptor, deviceId,
                    metric.getName(), metric.getValue());
            Map<String, SparkplugBPayloadMap> dBirthPayloads =
                    this.currentDeviceBirthMaps.computeIfAbsent(edgeNodeDescriptor, k -> new ConcurrentHashMap<>());
            // Both levels are created on demand, so a device metric for an unknown node or device
            // starts a new current payload.
            SparkplugBPayloadMap dBirthPayload = dBirthPayloads.computeIfAbsent(deviceId, k -> new SparkplugBPayloadMap());
            dBirthPayload.addMetric(metric);
        }
    }

    /**
     * Retrieves a data metric from the EdgeNode BIRTH
     *
     * @param metricManager is the MetricManager to use
     * @param edgeNodeDescriptor is the edgeNodeDescriptor for the Edge Node
     * @param metricName is the metric
     * @return the metric
     */
    public Metric getDataMetric(MetricManager metricManager, EdgeNodeDescriptor edgeNodeDescriptor, String metricName) {
        synchronized (lock) {
            SparkplugBPayloadMap nBirthPayload = this.currentNodeBirthMap.get(edgeNodeDescriptor);
            if (nBirthPayload != null) {
                logger.trace("Getting Edge Node metric '{}' for {}", metricName, edgeNodeDescriptor);
                // Return the metric
                return nBirthPayload.getMetric(metricName);
            } else {
                logger.debug("Unable to get metric '{}' for {} - Cached NBIRTH doesn't exist yet", metricName, edgeNodeDescriptor);
                return null;
            }
        }
    }

    /**
     * Retrieves a Device data metric from the DBIRTH
     *
     * @param metricManager is the MetricManager to use
     * @param edgeNodeDescriptor is the edgeNodeDescriptor for the EdgeNode
     * @param deviceId is the deviceId
     * @param metricName is the metric
     * @return the metric
     */
    public Metric getDataMetric(MetricManager metricManager, EdgeNodeDescriptor edgeNodeDescriptor, String deviceId,
                                String metricName) {
        synchronized (lock) {
            Map<String, SparkplugBPayloadMap> dBirthPayloads = this.currentDeviceBirthMaps.get(edgeNodeDescriptor);
            if (dBirthPayloads != null) {
                SparkplugBPayloadMap dBirthPayload = dBirthPayloads.get(deviceId);
                if (dBirthPayload != null) {
                    logger.trace("Getting Device metric '{}' for {}/{}", metricName, edgeNodeDescriptor, deviceId);
                    // Return the metric
                    return dBirthPayload.getMetric(metricName);
                } else {
                    logger.debug("Unable to get metric '{}' for {}/{} - Cached DBIRTH doesn't exist yet", metricName,
                            edgeNodeDescriptor, deviceId);
                    return null;
                }
            } else {
                logger.debug("Unable to get metric '{}' for {}/{} - No cached DBIRTHs exist yet", metricName,
                        edgeNodeDescriptor, deviceId);
                return null;
            }
        }
    }

    /**
     * Update the current value of a tag on this Edge Node
     *
     * @param metricManager is the MetricManager to use
     * @param isConvertUdts is a flag to convert UDTs
     * @param edgeNodeDescriptor is the edgeNodeDescriptor
     * @param metric is the metric value to update in the BirthCache
     */
    public void updateMetricValue(MetricManager metricManager, boolean isConvertUdts,
                                  EdgeNodeDescriptor edgeNodeDescriptor, Metric metric) {
        synchronized (lock) {
            String metricName = metric.getName();
            if (metricName == null) {
                // Metrics sent by alias only carry no name, so the name is looked up through the
                // alias for the checks below.
                metricName = metricManager.getMetricName(metric.getAlias());
            }

            // Update the metric
            if (!isConvertUdts && metricManager.isUdtInstanceMember(metricName)) {
                String udtMetricName = metricManager.getUdtMetricName(metricName);
                if (udtMetricName != null) {
                    logger.trace("Updating UDT member: '{}' in {}", metricName, udtMetricName);
                    // Get the UDT metric - if it exists
                    Metric udtInstanceMetric = getDataMetric(metricManager, edgeNodeDescriptor, udtMetricName);
                    if (udtInstanceMetric != null) {
                        try {
                            // Turn the UDT metric into a map and update it
                            TemplateMap template = new TemplateMap((Template) udtInstanceMetric.getValue());
                            template.updateMetric(metricName, metric);
                        } catch (Exception e) {
                            logger.error("Failed to update the metric '{}' in udtMetricName={}", metricName, udtMetricName, e);
                        }
                    } else {
                        logger.debug("Not updating {} which doesn't exist in the BirthCache yet - unable to find UDT",
                                udtMetricName);
                    }
                } else {
                    logger.debug("Not updating {} which doesn't exist in the BirthCache yet - unable to find UDT name",
                            metricName);
                }
            } else {
                SparkplugBPayloadMap nBirthPayload = this.currentNodeBirthMap.get(edgeNodeDescriptor);
                if (nBirthPayload != null) {
                    logger.trace("Updating Edge Node metric {} for {} with {}", metricName, edgeNodeDescriptor, metric);
                    // CUSTOM_PROP_NAMES is passed so the Enabled property is filtered out when the
                    // value is copied in.
                    nBirthPayload.updateMetricValue(metricName, metric, CUSTOM_PROP_NAMES);
                } else {
                    logger.debug("Unable to update metric '{}' for {} - Cached NBIRTH doesn't exist yet", metricName, edgeNodeDescriptor);
                }
            }
        }
    }

    /**
     * Remove a UDT instance and uninstantiated UDT definitions from the cached Birth metrics
     *
     * @param agentEdgeNode is the AgentEdgeNode used to check for remaining UDT instances
     * @param edgeNodeDescriptor is the edgeNodeDescriptor
     * @param deviceId is the deviceId
     * @param removedUdtInst is the name of the removed UDT instance
     * @param udtDef is the name of the UDT definition
     */
    public void updateUdtsInNodeBirth(AgentEdgeNode agentEdgeNode, EdgeNodeDescriptor edgeNodeDescriptor,
                                      String deviceId, String removedUdtInst, String udtDef) {
        synchronized (lock) {
            // With no cached NBIRTH, nothing is removed at either node or device level.
            if (!currentNodeBirthMap.containsKey(edgeNodeDescriptor)) {
                return;
            }
            // The instance is removed before its definition, so removeUninstantiatedUdtDefMetrics
            // checks the definition once this instance is gone.
            removeUdtInstMetric(removedUdtInst, currentNodeBirthMap.get(edgeNodeDescriptor));

            removeUninstantiatedUdtDefMetrics(udtDef, currentNodeBirthMap.get(edgeNodeDescriptor), agentEdgeNode);

            if (deviceId != null && currentDeviceBirthMaps.containsKey(edgeNodeDescriptor)) {
                Map<String, SparkplugBPayloadMap> deviceBirthMap = currentDeviceBirthMaps.get(edgeNodeDescriptor);

                // find device level udt instances in payload
                if (deviceBirthMap.containsKey(deviceId)) {
                    SparkplugBPayloadMap dBirthPayload = deviceBirthMap.get(deviceId);
                    for (Metric metric : dBirthPayload.getMetrics()) {
                        if (metric.getDataType() != null && metric.getDataType() == MetricDataType.Template) {
                            // Only the first matching instance is removed; the break also stops
                            // the loop before it runs on past the removal.
                            if (metric.getName().equals(removedUdtInst)) {
                                logger.trace("Removing the '{}' device level UDT instance from payload", metric.getName());
                                dBirthPayload.removeMetric(metric);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove UDT metrics from the Edgenode Birth metrics
     * when instances update, remove any existing udt instance metric and its
     * udt instantiating members from payload
     * @param metricName is the UDT metric to remove
     * @param nBirthPayload is the SparkPlugBPayloadMap
     */
    private void removeUdtInstMetric(String metricName, SparkplugBPayloadMap nBirthPayload) {
        Metric udtInstMetricToRemove = nBirthPayload.getMetric(metricName);
        if (udtInstMetricToRemove != null && udtInstMetricToRemove.getDataType() == MetricDataType.Template) {
            Template template = (Template) udtInstMetricToRemove.getValue();
            // Only instances are removed here; a definition with the same name is left for
            // removeUninstantiatedUdtDefMetrics.
            if (!template.isDefinition()) {
                // remove instantiated known udt metrics from cache
                for (Metric metric : template.getMetrics()) {
                    // Flattened members are named "<instance>/<member>", e.g. instance Pump1 with
                    // member Speed gives Pump1/Speed.
                    Metric metricToRemove = nBirthPayload
                            .getMetric(StringUtils.join(new String[]{metricName, "/", metric.getName()}));
                    if (metricToRemove != null) {
                        logger.trace("Removing the {} metric from payload", metricToRemove.getName());
                        nBirthPayload.removeMetric(metricToRemove);
                    }
                }

                // remove udt instantiating metric from cache
                logger.trace("Removing the {} metric from payload", udtInstMetricToRemove.getName());
                nBirthPayload.removeMetric(udtInstMetricToRemove);
            }
        }
    }

    private void removeUninstantiatedUdtDefMetrics(String udtDef, SparkplugBPayloadMap nBirthPayload,
                                                   AgentEdgeNode agentEdgeNode) {
        Metric udtDefMetric = nBirthPayload.getMetric(udtDef);
        if (udtDefMetric != null && udtDefMetric.getDataType() == MetricDataType.Template) {
            Template template = (Template) udtDefMetric.getValue();
            // A metric of this name that is an instance, not a definition, is never removed here.
            if (!template.isDefinition()) {
                return;
            }

            // remove udt definition metrics from cache if not instantiated by any udts in instance map
            if (!agentEdgeNode.isThereUdtInstance(udtDef)) {
                nBirthPayload.removeMetric(udtDefMetric);

                // remove any extended templates
                if (template.getTemplateRef() != null) {
                    // Recurses up the parent chain, removing each parent definition that no
                    // instance still uses; the chain ends at a template with no ref or a name not
                    // in the payload.
                    removeUninstantiatedUdtDefMetrics(template.getTemplateRef(), nBirthPayload, agentEdgeNode);
                }
            }
        }
    }

    /**
     * Update the current value of a tag on this device
     *
     * @param metricManager is the MetricManager to use
     * @param isConvertUdts is a flag for converting udts to flat tags
     * @param edgeNodeDescriptor is the edgeNodeDescriptor
     * @param deviceId is the deviceId
     * @param metric is the metric to update
     */
    public void updateMetricValue(MetricManager metricManager, boolean isConvertUdts,
                                  EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, Metric metric) {
        synchronized (lock) {
            String metricName = metric.getName();
            if (metricName == null) {
                metricName = metricManager.getMetricName(metric.getAlias());
            }

            // Update the metric
            if (isConvertUdts || !metricManager.isUdtInstanceMember(metricName)) {
                Map<String, SparkplugBPayloadMap> dBirthPayloads = this.currentDeviceBirthMaps.get(edgeNodeDescriptor);
                if (dBirthPayloads != null) {
                    SparkplugBPayloadMap dBirthPayload = dBirthPayloads.get(deviceId);
                    if (dBirthPayload != null) {
                        logger.trace("Updating Device metric {} for {}/{} with {}", metricName, edgeNodeDescriptor,
                                deviceId, metric);
                        dBirthPayload.updateMetricValue(metricName, metric, CUSTOM_PROP_NAMES);
                    } else {
                        logger.debug("Unable to update metric '{}' for {}/{} - Cached DBIRTH doesn't exist yet", metricName,
                                edgeNodeDescriptor, deviceId);
                    }
                } else {
                    logger.debug("Unable to udpate metric '{}' for {}/{} - No cached DBIRTHs exist yet", metricName,
                            edgeNodeDescriptor, deviceId);
                }
            } else {
                String udtMetricName = metricManager.getUdtMetricName(metricName);
                if (udtMetricName != null) {
                    logger.trace("Updating UDT member: '{}' in {}", metricName, udtMetricName);
                    Metric udtInstanceMetric = getDataMetric(metricManager, edgeNodeDescriptor, deviceId, udtMetricName);
                    if (udtInstanceMetric != null) {
                        try {
                            TemplateMap template = new TemplateMap((Template) udtInstanceMetric.getValue());
                            template.updateMetric(metricName, metric);
                        } catch (Exception e) {
                            logger.error("Failed to update the metric '{}' in udtMetricName={}", metricName, udtMetricName, e);
                        }
                    } else {
                        logger.debug("Not updating {} which doesn't exist in the BirthCache yet - unable to find UDT",
                                udtMetricName);
                    }
                } else {
                    logger.debug("Not updating {} which doesn't exist in the BirthCache yet - unable to find UDT name",
                            metricName);
                }
            }
        }
    }

    public boolean hasEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
        // Not locked; it reads a concurrent map, so the result may already be stale when a locked
        // update runs next.
        return this.currentNodeBirthMap.containsKey(edgeNodeDescriptor);
    }

    public boolean hasDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        if (this.currentDeviceBirthMaps.containsKey(edgeNodeDescriptor)) {
            // Two separate map reads without the lock, so a concurrent clear between them can make
            // get return null.
            return this.currentDeviceBirthMaps.get(edgeNodeDescriptor).containsKey(deviceId);
        } else {
            return false;
        }
    }

    public SparkplugBPayloadMap getInitialEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
        synchronized (lock) {
            // Returns the stored object itself, not a copy, so callers see and can change the
            // cached initial birth.
            return this.initialNodeBirthMap.get(edgeNodeDescriptor);
        }
    }

    public SparkplugBPayloadMap getInitialDeviceBirthPayload(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
        synchronized (lock) {
            if (this.initialDeviceBirthMaps.containsKey(edgeNodeDescriptor)) {
                return this.initialDeviceBirthMaps.get(edgeNodeDescriptor).get(deviceId);
            } else {
                return null;
            }
        }
    }

    /**
     * Retrieves the current Edge Node Birth payload map.
     *
     * @param edgeNodeDescriptor is the edgeNodeDescriptor for the Edge Node
     * @param updatedTimestamp to replace the existing timestamp in each metric value for tag propagation
     * @param includeTemplateDefs whether template definitions are included
     * @return the EdgeNode SparkplugBPayload map for the Edge Node
     */
    public SparkplugBPayloadMap getEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor, Date updatedTimestamp, boolean includeTemplateDefs) {
        synchronized (lock) {
            // A deep copy, so callers can change or publish it without touching the cache; a node
            // with no birth makes getDeepCopy fail on null.
            return getDeepCopy(this.currentNodeBirthMap.get(edgeNodeDescriptor), updatedTimestamp, includeTemplateDefs);
        }
    }

    /**
     * Retrieves the current Device Birth payload map.
     *
     * @param edgeNodeDescriptor the EdgeNodeDescriptor
     * @param deviceId the device ID
     * @param updatedTimestamp to replace the existing timestamp in each metric value for tag propagation
     * @return the SparkplugBPayloadMap for the Device
     */
    public SparkplugBPayloadMap getDeviceBirthPayload(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId,
                                                      Date updatedTimestamp) {
        synchronized (lock) {
            if (this.currentDeviceBirthMaps.containsKey(edgeNodeDescriptor)) {
                // Template definitions are never included for devices; a known node but unknown
                // device passes null into getDeepCopy.
                return getDeepCopy(this.currentDeviceBirthMaps.get(edgeNodeDescriptor).get(deviceId), updatedTimestamp, false);
            } else {
                return null;
            }
        }
    }

    /**
     * Clears all cached Birth payloads
     */
    public void clear() {
        // All four maps are cleared under one lock, so no reader sees initial births without the
        // current ones.
        synchronized (lock) {
            logger.debug("Clearing the Birth Cache");
            this.initialNodeBirthMap.clear();
            this.initialDeviceBirthMaps.clear();
            this.currentNodeBirthMap.clear();
            this.currentDeviceBirthMaps.clear();
        }
    }

    /**
     * Create a deep copy an input SparkplugBPayloadMap to store off in Birth cache
     *
     * @param birth is the input SparkplugBPayloadMap
     * @param updatedTimestamp to replace the existing timestamp in each metric value for tag propagation
     * @param includeTemplateDefs whether template definitions are copied
     * @return the deep copied SparkplugBPayloadMap
     */
    private SparkplugBPayloadMap getDeepCopy(SparkplugBPayloadMap birth, Date updatedTimestamp, boolean includeTemplateDefs) {
        // birth must not be null, and its timestamp must also be set, or the copy fails before any
        // metric is read.
        byte[] bodyClone = birth.getBody() != null ? birth.getBody().clone() : null;
        SparkplugBPayloadMap birthCopy = new SparkplugBPayloadMap(new Date(birth.getTimestamp().getTime()),
                new ArrayList<>(), birth.getSeq(), birth.getUuid(), bodyClone);
        for (Metric metric : birth.getMetrics()) {

            // Skip template definitions
            if (!includeTemplateDefs
                    && metric.getDataType() != null
                    && MetricDataType.Template.equals(metric.getDataType())
                    && metric.getValue() != null
                    && Template.class.isAssignableFrom(metric.getValue().getClass())
                    && ((Template) metric.getValue()).isDefinition()) {

                logger.debug("Skipping template definition in payload: {}", metric);
                continue;
            }

            // Copy each metric into the new payload
            try {
                Metric metricCopy = new Metric(metric);

                // Replace the timestamp on the metric if necessary
                if (updatedTimestamp != null) {
                    // One shared Date instance goes on every copied metric when a new timestamp is
                    // given.
                    metricCopy.setTimestamp(updatedTimestamp);
                }

                birthCopy.addMetric(metricCopy);
            } catch (Exception e) {
                // A metric that cannot be copied is left out of the payload, not allowed to stop
                // the copy.
                logger.error("Failed to copy metric '{}' in addEdgeNodeBirth - omitting from payload map", metric, e);
            }
        }

        return birthCopy;
    }
}   // End BirthCache class

/*
 * Turns one tag-tree structure event for an Agent into updates to its Sparkplug groups, Edge
 * Nodes, devices and metrics. run handles the added node first and the removed path second; each
 * path is first resolved through the agent into a TagPathInfo. For an added tag with
 * auto-discovery off, only new group folders, devices and Edge Nodes are recognised, and new Edge
 * Nodes are recorded as discovered and flagged for refresh rather than built. With auto-discovery
 * on, it repopulates groups, devices or Edge Nodes, or pushes node and device births. For a
 * removed tag, it can drop a discovered Edge Node, push NDEATH or DDEATH, push removed metrics,
 * and tear down a node or group whose path equals the removed path. All of this reads and changes
 * the agent's group map, which it fetches through getGroupMap.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.DiscoveredEdgeNodeContext;
import com.valsaria.mqtt.common.model.SparkplugTagInfo;
import com.valsaria.mqtt.common.model.tag.ValsaRiaTagProps;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.browsing.NodeBrowseInfo;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagConstants;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.tahu.edge.EdgeNodeMetricMaps;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles tags being added to or removed from the tag tree of an Agent.
 */
public class TagStructureChangedHandler extends TagEventHandler {
    /**
     * Static and shared by every handler instance; the logger is named after this class.
     */
    private static Logger logger = LoggerFactory.getLogger(TagStructureChangedHandler.class.getName());

    /**
     * The agent whose tag tree changed. It parses paths into Sparkplug ids, owns the group map and
     * performs every populate, birth and death call made here.
     */
    private final Agent agent;
    /**
     * Picks the branch in handleTagAdded, and in handleTagRemoved decides whether removals with no
     * metric name go past the node and device death checks.
     */
    private final boolean autoDiscoverTags;
    /**
     * When set, added UDT definitions are ignored, some updates for members of UDT instances are
     * skipped, and removals may fan out to the converted members recorded for an instance.
     */
    private final boolean convertUdts;
    /**
     * Only read together with convertUdts, to decide whether a removed node-level metric whose
     * name matches a UDT-instance device should get a DDEATH.
     */
    private final boolean deviceLevelUdtsAsDevices;
    /**
     * Only passed on to pushNodeBirth when a node-level tag is added under an existing Edge Node.
     */
    private final Long pacingPeriod;

    /**
     * Non-null when the event reports an added node; run then calls handleTagAdded with it.
     */
    private final NodeBrowseInfo addedNodeBrowseInfo;
    /**
     * Non-null when the event reports a removed tag; run then calls handleTagRemoved for this
     * path.
     */
    private final TagPath removedTagPath;
    /**
     * The removed tag can no longer be read from the provider, so its folder flag, path, type,
     * data type and tracer are taken from this configuration.
     */
    private final TagConfiguration removedTagConfig;
    /**
     * Together with convertUdts and an added UDT instance, marks the removal as part of a move, so
     * the members recorded for a converted instance are pushed as removed too.
     */
    private final boolean isMoveEvent;

    /**
     * Only stores its arguments; nothing is read from the gateway or the agent until run is
     * called.
     */
    public TagStructureChangedHandler(GatewayContext gatewayContext, Agent agent, boolean autoDiscoverTags,
                                      boolean convertUdts, boolean deviceLevelUdtsAsDevices, Long pacingPeriod,
                                      NodeBrowseInfo addedNodeBrowseInfo,
                                      TagPath removedTagPath,
                                      TagConfiguration removedTagConfig,
                                      boolean isMoveEvent) {
        // The base class keeps the gateway context, which is later read back through
        // getGatewayContext for tag configuration lookups.
        super(gatewayContext);
        this.agent = agent;
        this.autoDiscoverTags = autoDiscoverTags;
        this.convertUdts = convertUdts;
        this.deviceLevelUdtsAsDevices = deviceLevelUdtsAsDevices;
        this.pacingPeriod = pacingPeriod;
        this.addedNodeBrowseInfo = addedNodeBrowseInfo;
        this.removedTagPath = removedTagPath;
        this.removedTagConfig = removedTagConfig;
        this.isMoveEvent = isMoveEvent;
    }

    @Override
    public void run() {
        if (addedNodeBrowseInfo != null) {
            logger.debug("Tag structure changed - Tag Added, path={}", addedNodeBrowseInfo.getFullPath());
            TagPathInfo tagPathInfo = this.agent.getTagPathInfo(addedNodeBrowseInfo.getFullPath());
            handleTagAdded(addedNodeBrowseInfo, tagPathInfo);
        }
        if (removedTagPath != null) {
            // Both branches resolve the removed path the same way. They differ only in the
            // isConvertedUdt flag, which makes handleTagRemoved look up and push the converted
            // members recorded for the instance.
            if (isMoveEvent && convertUdts &&
                    addedNodeBrowseInfo.getObjectType() == TagObjectType.UdtInstance) {
                logger.debug("Tag structure changed - UDT Tag Removed when converting tags, path={}", removedTagPath);
                TagPathInfo tagPathInfo = this.agent.getTagPathInfo(removedTagPath);
                handleTagRemoved(removedTagPath, tagPathInfo, true);
            } else {
                logger.debug("Tag structure changed - Tag Removed, path={}", removedTagPath);
                TagPathInfo tagPathInfo = this.agent.getTagPathInfo(removedTagPath);
                handleTagRemoved(removedTagPath, tagPathInfo, false);
            }
        }
    }

    @Override
    protected Map<String, AgentGroup> getGroupMap() {
        // Delegates to the agent on each call, so handlers act on the agent's own group registry.
        return this.agent.getGroupMap();
    }

    /**
     * With auto-discovery off, this only adds groups and devices directly and queues new Edge
     * Nodes for discovery; metric additions are ignored. With it on, UDT definition changes and
     * unknown groups or Edge Nodes trigger repopulation, while additions under a known Edge Node
     * trigger a node or device birth.
     */
    private void handleTagAdded(NodeBrowseInfo nodeBrowseInfo, TagPathInfo tagPathInfo) {
        // A null TagPathInfo means the agent could not resolve the added path, so the event is
        // dropped with only a debug log.
        if (tagPathInfo == null) {
            logger.debug("Incomplete 'Tag Added' event on path {}", nodeBrowseInfo.getFullPath());
            return;
        }
        logger.debug("Handling 'Tag Added' event.. tagPath={}", nodeBrowseInfo.getFullPath());
        EventTagPath eventTagPath = tagPathInfo.getEventTagPath();
        String providerName = TagUtils.getTagProviderName(eventTagPath.getTagPath());
        // The added tag still exists, so its configuration is read from its provider. Its type
        // decides the folder checks and UDT handling below.
        TagConfiguration tagConfig = TagUtils.getTagConfiguration(getGatewayContext(), providerName, eventTagPath.getTagPath());

        if (!autoDiscoverTags) {
            logger.trace("auto-discover is not set, not handling added tag right now unless it is a new Group or Edge Node");
            // UDT definitions are ignored when not auto-discovering tags
            if (eventTagPath.getTagPath().toStringPartial().startsWith(TagConstants.UDT_ROOT_PATH.toStringPartial())) {
                return;
            }

            String path = null;
            try {
                // The processed path is what agent.getInfo splits into group, node, device and
                // metric ids. If it cannot be built, nothing can be identified, so the event ends
                // here.
                path = TagUtils.getProcessedPath(eventTagPath);
            } catch (Exception e) {
                logger.debug("Failed to get the processed path on {}", eventTagPath, e);
                return;
            }

            // The folder flag lets the agent tell a folder, such as a group, node or device level,
            // from a metric at the same depth.
            SparkplugTagInfo info = agent.getInfo(path, TagUtils.isFolder(tagConfig));
            if (agent.ignoreTagChanged(info)) {
                logger.trace("Ignoring this new tag {}", nodeBrowseInfo.getFullPath());
                return;
            }

            AgentGroup group = getGroupMap().get(info.getGroupId());

            // Checking for a new group
            if (group == null && isValidFolder(nodeBrowseInfo.getName(), tagConfig.getType())) {
                String groupId = nodeBrowseInfo.getName();
                try {
                    logger.trace("Looking for {} in {}", tagConfig.getPath().getParentPath(), agent.getConfiguredRootPaths());
                    // Do this making sure the group path parent is covered by our rootPaths
                    if (agent.getConfiguredRootPaths().contains(tagConfig.getPath().getParentPath())) {
                        logger.debug("Adding new Group Folder: {} at path: {}", nodeBrowseInfo.getName(), tagConfig.getPath());
                        List<TagPath> configuredTagPaths = new ArrayList<>();
                        configuredTagPaths.add(tagConfig.getPath());
                        // The new group's only configured path and its group path are both the
                        // folder's own path; the group id is the folder's name.
                        group = new AgentGroup(groupId, configuredTagPaths, tagConfig.getPath());
                        // Written straight into the agent's map. Because group is now non-null,
                        // the checks below still run in this same call.
                        agent.getGroupMapTrusted().put(groupId, group);
                    }
                } catch (Exception e) {
                    logger.error("Error populating Edge Node for Group {}", groupId, e);
                }
            }

            // Checking for a new Edge Node
            if (group != null) {
                logger.trace("Got an existing group: {} when checking if new Edge Node was added", group.getGroupId());
                // A metric name means the added tag lies below node or device level, and metrics
                // are not tracked without auto-discovery.
                if (info.getMetricName() != null) {
                    logger.debug("This is not an Edge Node or Device being added - ignoring event. Device ID={} and metricName={}", info.getDeviceId(), info.getMetricName());
                    return;
                } else if (info.hasDeviceId()) {
                    AgentEdgeNode edgeNode = group.getNode(info.getNodeId());
                    if (edgeNode != null && !edgeNode.hasDevice(info.getDeviceId())) {
                        logger.debug("This is a device being added to an Edge Node");
                        List<TagPath> configuredPaths = new ArrayList<>();
                        TagPath deviceTagPath = tagPathInfo.getEventTagPath().getTagPath();
                        configuredPaths.add(deviceTagPath);
                        // The added tag's own path is both the device's single configured path and
                        // its device path. The device is registered under its id on the Edge Node.
                        AgentDevice agentDevice = new AgentDevice(edgeNode,
                                edgeNode.getEdgeNodeDescriptor(),
                                info.getDeviceId(),
                                configuredPaths,
                                deviceTagPath,
                                false);
                        edgeNode.addDiscoveredDevice(info.getDeviceId(), agentDevice);
                    } else {
                        logger.debug("The Edge Node for an added Device doesn't exist yet: {}", info.getDeviceId());
                    }
                    return;
                } else if (info.getNodeId() != null) {
                    AgentEdgeNode edgeNode = group.getNode(info.getNodeId());
                    if (edgeNode == null) {
                        EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(info.getGroupId(), info.getNodeId());

                        // Find the TagPath
                        TagPath configuredTagPath = null;
                        // Takes the first configured group path that is an ancestor of the added
                        // tag, so when several match, the order of getConfiguredPaths decides.
                        for (TagPath possibleTagPath : group.getConfiguredPaths()) {
                            if (possibleTagPath.isAncestorOf(eventTagPath.getTagPath())) {
                                logger.trace("Found configured tag path '{}' for new Edge Node: {}",
                                        possibleTagPath, edgeNodeDescriptor);
                                configuredTagPath = possibleTagPath;
                                break;
                            }
                        }
                        // The added Edge Node lies outside every configured path of the group, so
                        // it is not recorded.
                        if (configuredTagPath == null) {
                            logger.debug("Failed to find a configured tag path for '{}' when checking for a new Edge Node", eventTagPath.getTagPath());
                            return;
                        }
                        try {
                            logger.info("Adding a new Edge Node to the cache of discovered Edge Nodes '{}' on configuredTagPath={} and agentGroupId={}",
                                    new Object[]{edgeNodeDescriptor, configuredTagPath, agent.getGroupId()});
                            // The Edge Node is not built here. It is cached as discovered,
                            // together with its provider, configured path and group, and the agent
                            // is told that this configured path needs a refresh for the
                            // descriptor.
                            DiscoveredEdgeNodeCache.getInstance().
                                    addEdgeNode(edgeNodeDescriptor,
                                            new DiscoveredEdgeNodeContext(
                                                    edgeNodeDescriptor,
                                                    agent,
                                                    nodeBrowseInfo.getDescription(),
                                                    providerName,
                                                    configuredTagPath,
                                                    group));
                            logger.debug("About to set 'Discover Edge Node Required' to true because of added edgeNodeDescriptor={}", edgeNodeDescriptor);
                            agent.refreshRequired(configuredTagPath, edgeNodeDescriptor);
                        } catch (Exception e) {
                            // A failure is only logged; the method still returns, and the Edge
                            // Node stays unregistered.
                            logger.error("Failed to add Edge Node {}", edgeNodeDescriptor);
                        }
                        return;
                    }
                } else {
                    logger.debug("The node ID is null - this isn't a new Edge Node for {}", tagConfig.getPath());
                }
            } else {
                logger.trace("No group found with groupId={}", info.getGroupId());
            }

            // Every event handled without auto-discovery ends here, so the auto-discovery logic
            // below never runs for it.
            return;
        }

        // Handle changes to UDT definitions
        if (eventTagPath.getTagPath().toStringPartial().startsWith(TagConstants.UDT_ROOT_PATH.toStringPartial())) {
            try {
                // With UDT conversion on, definition changes are not turned into groups, so they
                // are ignored.
                if (convertUdts) {
                    return;
                }

                logger.trace("Handling added UDT definition for tag {} of type {}", tagConfig.getName(), tagConfig.getType());
                // Adding a UDT instance inside the definitions, or an atomic tag whose parent is
                // not a UDT instance, causes a full populateGroups. An atomic tag directly under
                // an instance does not. Any other type is only warned about.
                if (tagConfig.getType() == TagObjectType.UdtInstance) {
                    agent.populateGroups(getGatewayContext(), ActionTrigger.TAG_ADDED, null, HistoryFlushType.UNKNOWN);
                } else if (tagConfig.getType() == TagObjectType.AtomicTag) {
                    // The parent's configuration is read from the provider, so a parent path that
                    // cannot be resolved ends up in the catch below.
                    TagConfiguration parentTagConfig = TagUtils.getTagConfiguration(
                            getGatewayContext(), providerName, eventTagPath.getTagPath().getParentPath());

                    if (parentTagConfig.getType() != TagObjectType.UdtInstance) {
                        agent.populateGroups(getGatewayContext(), ActionTrigger.TAG_ADDED, null, HistoryFlushType.UNKNOWN);
                    }
                } else {
                    logger.warn("Unable to handle UDT definition for tag {} of type {}", tagConfig.getName(), tagConfig.getType());
                }
            } catch (Exception e) {
                // Any failure here, including in populateGroups, is logged, and the event is not
                // retried.
                logger.error("Failed to update UDT definitions", e);
            }

            return;
        }

        String path = null;
        try {
            // Same parsing as in the non-discovery branch: without a processed path the ids cannot
            // be derived.
            path = TagUtils.getProcessedPath(eventTagPath);
        } catch (Exception e) {
            logger.debug("Failed to get the processed path on {}", eventTagPath, e);
            return;
        }

        SparkplugTagInfo info = agent.getInfo(path, TagUtils.isFolder(tagConfig));
        if (agent.ignoreTagChanged(info)) {
            logger.trace("Ignoring this new tag {}", nodeBrowseInfo.getFullPath());
            return;
        }

        AgentGroup group = getGroupMap().get(info.getGroupId());
        // An unknown group id leads to rebuilding all groups rather than adding one group
        // directly. The event is done after that, whatever the outcome.
        if (group == null) {
            logger.trace("There is no AgentGroup for groupId={}, populating groups..", info.getGroupId());
            try {
                agent.populateGroups(getGatewayContext(), ActionTrigger.TAG_ADDED, null, HistoryFlushType.UNKNOWN);
            } catch (Exception e) {
                logger.warn("Failed to populate groups", e);
            }

            return;
        }

        logger.trace("Got existing group: {}", group.getGroupId());
        // A null node id simply finds no node, which leads to repopulating the Edge Nodes of the
        // group.
        AgentEdgeNode edgeNode = group.getNode(info.getNodeId());
        if (edgeNode != null) {
            // now, check for new Device or new Metric
            logger.trace("Got existing edge node: {}", edgeNode.getEdgeNodeDescriptor());
            // New Device or New Metric
            int tagFolderInd = -1;
            // tagFolderInd is the length of the first segment of the metric name, or of the device
            // id when there is no metric. For example, metric "Motor/Speed" gives 5 and metric
            // "Speed" gives 5. A leading '/' is not treated as a separator, so the whole length is
            // used. It stays -1 when both are null.
            if (info.getMetricName() != null) {
                tagFolderInd = info.getMetricName().indexOf('/') > 0 ? info.getMetricName().indexOf('/') : info.getMetricName().length();
            } else if (info.getDeviceId() != null) {
                tagFolderInd = info.getDeviceId().length();
            }


            // Prefers the Edge Node's path for this metric and falls back to the added tag's own
            // partial path.
            String tagFolderPath = edgeNode.getPath(info.getMetricName()) != null ? edgeNode.getPath(info.getMetricName()) : tagConfig.getPath().toStringPartial();

            // Check for a possible new device folder
            if (info.getDeviceId() != null && !edgeNode.hasDevice(info.getDeviceId()) && tagFolderInd > 0 && tagFolderPath != null) {
                String newTagPath = null;
                if (info.getMetricName() != null) {
                    // For example, a base path "X" and metric "Motor/Speed" give the candidate
                    // "X/Motor". With no metric, the base path itself is the candidate.
                    newTagPath = StringUtils.join(new String[]{tagFolderPath, "/", info.getMetricName().substring(0, tagFolderInd)});
                } else {
                    newTagPath = tagFolderPath;
                }

                logger.trace("New potential device tag path '{}'", newTagPath);
                // Devices are repopulated only when the candidate resolves to a folder in the
                // provider.
                if (TagUtils.isFolder(TagUtils.getTagConfiguration(getGatewayContext(), providerName, TagUtils.getTagPath(providerName, newTagPath)))) {
                    logger.debug("Found device folder: {}, repopulating devices", newTagPath);
                    try {
                        // After repopulating, the tag is parsed again from its remaining path, so
                        // the device id checks below see the devices just discovered.
                        agent.populateDevices(edgeNode);
                        // this makes sure we get updated deviceId
                        info = agent.getInfo(eventTagPath.getRemainingPath(), TagUtils.isFolder(tagConfig));
                    } catch (Exception e) {
                        logger.error("Failed to populate devices", e);
                    }
                }
            }

            // With no device id, the change is at node level and a full node birth is pushed. The
            // UDT-instance check only adds a log line; the birth is pushed either way.
            if (info.getDeviceId() == null) {
                if (convertUdts && tagConfig.getType() == TagObjectType.UdtInstance) {
                    logger.debug("Found new Edge Node UDT Instance {}", path);
                }

                edgeNode.pushNodeBirth(ActionTrigger.TAG_ADDED,
                        null,
                        HistoryFlushType.UNKNOWN,
                        true,
                        pacingPeriod,
                        EdgeNodeMetricMaps.getInstance(agent.getName()),
                        agent.isSendAllProps());
                return;
            } else if (edgeNode.hasDevice(info.getDeviceId())) {

                // If we are converting UDTs then we cancel updates for UDT members as the
                // UDT change event happens
                TagConfiguration parentTagConfig = TagUtils.getTagConfiguration(
                        getGatewayContext(), providerName, eventTagPath.getTagPath().getParentPath());
                // Members of a UDT instance are skipped while converting UDTs, since the
                // instance's own event covers them.
                if (convertUdts && parentTagConfig.getType() == TagObjectType.UdtInstance) {
                    return;
                }

                // update the device
                for (AgentDevice device : edgeNode.getDevices().values()) {
                    if (info.getDeviceId().equals(device.getDeviceId())) {
                        edgeNode.pushDeviceBirth(ActionTrigger.TAG_ADDED,
                                HistoryFlushType.UNKNOWN,
                                true,
                                device,
                                EdgeNodeMetricMaps.getInstance(agent.getName()),
                                agent.isSendAllProps());
                    }
                }
            }
        } else {
            try {
                logger.debug("Populating edge nodes for the {} group", info.getGroupId());
                // An unknown Edge Node in a known group is handled by repopulating that group's
                // Edge Nodes, not by adding just the one node.
                agent.populateEdgeNodes(getGatewayContext(), group, ActionTrigger.TAG_ADDED, null, HistoryFlushType.UNKNOWN);
            } catch (Exception e) {
                logger.error("Failed to populate edge nodes for the {} group", info.getGroupId());
            }
        }
    }

    private boolean isValidFolder(String tagName, TagObjectType tagObjectType) {
        // The names are compared with case-sensitive equals, and the node must have the Folder
        // type; any other object type is rejected.
        return !"_types_".equals(tagName)
                && !"_invalid_".equals(tagName)
                && !"_Diagnostics_".equals(tagName)
                && TagObjectType.Folder.equals(tagObjectType);
    }

    /**
     * Handles a tag that was removed from the tag tree.
     *
     * @param tagPath the path of the removed tag
     * @param tagPathInfo the path info for the removed tag
     * @param isConvertedUdt whether the removal is part of converting a UDT instance
     */
    private void handleTagRemoved(TagPath tagPath, TagPathInfo tagPathInfo, boolean isConvertedUdt) {
        if (tagPathInfo == null) {
            logger.debug("Incomplete 'Tag Removed' event on path {}", tagPath);
            return;
        }

        logger.debug("Handling 'Tag Removed' event.. tagPath={}", tagPath);

        EventTagPath eventTagPath = tagPathInfo.getEventTagPath();
        // We don't discover or publish changes to UDT Definition so ignore them
        if (eventTagPath.getTagPath().toStringPartial().startsWith(TagConstants.UDT_ROOT_PATH.toStringPartial())) {
            return;
        }

        String path = eventTagPath.getTagPath().toStringFull();
        String rootPath = eventTagPath.getRootPath();
        // If the root path is contained within the path it needs to be stripped
        if (eventTagPath.containsRootPath() && TagUtils.tagPathStartsWith(path, rootPath)) {
            boolean trimSlash = !rootPath.endsWith("]");
            path = path.equals(rootPath) ? "" : path.substring(rootPath.length() + (trimSlash ? 1 : 0));
        }

        // The folder flag comes from the removed configuration because the tag can no longer be
        // read from the provider.
        SparkplugTagInfo info = agent.getInfo(path, TagUtils.isFolder(removedTagConfig));

        // Add some of the properties from the original configuration before the tag was removed
        info.setTagPath(removedTagConfig.getPath());
        info.setTagObjectType(removedTagConfig.getType());
        info.setDataType(removedTagConfig.getOrDefault(WellKnownTagProps.DataType));
        info.setTagEventTracer(removedTagConfig.get(ValsaRiaTagProps.TagEventTracer));
        info.setTagConfiguration(removedTagConfig);

        logger.trace("Handling 'Tag Removed' event.. SparkplugTagInfo={}", info);

        // First check: a node-level path that names a node the group does not hold refers to an
        // Edge Node that was only discovered, so it is dropped from the discovered cache and its
        // refresh flag is cleared.
        if (info != null && info.getGroupId() != null && info.getNodeId() != null) {
            EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(info.getGroupId(), info.getNodeId());

            AgentGroup agentGroup = getGroupMap().get(info.getGroupId());
            if (agentGroup != null) {
                logger.trace("Got an existing group: {} when checking if new Edge Node was removed", agentGroup.getGroupId());
                if (info.hasDeviceId() || info.getMetricName() != null) {
                    logger.debug("This is not a 'Discovered Edge Node being removed' event. Not removing from the DiscoveredEdgeNodeCache - deviceId={} and metricName={}", info.getDeviceId(), info.getMetricName());
                } else {
                    AgentEdgeNode edgeNode = agentGroup.getNode(info.getNodeId());
                    if (edgeNode == null) {
                        logger.debug("Removing an Edge Node from the cache of discovered Edge Nodes: {}", edgeNodeDescriptor);
                        DiscoveredEdgeNodeCache.getInstance().removeDiscoveredEdgeNode(edgeNodeDescriptor);
                        agent.removeRefreshRequired(edgeNodeDescriptor);
                    }
                }
            } else {
                logger.warn("Failed to find groupId={} in the groupMap", info.getGroupId());
            }
        }

        // Second check: a removal at node or device level of a live node. A node gets stopped,
        // sent NDEATH and removed from the group; a known device is removed and sent DDEATH. Both
        // cases return at once.
        if (info.getMetricName() == null && info.getGroupId() != null && info.getNodeId() != null) {
            // check if this is a node or device death
            AgentGroup agentGroup = getGroupMap().get(info.getGroupId());
            if (agentGroup != null && agentGroup.hasNode(info.getNodeId())) {
                AgentEdgeNode agentEdgeNode = agentGroup.getNode(info.getNodeId());

                if (info.getDeviceId() == null) {
                    logger.debug("Pushing NDEATH for {}/{} based on removal", info.getGroupId(), info.getNodeId());
                    agentEdgeNode.stop();
                    agentEdgeNode.pushNodeDeath(true);
                    agentGroup.removeNode(info.getNodeId());
                    return;
                } else {
                    // If the device id is not registered on the node, this does not return, and
                    // the event continues to the metric handling below.
                    if (agentEdgeNode.getDevices().get(info.getDeviceId()) != null) {
                        logger.debug("Pushing DDEATH for {}/{}/{} based on removal", new Object[]{info.getGroupId(), info.getNodeId(), info.getDeviceId()});
                        agentEdgeNode.removeDevice(info.getDeviceId());
                        agentEdgeNode.pushDeviceDeath(info.getDeviceId(), true);
                        return;
                    }
                }
            }
        }
        // Without auto-discovery, only metric removals go further; a node or device path that
        // reaches here is ignored.
        if (info.getMetricName() == null && !autoDiscoverTags) {
            logger.debug("Metric name is null in event when not auto-discovering tags: {} - not handling", info);
            return;
        }
        AgentGroup agentGroup = getGroupMap().get(info.getGroupId());
        if (agentGroup != null) {
            if (agentGroup.hasNode(info.getNodeId())) {
                AgentEdgeNode agentEdgeNode = agentGroup.getNode(info.getNodeId());
                logger.debug("Got structure event for {}/{}", info.getGroupId(), info.getNodeId());
                if (info.getDeviceId() == null) {
                    // A node-level metric that is a UDT instance, while not converting, is pushed
                    // through the UDT removal path with the metric name given twice and no extra
                    // value.
                    if (agentEdgeNode.isUdtInstance(info.getMetricName()) && !convertUdts) {
                        // process this change as a possible UDT instance change
                        try {
                            logger.debug("Attempting to push removed node UDT instance Tag: {}", info.getMetricName());
                            agentEdgeNode.pushRemovedNodeUdtTag(info.getMetricName(), info.getMetricName(), null);
                        } catch (Exception e) {
                            logger.error("Failed to push removed node UDT instance Tag: {}", info.getMetricName(), e);
                        }
                    } else if (agentEdgeNode.hasMetric(info.getMetricName()) ||
                            (info.getMetricName() != null) && (info.getTagObjectType() != null && !TagUtils.isFolder(info.getTagObjectType())) && !agentEdgeNode.isUdtInstanceMember(info.getMetricName())) {
                        try {
                            Set<String> members = null;
                            logger.trace("Checking to see if {} is a UDT and isConvertedUdt={}", info.getMetricName(), isConvertedUdt);
                            // For a converted UDT, the recorded members are removed from the node
                            // and each is pushed as a removed node tag. Its path is the removed
                            // tag's full path with the metric name cut out and the member
                            // appended; for example, ".../E1/Pump" with metric "Pump" gives
                            // ".../E1/" followed by the member.
                            if (isConvertedUdt && (members = agentEdgeNode.removeConvertedUdtInstanceMembers(info.getMetricName())) != null) {
                                logger.debug("Attempting to push removed node UDT instance Tag while converting UDTs: {}", info.getMetricName());
                                for (String member : members) {
                                    TagPath fullMemberTagPath = TagPathParser.parseSafe(
                                            StringUtils.join(new String[]{info.getTagPath().toStringFull().replace(info.getMetricName(), ""), member}
                                            ));
                                    // Each member gets a fresh configuration for its path, so its
                                    // type, type id, data type and tracer come from that new
                                    // configuration rather than from the provider.
                                    TagConfiguration basicTagConfig = BasicTagConfiguration.createNew(fullMemberTagPath);
                                    logger.debug("\tPushing removed member: '{}' with full path: {}", member, fullMemberTagPath.toStringFull());
                                    agentEdgeNode.pushRemovedNodeTag(new SparkplugTagInfo(info.getGroupId(),
                                            info.getNodeId(),
                                            null,
                                            member,
                                            basicTagConfig.getPath(),
                                            basicTagConfig.getType(),
                                            basicTagConfig.get(WellKnownTagProps.TypeId),
                                            (DataType) basicTagConfig.getOrDefault(WellKnownTagProps.DataType),
                                            basicTagConfig.get(ValsaRiaTagProps.TagEventTracer),
                                            basicTagConfig));
                                }
                            }
                            // Runs after the member loop in every case, so the instance tag itself
                            // is also handled. When converted UDTs are kept as devices and the
                            // metric names a UDT-instance device, that device gets DDEATH and is
                            // removed; otherwise the tag is pushed as removed.
                            if (convertUdts && deviceLevelUdtsAsDevices &&
                                    agentEdgeNode.hasDevice(info.getMetricName())) {
                                AgentDevice device = agentEdgeNode.getDevices().get(info.getMetricName());
                                if (device.isUdtInstance()) {
                                    logger.debug("A UDT instance {} treated as device has been removed from the Tag tree. Pushing DDEATH.", device.getDeviceId());
                                    agentEdgeNode.pushDeviceDeath(device.getDeviceId(), true);
                                    agentEdgeNode.removeDevice(device.getDeviceId());
                                } else {
                                    logger.debug("Attempting to push removed node Tag: {}", info.getMetricName());
                                    agentEdgeNode.pushRemovedNodeTag(info);
                                }
                            } else {
                                logger.debug("Attempting to push removed node Tag: {}", info.getMetricName());
                                agentEdgeNode.pushRemovedNodeTag(info);
                            }
                        } catch (Exception e) {
                            logger.error("Failed to push removed node Tag: {}", info.getMetricName(), e);
                        }
                    } else if (info.getMetricName() == null ||
                            info.getTagObjectType() == null ||
                            TagUtils.isFolder(info.getTagObjectType()) ||
                            agentEdgeNode.isUdtInstanceMember(info.getMetricName())) {
                        logger.debug("Ignoring null Device ID no-op event on {}", info);
                    }
                } else if (agentEdgeNode.hasDevice(info.getDeviceId())) {
                    AgentDevice device = agentEdgeNode.getDevices().get(info.getDeviceId());
                    // Same logic as the node-level case, applied to the device: a UDT instance
                    // that is not converted goes through the UDT removal path.
                    if (device.isUdtInstance(info.getMetricName()) && !convertUdts) {
                        try {
                            logger.debug("Attempting to push removed device UDT instance Tag: {}", info.getMetricName());
                            agentEdgeNode.pushRemovedDeviceUdtTag(info.getDeviceId(), info.getMetricName(), info.getMetricName(), null);
                        } catch (Exception e) {
                            logger.error("Failed to push removed device UDT instance Tag: {}", info.getMetricName(), e);
                        }
                    } else if (info.getMetricName() != null &&
                            info.getTagObjectType() != null &&
                            !TagUtils.isFolder(info.getTagObjectType()) &&
                            !device.isUdtInstanceMember(info.getMetricName())) {
                        try {
                            Set<String> members = null;
                            logger.trace("Checking to see if {} is a UDT and isConvertedUdt={}", info.getMetricName(), isConvertedUdt);
                            // Converted members are pushed as removed device tags. Unlike the
                            // node-level case, the instance tag itself is pushed only when no
                            // member set is returned.
                            if (isConvertedUdt && (members = device.removeConvertedUdtInstanceMembers(info.getMetricName())) != null) {
                                logger.debug("Attempting to push removed device UDT instance Tag while converting UDTs: {}", info.getMetricName());
                                for (String member : members) {
                                    TagPath fullMemberTagPath = TagPathParser.parseSafe(
                                            StringUtils.join(new String[]{info.getTagPath().toStringFull().replace(info.getMetricName(), ""), member}
                                            ));
                                    TagConfiguration basicTagConfig = BasicTagConfiguration.createNew(fullMemberTagPath);
                                    logger.debug("\tPushing removed member: '{}' with full path: {}", member, fullMemberTagPath.toStringFull());
                                    agentEdgeNode.pushRemovedDeviceTag(new SparkplugTagInfo(info.getGroupId(),
                                            info.getNodeId(),
                                            info.getDeviceId(),
                                            member,
                                            basicTagConfig.getPath(),
                                            basicTagConfig.getType(),
                                            basicTagConfig.get(WellKnownTagProps.TypeId),
                                            (DataType) basicTagConfig.getOrDefault(WellKnownTagProps.DataType),
                                            basicTagConfig.get(ValsaRiaTagProps.TagEventTracer),
                                            basicTagConfig),
                                            device);
                                }
                            } else {
                                logger.debug("Attempting to push removed device Tag: {}", info.getMetricName());
                                agentEdgeNode.pushRemovedDeviceTag(info, device);
                            }
                        } catch (Exception e) {
                            logger.error("Failed to push removed device Tag: {}", info.getMetricName(), e);
                        }
                    } else if (tagPath.getLastPathComponent().equals(info.getDeviceId())) {
                        agentEdgeNode.pushDeviceDeath(info.getDeviceId(), true);
                        agentEdgeNode.removeDevice(info.getDeviceId());
                    } else {
                        logger.debug("Ignoring non-null Device ID no-op event on {}", info);
                    }
                }

                // After the metric handling, a removed path equal to the Edge Node's own path
                // means the whole node is gone: NDEATH, stop, then removal from the group. The
                // else branch only logs each part of this check.
                if (getGroupMap().containsKey(info.getGroupId()) &&
                        getGroupMap().get(info.getGroupId()).getNodeMap().containsKey(info.getNodeId()) &&
                        tagPath.equals(getGroupMap().get(info.getGroupId()).getNodeMap().get(info.getNodeId())
                                .getPathToEdgeNode())) {
                    logger.debug("Pushing NDEATH for {}/{} based on removal", info.getGroupId(), info.getNodeId());
                    agentEdgeNode.pushNodeDeath(true);
                    agentEdgeNode.stop();
                    agentGroup.removeNode(info.getNodeId());
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("getGroupMap().containsKey(info.getGroupId()): {}", getGroupMap().containsKey(info.getGroupId()));
                        if (getGroupMap().containsKey(info.getGroupId())) {
                            logger.debug("getGroupMap().get(info.getGroupId()).getNodeMap().containsKey(info.getNodeId()): {}", getGroupMap().get(info.getGroupId()).getNodeMap().containsKey(info.getNodeId()));
                            if (getGroupMap().get(info.getGroupId()).getNodeMap().containsKey(info.getNodeId())) {
                                logger.debug("tagPath.equals(getGroupMap().get(info.getGroupId()).getNodeMap().get(info.getNodeId())\n" +
                                                "\t\t\t\t\t\t\t\t.getPathToEdgeNode()): {}",
                                        tagPath.equals(getGroupMap().get(info.getGroupId()).getNodeMap().get(info.getNodeId())
                                                .getPathToEdgeNode()));
                            }
                        }
                    }
                }
            }

            // A removed path equal to the group's path stops the group fetched above and removes
            // it from the agent. The else branch only logs why the check failed.
            if (getGroupMap().containsKey(info.getGroupId()) &&
                    tagPath.equals(getGroupMap().get(info.getGroupId()).getPathToGroup())) {
                agentGroup.stop();
                logger.trace("{}: Removing group: {}", agent.getName(), info.getGroupId());
                agent.removeGroup(info.getGroupId());
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("getGroupMap().containsKey(info.getGroupId()): {}", getGroupMap().containsKey(info.getGroupId()));
                    if (getGroupMap().containsKey(info.getGroupId())) {
                        logger.debug("tagPath.equals(getGroupMap().get(info.getGroupId()).getPathToGroup()): {}",
                                tagPath.equals(getGroupMap().get(info.getGroupId()).getPathToGroup()));
                    }
                }
            }
        }
    }

}

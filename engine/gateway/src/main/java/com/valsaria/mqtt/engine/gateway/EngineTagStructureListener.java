/*
 * Keeps the engine's in-memory edge node caches in step with the tag tree by reacting only to tag
 * removals, since additions and moves are ignored. A removed path is split on slashes and read as
 * top folder, group, edge node, device and metric name. The path depth decides whether a whole
 * cache, a group, an edge node, a device or one metric is dropped. At each level the Sparkplug
 * accessor is tried first, then the BED accessor when no Sparkplug node matches, and groupMap
 * (filled by callers through addEdgeNodeMap) is pruned as well. Paths under other top folders are
 * treated as custom namespace tags and dropped from the tag configuration and string caches.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.gateway.CommonTagStructureListener;
import com.valsaria.mqtt.common.model.AbstractEdgeNodeContainer;
import com.valsaria.mqtt.common.model.Device;
import com.valsaria.mqtt.common.util.SimpleTagConfigCache;
import com.valsaria.mqtt.engine.gateway.bed.BedEdgeNode;
import com.valsaria.mqtt.engine.gateway.bed.FieldUnitDevice;
import com.valsaria.mqtt.engine.gateway.model.StringTagCache;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugDevice;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;
import com.inductiveautomation.ignition.common.tags.browsing.NodeBrowseInfo;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineTagStructureListener extends CommonTagStructureListener {

	private static Logger logger = LoggerFactory.getLogger(EngineTagStructureListener.class.getName());
	
	/**
	 * Sparkplug nodes are looked up by their EdgeNodeDescriptor descriptor string, while BED nodes
	 * are looked up by the group and edge node ids joined with an underscore.
	 */
	private final EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> sparkplugEdgeNodesAccessor;
	private final EdgeNodeAccessor<BedEdgeNode, FieldUnitDevice, Object> bedEdgeNodesAccessor;
	/**
	 * Nested lookup from group id to class to edge node id to its container. onRemovedTag deletes
	 * entries from the inner maps at the matching depth, and getClassMap throws when a group has
	 * no entry.
	 */
	private final Map<String, Map<Class<?>, Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>>>> groupMap;
	
	public EngineTagStructureListener(GatewayContext gatewayContext,
			EdgeNodeAccessor<SparkplugEdgeNode, SparkplugDevice, Long> sparkplugEdgeNodesAccessor, 
			EdgeNodeAccessor<BedEdgeNode, FieldUnitDevice, Object> bedEdgeNodesAccessor) {
		
		super(gatewayContext);
		this.sparkplugEdgeNodesAccessor = sparkplugEdgeNodesAccessor;
		this.bedEdgeNodesAccessor = bedEdgeNodesAccessor;
		this.groupMap = new HashMap<>();
	}

	/**
	 * Registers map under groupId and clazz, creating the group's class map on first use. If a map
	 * is already registered for that group and class, the existing one is kept and the given map
	 * is not stored, so a later call cannot replace it.
	 */
	public void addEdgeNodeMap(String groupId, Class<?> clazz, Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>> map) {
		logger.debug("Adding Edge Node Map - Group ID: {}, Class: {}", groupId, clazz);
		Map<Class<?>, Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>>> classMap = groupMap.get(groupId);
		if (classMap != null) {
			Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>> edgeNodeMap = classMap.get(clazz);
			if (edgeNodeMap == null) {
				logger.trace("Creating new Class Map Entry for Class: {}", clazz);
				classMap.put(clazz, map);
			}
		} else {
			logger.trace("Creating new Group Map Entry for Group ID: {}", groupId);
			classMap = new HashMap<>();
			groupMap.put(groupId, classMap);

			logger.trace("Creating new Class Map Entry for Class: {}", clazz);
			classMap.put(clazz, map);
		}
	}
	
	@Override
	protected void onAddedTag(NodeBrowseInfo nodeBrowseInfo) {
	    // Nothing to do when a tag is added
	}

	@Override
	protected void onMovedTag(TagPath removedTagPath, TagConfiguration removedTagConfig,
			NodeBrowseInfo addedNodeBrowseInfo) {

	    // Nothing to do when a tag is moved
	}

	/**
	 * Checked throwable used only by getClassMap to report that groupMap has no entry for a group,
	 * so callers can log it and skip the groupMap cleanup.
	 */
	private class GroupDoesNotExistException extends Throwable {

		private static final long serialVersionUID = 1L;

		private String groupId;

		public GroupDoesNotExistException(String groupId) {
			this.groupId = groupId;
		}

		public String getGroupId() {
			return this.groupId;
		}
	}
	
	/**
	 * Every exception raised while handling the event is caught and logged at the end, so no
	 * failure reaches the caller.
	 */
	@Override
	protected void onRemovedTag(TagPath removedTagPath, TagConfiguration removedTagConfig) {
		try {
	
			// Example: 'Edge Nodes/G1/E1/D1/Folder/M' splits into six elements, where index 1 is
			// the group, 2 the edge node and 3 the device. deviceElement and metricNameElements
			// hold those positions.
			String[] splitPath = removedTagPath.toStringPartial().split("/");
			int deviceElement = 3;
			int metricNameElements = 4;
			
			// Removals under the _types_ and _invalid_ folders are ignored before any other test
			// and touch no cache.
			if (removedTagPath.toStringPartial().startsWith("_types_")) {
				logger.debug("Ignoring Tag Removed Event on {}", removedTagPath);
			} else if (removedTagPath.toStringPartial().startsWith("_invalid_")) {
				logger.debug("Ignoring Tag Removed Event on {}", removedTagPath);
			} else if (removedTagPath.toStringPartial().startsWith("_types_") || removedTagPath.toStringPartial().startsWith("_invalid_")
					|| removedTagPath.toStringPartial().startsWith("Edge Nodes") || removedTagPath.toStringPartial().startsWith("Engine Info")
					|| removedTagPath.toStringPartial().startsWith("Message Diagnostics")) {
			    
			    // A single element means the top folder itself went away, so every group is
			    // cleared from both accessors and from groupMap because nothing below it survives.
			    if (splitPath.length == 1) {
	                // The Edge Nodes folder has been removed so clear the Edge Nodes caches
	                logger.trace("The Edge Nodes folder has been removed");
	                sparkplugEdgeNodesAccessor.removeAllEdgeNodes();
	                bedEdgeNodesAccessor.removeAllEdgeNodes();
	                groupMap.clear();
	            }  else if (splitPath.length == 2) {
	                // A group folder has been removed so clear the Edge Nodes cache for the removed group
    				logger.trace("Group folder {} has been removed", splitPath[1]);
    				// Removing a group drops it from both accessors by id and discards its whole
    				// class map in one step.
    				String groupId = splitPath[1];
    				sparkplugEdgeNodesAccessor.removeEdgeNodesByGroup(groupId);
    				bedEdgeNodesAccessor.removeEdgeNodesByGroup(groupId);
    				groupMap.remove(splitPath[1]);
			    } else if (splitPath.length == 3) {
            		// An Edge Node has been removed
					logger.trace("Edge Node folder {} has been removed", splitPath[2]);
					// Depth 3 names an edge node. The Sparkplug accessor is checked first and the
					// BED accessor only when no Sparkplug node has that descriptor, so an id
					// present in both is removed only on the Sparkplug side.
					EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(splitPath[1], splitPath[2]);
					SparkplugEdgeNode sparkplugEdgeNode = sparkplugEdgeNodesAccessor.getEdgeNode(edgeNodeDescriptor.getDescriptorString());
					if (sparkplugEdgeNode != null) {
						logger.trace("Removing Sparkplug Edge Node from cache for group: {}/{}", sparkplugEdgeNode.getGroupId(), sparkplugEdgeNode.getEdgeNodeDescriptor().getEdgeNodeId());
						// Remove it from all of the tag maps
						sparkplugEdgeNode.clearAllTags();
						sparkplugEdgeNodesAccessor.removeEdgeNode(sparkplugEdgeNode.getEdgeNodeDescriptor().getDescriptorString());
					} else {
						logger.debug("No Sparkplug Edge Node with ID: {} - not removing tag from cache: {}", edgeNodeDescriptor.getDescriptorString(), removedTagPath.toStringFull());
						// BED ids join group and edge node with an underscore, e.g. group G1 and
						// node E1 give G1_E1.
						String bedIdString = splitPath[1] + "_" + splitPath[2];
						BedEdgeNode bedEdgeNode = bedEdgeNodesAccessor.getEdgeNode(bedIdString);
						if (bedEdgeNode != null) {
							logger.trace("Removing BED Edge Node from cache for group={} id={} and idString={}", bedEdgeNode.getGroupId(), bedEdgeNode.getId(), bedIdString);
							bedEdgeNode.clearAllTags();
							bedEdgeNodesAccessor.removeEdgeNode(bedIdString);
						}
					}
					try {
						// The edge node id is removed from every class's map in the group,
						// whichever accessor held it.
						getClassMap(splitPath[1]).values().forEach(edgeNodeMap -> {
							edgeNodeMap.remove(splitPath[2]);
						});
					} catch (GroupDoesNotExistException e) {
						logger.debug("Group {} does not exist in group map", e.getGroupId());
					}
            	} else if (splitPath.length >= 4 && ("Node Control".equals(splitPath[deviceElement]) || "Node Info".equals(splitPath[deviceElement]))) {
            		// Node Control and Node Info sit at the device position but are edge node
            		// folders, so removing them or anything under them changes no cache. This test
            		// comes before the depth-4 and deeper branches so these names are never
            		// treated as devices.
            		logger.debug("Ignoring '{}' Edge Node Folder}", splitPath[deviceElement]);
            	} else if (splitPath.length == 4) {
					// A device has been removed
					logger.trace("Device folder {} has been removed", splitPath[3]);
					// Depth 4 names a device under the edge node, and on a Sparkplug node the
					// device is looked up by its raw folder name.
					EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(splitPath[1], splitPath[2]);
					SparkplugEdgeNode sparkplugEdgeNode = sparkplugEdgeNodesAccessor.getEdgeNode(edgeNodeDescriptor.getDescriptorString());
					if (sparkplugEdgeNode != null) {
						SparkplugDevice device = sparkplugEdgeNode.getDevice(splitPath[deviceElement]);
						if (device != null) {
							logger.trace("Removing device '{}' from Sparkplug Edge Node '{}", device.getId(), edgeNodeDescriptor);
							device.clearAllTags();
							sparkplugEdgeNode.removeDevice(device.getId());
						} else {
							logger.debug("Unable to find Sparkplug device associated with tag {}", removedTagPath.toStringFull());
						}
					} else {
						logger.debug("No Sparkplug Edge Node with ID: {} - not removing tag from cache: {}", edgeNodeDescriptor.getDescriptorString(), removedTagPath.toStringFull());
						String bedIdString = splitPath[1] + "_" + splitPath[2];
						BedEdgeNode bedEdgeNode = bedEdgeNodesAccessor.getEdgeNode(bedIdString);
						if (bedEdgeNode != null) {
							// BED device keys use slashes where the folder name has underscores,
							// e.g. folder A_B maps to key A/B.
							String deviceKey = StringUtils.replaceChars(splitPath[deviceElement], '_', '/');
							FieldUnitDevice device = bedEdgeNode.getDevice(deviceKey);
							if (device != null) {
								logger.trace("Removing device '{}' from BED Edge Node '{}", device.getId(), edgeNodeDescriptor);
								device.clearAllTags();
								bedEdgeNode.removeDevice(deviceKey);
							} else {
								logger.debug("Unable to find BED device associated with tag {}", removedTagPath.toStringFull());
							}
						}
					}
					try {
						getClassMap(splitPath[1]).values().forEach(edgeNodeMap -> {
							final AbstractEdgeNodeContainer<? extends Device<?>, ?> edgeNode = edgeNodeMap.get(splitPath[2]);
							if (edgeNode != null) {
								// groupMap containers are checked with the raw folder name,
								// without the underscore to slash change used for BED. The id is
								// removed from the map returned by getAllDevices only when
								// getDevice finds it.
								if (edgeNode.getDevice(splitPath[deviceElement]) != null) {
									edgeNode.getAllDevices().remove(splitPath[deviceElement]);
								}
							}
						});
					} catch (GroupDoesNotExistException e) {
						logger.debug("Group {} does not exist in group map", e.getGroupId());
					}
				} else if (splitPath.length > metricNameElements) {
					// More than four elements means a single metric tag below a device was
					// removed, and groupMap is left unchanged at this depth.
					logger.trace("Tag has been removed at path {}", removedTagPath.toStringFull());
					EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(splitPath[1], splitPath[2]);
					SparkplugEdgeNode edgeNode = sparkplugEdgeNodesAccessor.getEdgeNode(edgeNodeDescriptor.getDescriptorString());
					if (edgeNode != null) {
						SparkplugDevice device = edgeNode.getDevice(splitPath[deviceElement]);
						if (device != null) {
							// The metric name is everything after the fourth slash, so nested
							// folders stay in it: 'Edge Nodes/G1/E1/D1/Folder/M' gives 'Folder/M'.
							int slashIndex = StringUtils.ordinalIndexOf(removedTagPath.toStringPartial(), "/", metricNameElements);
							String metricName = removedTagPath.toStringPartial().substring(slashIndex + 1);
							logger.trace("Removing device tag {} with metricName {}", removedTagPath.toStringFull(), metricName);
							device.removeFromCache(metricName);
						} else {
							logger.debug("Unable to find device associated with tag {}", removedTagPath.toStringFull());
						}
					} else {
						logger.debug("No Sparkplug Edge Node with ID: {} - not removing tag from cache: {}", edgeNodeDescriptor.getDescriptorString(), removedTagPath.toStringFull());
						String bedIdString = splitPath[1] + "_" + splitPath[2];
						BedEdgeNode bedEdgeNode = bedEdgeNodesAccessor.getEdgeNode(bedIdString);
						if (bedEdgeNode != null) {
							FieldUnitDevice device = bedEdgeNode.getDevice(StringUtils.replaceChars(splitPath[deviceElement], '_', '/'));
							if (device != null) {
								int slashIndex = StringUtils.ordinalIndexOf(removedTagPath.toStringPartial(), "/", metricNameElements);
								String metricName = removedTagPath.toStringPartial().substring(slashIndex + 1);
								logger.trace("Removing BED device tag {} with metricName {}", removedTagPath.toStringFull(), metricName);
								device.removeFromCache(metricName);
							}
						}
					}
				} else {
					// Reached only when no depth branch matched; the event is logged as an error
					// and no cache changes.
					logger.error("Error processing structure change event on path {}", removedTagPath.toStringFull());
				}
				
			} else {
				// Any other top folder counts as a custom namespace tag and is removed by its path
				// from both singleton caches.
				logger.debug("Custom Namespace Tag '{}' found... removing from the TagConfigCache and StringTagCache", removedTagPath);
				SimpleTagConfigCache.getInstance().removeTagConfiguration(removedTagPath);
				StringTagCache.getInstance().removeTag(removedTagPath.toStringPartial());
			}
		} catch (Exception e) {
			logger.error("Failed to handle event", e);
		}
	}
	
	
	/**
	 * Returns the group's class map, throwing GroupDoesNotExistException instead of returning null
	 * so each caller must handle a missing group explicitly.
	 */
	private Map<Class<?>, Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>>> getClassMap(String groupId) throws GroupDoesNotExistException {
		final Map<Class<?>, Map<String, AbstractEdgeNodeContainer<? extends Device<?>, ?>>> classMap = groupMap.get(groupId);
		if (classMap == null) {
			throw new GroupDoesNotExistException(groupId);
		}
		return classMap;
	}
}

package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks Edge Nodes awaiting refresh, each mapped to whether it is new. It keeps the 'Refresh
 * Required' and 'Discover Edge Nodes Required' tags in step with those entries.
 */
public class RefreshManager {
	
	private static Logger logger = LoggerFactory.getLogger(RefreshManager.class.getName());
	
	private static RefreshManager instance = null;
		
	private final Map<EdgeNodeDescriptor, Boolean> edgeNodes;
	
	private final Object lock;
	
	private RefreshManager() {
		// Entries are read and changed under lock together with the tag writes, so the tags match
		// the map contents.
		this.edgeNodes = new ConcurrentHashMap<EdgeNodeDescriptor, Boolean>();
		this.lock = new Object();
	}
	
	public static RefreshManager getInstance() {
		if(instance == null) {
			instance = new RefreshManager();
		}
		return instance;
	}

	/**
	 * Adds a refresh entry for the given Edge Node. If it is a new Edge Node, the
	 * 'Discover Edge Nodes Required' tag is set to true.
	 * @param edgeNodeDescriptor the Edge Node
	 * @param isNewEdgeNode whether the Edge Node is new
	 */
	public void addRefresh(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String tagProviderName,
			String discoverEdgeNodesRequiredTagPath, EdgeNodeDescriptor edgeNodeDescriptor, Boolean isNewEdgeNode, TagPath addedTagPath) {
		synchronized(this.lock) {
			logger.debug("Adding refresh for {} with isNewEdgeNode={} and addedTagPath={}", edgeNodeDescriptor, isNewEdgeNode, addedTagPath);
			// A later call for the same Edge Node replaces its flag. isNewEdgeNode must not be
			// null, because it is unboxed on the next line after the entry is stored.
			this.edgeNodes.put(edgeNodeDescriptor, isNewEdgeNode);
			if(isNewEdgeNode) {
				// Set Discover Edge Nodes Required to true.
				logger.debug("Setting 'Discover Edge Nodes Required' to true");
				// Only the discover tag is set here. This class never sets 'Refresh Required' to
				// true; it only clears it.
				ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, tagProviderName, discoverEdgeNodesRequiredTagPath, DataType.Boolean, true);
			} else {
				logger.debug("Not setting 'Discover Edge Nodes Required' to true - this isn't a new Edge Node");
			}
		}
	}
	
	/**
	 * Removes the refresh entries for the given Edge Nodes.
	 * @param edgeNodeDescriptors the Edge Nodes
	 */
	public void removeRefresh(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String tagProviderName,
			String refreshRequiredTagPath, String discoverEdgeNodesRequiredTagPath, Collection<EdgeNodeDescriptor> edgeNodeDescriptors) {
		// Any exception ends the loop. Edge Nodes after the failing one keep their entries, and
		// the exception itself is not logged.
		try {
			if(edgeNodeDescriptors != null && !edgeNodeDescriptors.isEmpty()) {
				for(EdgeNodeDescriptor edgeNodeDescriptor : edgeNodeDescriptors) {
					removeRefresh(gatewayContext, managedTagProvider, tagProviderName, refreshRequiredTagPath, discoverEdgeNodesRequiredTagPath, edgeNodeDescriptor);
				}
			}
			else {
				logger.debug("Not removing refresh flags for null/empty Edge Nodes Collection");
			}
		} catch(Exception e) {
			logger.error("Failed to remove refresh for Edge Nodes: {}", edgeNodeDescriptors);
		}
	}
	
	/**
	 * Removes the refresh entry for the given Edge Node and updates the 'Refresh Required'
	 * and 'Discover Edge Nodes Required' tags based on the remaining entries.
	 * @param edgeNodeDescriptor the Edge Node
	 */
	public void removeRefresh(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String tagProviderName,
			String refreshRequiredTagPath, String discoverEdgeNodesRequiredTagPath, EdgeNodeDescriptor edgeNodeDescriptor) {
		synchronized(this.lock) {
			logger.debug("Removing refresh for {}", edgeNodeDescriptor);
			// The tags are recomputed even if the Edge Node had no entry.
			this.edgeNodes.remove(edgeNodeDescriptor);
			// While entries remain, 'Refresh Required' is left as is, and the discover tag becomes
			// true only if a remaining node is new. Example: with {A=false, B=true}, removing B
			// sets it to false.
			if(!edgeNodes.isEmpty()) {
				boolean discoverRequired = false;
				for(Map.Entry<EdgeNodeDescriptor, Boolean> entry : this.edgeNodes.entrySet()) {
					logger.trace("Refresh required for {} and isNewEdgeNode={}", entry.getKey(), entry.getValue());
					if(entry.getValue()) {
						discoverRequired = true;
						break;
					}
				}
				if(discoverRequired) {
					logger.debug("Setting 'Discover Edge Nodes Required' to true");
					ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, tagProviderName, discoverEdgeNodesRequiredTagPath, DataType.Boolean, true);	
				}
				else {
					logger.debug("Setting 'Discover Edge Nodes Required' to false");
					ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, tagProviderName, discoverEdgeNodesRequiredTagPath, DataType.Boolean, false);	
				}
			}
			else {
				// The last entry is gone, so both tags are cleared.
				logger.debug("Setting 'Refresh Required' and 'Discover Edge Nodes Required' to false");
				// Update refresh server set flag on tag.
				ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, tagProviderName, refreshRequiredTagPath, DataType.Boolean, false);
				ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, tagProviderName, discoverEdgeNodesRequiredTagPath, DataType.Boolean, false);
			}
		}
	}
	
	/**
	 * Drops every entry whatever its flag and clears both tags.
	 */
	public void clear(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String tagProviderName,
			String refreshRequiredTagPath, String discoverEdgeNodesRequiredTagPath) {
		synchronized(this.lock) {
			logger.debug("Clearing the refresh manager");
			this.edgeNodes.clear();
			// Update refresh server set flag on tag.
			ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, tagProviderName, refreshRequiredTagPath, DataType.Boolean, false);
	
			// Set discover edge nodes required flag to false.
			ModuleTagUtils.updateModuleTagValue(gatewayContext, managedTagProvider, tagProviderName, discoverEdgeNodesRequiredTagPath, DataType.Boolean, false);
		}
	}
}

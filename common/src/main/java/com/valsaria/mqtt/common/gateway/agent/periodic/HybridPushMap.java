/*
 * Keeps, for each Sparkplug edge node or device descriptor, a pending snapshot of its tag values,
 * and hands back the previous snapshot each time a new one is taken. addAgentGroupMap records an
 * agent's group → edge node → device tree and takes a first snapshot for every node and device.
 * getAndResetPendingHybridPushContext then walks that tree to find the descriptor's tag paths and
 * reads their current values. It stores the new snapshot and returns the one stored before it.
 * removeValue drops a single tag path from the snapshot that is waiting to be returned.
 */
package com.valsaria.mqtt.common.gateway.agent.periodic;

import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.agent.AgentDevice;
import com.valsaria.mqtt.common.gateway.agent.AgentEdgeNode;
import com.valsaria.mqtt.common.gateway.agent.AgentGroup;
import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.DeviceDescriptor;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybridPushMap {
	
	private static Logger logger = LoggerFactory.getLogger(HybridPushMap.class.getName());
		
	/**
	 * Created lazily by getInstance; the GatewayContext passed on the first call is the one kept,
	 * and later arguments are ignored.
	 */
	private static HybridPushMap instance = null;
	
	private final GatewayContext gatewayContext;
	/**
	 * Agent name → (group id → AgentGroup), replaced whole by addAgentGroupMap.
	 */
	private final Map<String, Map<String, AgentGroup>> agentGroupMaps;
	/**
	 * Descriptor → snapshot stored by the latest getAndReset call for it; lookups depend on the
	 * descriptors' equals/hashCode.
	 */
	private final Map<SparkplugDescriptor, PendingHybridPushContext> pendingHybridPushMap;
	/**
	 * Taken only by addAgentGroupMap; getAndResetPendingHybridPushContext and removeValue do not
	 * synchronize on it.
	 */
	private final Object lock;
	
	public static HybridPushMap getInstance(GatewayContext gatewayContext) {
		if(instance == null) {
			instance = new HybridPushMap(gatewayContext);
		}
		return instance;
	}
	
	private HybridPushMap(GatewayContext gatewayContext) {
		this.gatewayContext = gatewayContext;
		this.agentGroupMaps = new ConcurrentHashMap<>();
		this.pendingHybridPushMap = new ConcurrentHashMap<>();
		this.lock = new Object();
	}
	
	/**
	 * Replaces any earlier map for the agent, then primes a snapshot for every edge node and
	 * device so a later getAndReset returns a non-null previous snapshot; the values returned
	 * while priming are discarded. An exception from one descriptor stops the walk, with the new
	 * group map already stored.
	 */
	public void addAgentGroupMap(String agentName, Map<String, AgentGroup> groupMap) throws Exception {
		synchronized(lock) {
			logger.debug("Adding groupMap for {}: {}", agentName, groupMap);
			agentGroupMaps.put(agentName, groupMap);
			
			if(groupMap != null) {
				for(AgentGroup group : groupMap.values()) {
					if(group.getNodeMap() != null) {
						for(AgentEdgeNode edgeNode : group.getNodeMap().values()) {
							 getAndResetPendingHybridPushContext(agentName, edgeNode.getEdgeNodeDescriptor());
							if(edgeNode.getDevices() != null) {
								for(AgentDevice device : edgeNode.getDevices().values()) {
									getAndResetPendingHybridPushContext(agentName, device.getSparkplugDescriptor());
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * A missing snapshot for the descriptor is only logged; a removed path is left out of whatever
	 * the next getAndReset call returns for that descriptor.
	 */
	public void removeValue(SparkplugDescriptor sparkplugDescriptor, TagPath tagPath) {
		PendingHybridPushContext pendingHybridPushContext = pendingHybridPushMap.get(sparkplugDescriptor);
		if(pendingHybridPushContext != null) {
			logger.debug("Removing value: {}: {}", sparkplugDescriptor, tagPath.toStringFull());
			pendingHybridPushContext.removeValue(tagPath);
		} else {
			logger.debug("Failed to find the PendingHybridPushContext for sparkplugDescriptor={} and tagPath={}", sparkplugDescriptor, tagPath);
		}
	}
		
	/**
	 * Resolves group, then edge node, then, for a DeviceDescriptor, the device, throwing on the
	 * first missing link. It reads the current values of the first tag provider with a non-empty
	 * path map and stores them as the new snapshot. It returns the snapshot that was stored
	 * before, or null if none was.
	 */
	public PendingHybridPushContext getAndResetPendingHybridPushContext(String agentName, SparkplugDescriptor sparkplugDescriptor) throws CirrusException {
		// Find the correct GroupMap based off the agent name or fail
		Map<String, AgentGroup> groupMap = agentGroupMaps.get(agentName);
		if(groupMap == null) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "GroupMap is null for " + sparkplugDescriptor);
		}
		
		// Find the Agent Group associated with the Sparkplug Descriptor or fail
		AgentGroup agentGroup = groupMap.get(sparkplugDescriptor.getGroupId());		
		if(agentGroup == null) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to find AgentGroup for " + sparkplugDescriptor);	
		}
		
		logger.trace("Found Group: {}", agentGroup.getGroupId());
		
		// Find the Agent Edge Node associated with the Sparkplug Descriptor or fail
		AgentEdgeNode agentEdgeNode = agentGroup.getNodeMap().get(sparkplugDescriptor.getEdgeNodeId());
		if(agentEdgeNode == null) {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to find AgentEdgeNode for " + sparkplugDescriptor);
		}
		
		logger.trace("\tFound Edge Node: {}", agentEdgeNode.getEdgeNodeDescriptor());

		// If the Sparkplug Descriptor is a Device Descriptor, return the value map for this Device
		if(DeviceDescriptor.class.isAssignableFrom(sparkplugDescriptor.getClass())) {
			// Find the correct device or fail
			Map<String, AgentDevice> deviceMap = agentEdgeNode.getDevices();
			if(deviceMap == null) {
				throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to find the DeviceMap");
			}
			
			AgentDevice agentDevice = deviceMap.get(sparkplugDescriptor.getDeviceId());
			if(agentDevice == null) {
				String errorMessage = "Failed to find device: " + sparkplugDescriptor.getDeviceId();
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, errorMessage);
			}
			
			logger.trace("\t\t\tFound Device: {}", agentDevice.getDeviceId());

			// Holding the device's lock keeps its provider map unchanged while it is scanned and
			// copied.
			synchronized(agentDevice.getProviderTagPathMapLock()) {
				Map<String, Map<TagPath, MetricContext>> deviceTagPathMap = agentDevice.getProviderTagPathMap();
				logger.trace("\t\t\tDevice TagPathMap: {}", deviceTagPathMap);
				if(deviceTagPathMap == null || deviceTagPathMap.keySet() == null) {
					throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to find the DeviceTagPathMap");
				}
				
				// Find the correct TagProvider to get the value context from
				String tagProvider = null;
				// Only one provider is used: the first, in the map's iteration order, whose path
				// map is non-null and non-empty. Tags under any other provider are not part of the
				// snapshot.
				for(String currTagProvider : deviceTagPathMap.keySet()) {
					if(deviceTagPathMap.get(currTagProvider) != null && deviceTagPathMap.get(currTagProvider).size() > 0) {
						tagProvider = currTagProvider;
						break;
					}
				}
				if(tagProvider != null) {
					// Both lists are copied from the same map while the lock is held, so index i
					// of each refers to the same entry.
					ArrayList<TagPath> tagPathList = new ArrayList<>(deviceTagPathMap.get(tagProvider).keySet());
					ArrayList<MetricContext> metricContextList = new ArrayList<>(deviceTagPathMap.get(tagProvider).values());
					// The new context's constructor throws if this list's size differs from the
					// path list's.
					ArrayList<QualifiedValue> qualifiedValues = TagUtils.getTagValues(gatewayContext, tagProvider, tagPathList);
					// The get and put are separate calls, so the returned context is whatever was
					// stored just before this put.
					PendingHybridPushContext retVal = pendingHybridPushMap.get(sparkplugDescriptor);
					pendingHybridPushMap.put(sparkplugDescriptor, new PendingHybridPushContext(tagPathList, metricContextList, qualifiedValues));
					return retVal;
				} else {
					// A device with no populated provider throws, and its previous snapshot stays
					// stored.
					throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Failed to find tagProvider for " + sparkplugDescriptor);		
				}
			}
		} else if(EdgeNodeDescriptor.class.isAssignableFrom(sparkplugDescriptor.getClass())){
			// Else If the Sparkplug Descriptor is an Edge Node Descriptor, we're done. Return the value map for this Edge Node
			synchronized(agentEdgeNode.getProviderTagPathMapLock()) {
				Map<String, Map<TagPath, MetricContext>> edgeNodeTagPathMap = agentEdgeNode.getProviderTagPathMap();
				logger.trace("\t\tEdge Node TagPathMap: {}", edgeNodeTagPathMap);
				if(edgeNodeTagPathMap != null && edgeNodeTagPathMap.keySet() != null) {
					// Find the correct TagProvider to get the value context from
					String tagProvider = null;
					for(String currTagProvider : edgeNodeTagPathMap.keySet()) {
						logger.trace("tagProvider: {}", currTagProvider);
						logger.trace("edgeNodeTagPathMap.get(tagProvider): {}", edgeNodeTagPathMap.get(currTagProvider));
						if(edgeNodeTagPathMap.get(currTagProvider) != null && edgeNodeTagPathMap.get(currTagProvider).size() > 0) {
							tagProvider = currTagProvider;
							break;
						}
					}
					if(tagProvider != null) {
						ArrayList<TagPath> tagPathList = new ArrayList<>(edgeNodeTagPathMap.get(tagProvider).keySet());
						ArrayList<MetricContext> metricContextList = new ArrayList<>(edgeNodeTagPathMap.get(tagProvider).values());
						ArrayList<QualifiedValue> qualifiedValues = TagUtils.getTagValues(gatewayContext, tagProvider, tagPathList);
						PendingHybridPushContext retVal = pendingHybridPushMap.get(sparkplugDescriptor);
						pendingHybridPushMap.put(sparkplugDescriptor, new PendingHybridPushContext(tagPathList, metricContextList, qualifiedValues));
						return retVal;
					}
				}
				// An edge node without tags still gets an empty snapshot, so the next call returns
				// an empty, non-null context rather than throwing.
				PendingHybridPushContext retVal = pendingHybridPushMap.get(sparkplugDescriptor);
				pendingHybridPushMap.put(sparkplugDescriptor, new PendingHybridPushContext(new ArrayList<TagPath>(), new ArrayList<MetricContext>(), new ArrayList<QualifiedValue>()));
				return retVal;
			}
		} else {
			// Any descriptor that is neither a device nor an edge node is rejected.
			throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid SparkplugDescriptor: " + sparkplugDescriptor + " of type: " + sparkplugDescriptor.getClass());
		}
	}
	
}

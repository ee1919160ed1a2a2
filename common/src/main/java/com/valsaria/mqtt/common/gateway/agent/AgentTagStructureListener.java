/*
 * Turns tag add, move and remove notifications from the common listener base into
 * TagStructureChangedHandler tasks run on a shared thread pool. Each task carries the agent and
 * its discovery, UDT and pacing settings. Add and move also call agent.refreshRequired with the
 * new full path; remove does not. Each of the three handlers first checks that the pool is usable
 * and otherwise logs at debug and returns, and a move whose old and new paths are equal is
 * ignored.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.common.gateway.CommonTagStructureListener;
import com.inductiveautomation.ignition.common.tags.browsing.NodeBrowseInfo;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentTagStructureListener extends CommonTagStructureListener {
	
	private static Logger logger = LoggerFactory.getLogger(AgentTagStructureListener.class.getName());
	private final Agent agent;
	private final ThreadPoolExecutor tagEventExecutor;
	private final boolean autoDiscoverTags;
	private final boolean convertUdts;
	private final boolean deviceLevelUdtsAsDevices;
	private final Long pacingPeriod;
	
	protected AgentTagStructureListener(GatewayContext gatewayContext, 
			Agent agent, ThreadPoolExecutor tagEventExecutor, boolean autoDiscoverTags, boolean convertUdts, boolean deviceLevelUdtsAsDevices, Long pacingPeriod) {
		super(gatewayContext);
		
		this.agent = agent;
		this.tagEventExecutor = tagEventExecutor;
		this.autoDiscoverTags = autoDiscoverTags;
		this.convertUdts = convertUdts;
		this.deviceLevelUdtsAsDevices = deviceLevelUdtsAsDevices;
		this.pacingPeriod = pacingPeriod;
	}

	@Override
	protected void onAddedTag(NodeBrowseInfo nodeBrowseInfo) {
		if (!isTagEventExecutorActive()) {
			logger.debug("AgentTagStructureListener is not running - Not handling tag added");
			return;
		}
		// The added info is set and the removed path and config are null; the last argument is
		// true only in onMovedTag.
		tagEventExecutor.execute(new TagStructureChangedHandler(gatewayContext, agent, autoDiscoverTags, convertUdts, deviceLevelUdtsAsDevices, pacingPeriod, nodeBrowseInfo, null, null, false));
		logger.trace("Tag added on agent '{}/{}' on path: {}", agent.getGroupId(), agent.getEdgeNodeId(), nodeBrowseInfo.getFullPath());
		// Runs on the calling thread right after queuing, so the agent hears of the new path
		// before the handler task has necessarily run.
		agent.refreshRequired(nodeBrowseInfo.getFullPath(), null);
		// ThreadPoolExecutor reports these counts as approximations, so they serve for tracing
		// only.
		logger.trace("\tTask Count: {}", tagEventExecutor.getTaskCount());
		logger.trace("\tCompleted Task Count: {}", tagEventExecutor.getCompletedTaskCount());
		logger.trace("\tActive Count: {}", tagEventExecutor.getActiveCount());
	}

	@Override
	protected void onMovedTag(TagPath removedTagPath, TagConfiguration removedTagConfig, NodeBrowseInfo addedNodeBrowseInfo) {
		if (!isTagEventExecutorActive()) {
			logger.debug("AgentTagStructureListener is not running - Not handling tag moved");
			return;
		}
		// When the old path equals the new full path, no handler is queued and no refresh is
		// flagged.
		if (removedTagPath.equals(addedNodeBrowseInfo.getFullPath())) {
			logger.debug("Ignoring Tag Structure Event on tag moved from {} to {}", removedTagPath, addedNodeBrowseInfo.getFullPath());
			return;
		}
		// Both the new node and the old path and config are passed, with true marking the event as
		// a move.
		tagEventExecutor.execute(new TagStructureChangedHandler(gatewayContext, agent, autoDiscoverTags, convertUdts, deviceLevelUdtsAsDevices, pacingPeriod, addedNodeBrowseInfo, removedTagPath, removedTagConfig, true));
		agent.refreshRequired(addedNodeBrowseInfo.getFullPath(), null);
		logger.trace("\tTask Count: {}", tagEventExecutor.getTaskCount());
		logger.trace("\tCompleted Task Count: {}", tagEventExecutor.getCompletedTaskCount());
		logger.trace("\tActive Count: {}", tagEventExecutor.getActiveCount());
	}

	@Override
	protected void onRemovedTag(TagPath removedTagPath, TagConfiguration removedTagConfig) {
		if (!isTagEventExecutorActive()) {
			logger.debug("AgentTagStructureListener is not running - Not handling tag removed");
			return;
		}
		// Only the removed path and config are passed; unlike add and move, no refreshRequired
		// call follows.
		tagEventExecutor.execute(new TagStructureChangedHandler(gatewayContext, agent, autoDiscoverTags, convertUdts, deviceLevelUdtsAsDevices, pacingPeriod, null, removedTagPath, removedTagConfig, false));
		logger.trace("\tTask Count: {}", tagEventExecutor.getTaskCount());
		logger.trace("\tCompleted Task Count: {}", tagEventExecutor.getCompletedTaskCount());
		logger.trace("\tActive Count: {}", tagEventExecutor.getActiveCount());
	}

	/**
	 * Returns false for a null pool or once shutdown has begun, so late structure events are
	 * logged and dropped instead of being handed to execute on a stopping pool.
	 */
	private boolean isTagEventExecutorActive() {
		if (tagEventExecutor == null || tagEventExecutor.isShutdown() || tagEventExecutor.isTerminated() || tagEventExecutor.isTerminating()) {
			return false;
		}
		return true;
	}

}

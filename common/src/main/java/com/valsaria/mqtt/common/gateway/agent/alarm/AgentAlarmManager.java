/*
 * Builds Sparkplug alarm metrics from the gateway's current alarm status and manages per-path
 * alarm listeners for agents. addListener and removeListener share AgentAlarmListener instances
 * through AgentAlarmListenerRegistrationTracker, keyed by agent type and qualified path, so
 * several agents on one path hang off a single gateway registration. getAllCurrentAlarmMetrics
 * queries the current alarms and maps each one to a tag in the agent's scope. It then files one
 * metric per alarm transition, built by getAlarmMetric, under the alarm's Sparkplug descriptor and
 * that transition's timestamp. The class holds no per-instance state and is reached through
 * getInstance.
 */
package com.valsaria.mqtt.common.gateway.agent.alarm;

import com.valsaria.mqtt.common.gateway.agent.Agent;
import com.valsaria.mqtt.common.gateway.agent.AgentAccessor;
import com.valsaria.mqtt.common.gateway.agent.TagPathInfo;
import com.valsaria.mqtt.common.gateway.agent.model.AgentType;
import com.valsaria.mqtt.common.model.SparkplugTagInfo;
import com.valsaria.mqtt.common.util.AlarmUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.alarming.AlarmEvent;
import com.inductiveautomation.ignition.common.alarming.AlarmFilter;
import com.inductiveautomation.ignition.common.alarming.AlarmFilterBuilder;
import com.inductiveautomation.ignition.common.alarming.AlarmState;
import com.inductiveautomation.ignition.common.alarming.query.AlarmQueryResult;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentAlarmManager {
	private static Logger logger = LoggerFactory.getLogger(AgentAlarmManager.class.getName());
	
	/**
	 * Created lazily on the first getInstance call; the private constructor leaves getInstance as
	 * the only way to obtain an instance.
	 */
	private static AgentAlarmManager instance;
	
	private AgentAlarmManager() {
	}
	
	public static AgentAlarmManager getInstance() {
		if (instance == null) {
			instance = new AgentAlarmManager();
		}
		return instance;
	}

	/**
	 * The first time any agent of this type asks for qualifiedPath, this registers a gateway alarm
	 * listener on that path, then attaches the agent to it. Later calls for the same type and path
	 * reuse the tracked listener and only add the agent. Any exception is logged and swallowed, so
	 * the caller gets no signal of failure.
	 */
	public void addListener(GatewayContext gatewayContext, AgentType agentType, QualifiedPath qualifiedPath, Agent agent) {
		try {
			logger.debug("Registering Alarm Listener for {} with agent {} on path: {}", agentType, agent.getName(), qualifiedPath.toString());
			AgentAlarmListener alarmListener = AgentAlarmListenerRegistrationTracker.getInstance().getRegisteredListener(agentType, qualifiedPath);
			if (alarmListener == null) {
				alarmListener = new AgentAlarmListener(gatewayContext);
				// If the gateway call throws, the listener is never tracked, so a later call for
				// the same type and path starts over with a new listener.
				gatewayContext.getAlarmManager().addListener(qualifiedPath, alarmListener);
				AgentAlarmListenerRegistrationTracker.getInstance().trackRegisterListener(agentType, qualifiedPath, alarmListener);
			}
			alarmListener.addAgent(agent);
		} catch(Exception e) {
			logger.error("Failed", e);
		}
	}
	
	/**
	 * Detaches the agent, by name, from the listener tracked for this type and path; the gateway
	 * registration and the tracker entry stay in place.
	 */
	public void removeListener(GatewayContext gatewayContext, AgentType agentType, QualifiedPath qualifiedPath, Agent agent) {
		logger.debug("Unregistering Alarm Listener for {} with agent {} on path: {}", agentType, agent.getName(), qualifiedPath.toString());
		AgentAlarmListener agentAlarmListener = AgentAlarmListenerRegistrationTracker.getInstance().getRegisteredListener(agentType, qualifiedPath);
		agentAlarmListener.removeAgent(agent.getName());
	}
	
	/**
	 * Returns, for each requested descriptor, a TreeMap from millisecond timestamp to the metrics
	 * that occurred at that time, so iterating a map yields alarm transitions in time order.
	 * Alarms whose tag is outside the accessor's scope, or whose descriptor is not in
	 * sparkplugDescriptors, are dropped. A failure on one alarm is logged and the rest are still
	 * processed. A null gatewayContext yields an empty map with no per-descriptor entries.
	 */
	public Map<SparkplugDescriptor, TreeMap<Long, List<Metric>>> getAllCurrentAlarmMetrics(GatewayContext gatewayContext, Set<SparkplugDescriptor> sparkplugDescriptors, AgentAccessor agentAccessor) {
		Map<SparkplugDescriptor, TreeMap<Long, List<Metric>>> alarmEvents = new HashMap<>();
		
		if (gatewayContext == null) {
			return alarmEvents;
		}
		
		// Selects active alarms, acknowledged or not, plus cleared but unacknowledged ones,
		// together with their event data, including system and shelved alarms; cleared and
		// acknowledged alarms are not returned.
		AlarmFilter alarmFilter = new AlarmFilterBuilder().isState(AlarmState.ActiveUnacked, AlarmState.ActiveAcked, AlarmState.ClearUnacked).includeData().includeSystem(true).allowShelved().build();
		AlarmQueryResult aqr = gatewayContext.getAlarmManager().queryStatus(alarmFilter);
		
		if (aqr == null || aqr.size() <= 0) {
			logger.trace("There are no current alarms");
		} else {
			for (int i=0; i<aqr.size(); i++) {
				try {
					AlarmEvent currentEvent = aqr.get(i);
					
					if (currentEvent.getDisplayPath() == null && currentEvent.getSource() == null) {
						logger.debug("Ignoring alarm that doesn't include a display path or source: {}", currentEvent);
					} else {
						TagPath tagPath = AlarmUtils.getTagPath(currentEvent);
	
						if (tagPath == null) {
							logger.debug("Ignoring event with null tag path: {}", currentEvent);
						} else {
							logger.debug("Getting alarm event on path : {} with alarmEvent={}", tagPath, currentEvent);
							
							// A null TagPathInfo means the alarm's tag lies outside this agent's
							// scope.
							TagPathInfo tagPathInfo = agentAccessor.getTagPathInfo(tagPath);
							if (tagPathInfo == null) {
								logger.debug("Ignoring alarm on '{}' not under the scope of the Agent: {}", currentEvent, agentAccessor.getName());
							} else {
								// The processed event tag path is the key for the tag's Sparkplug
								// info, which supplies both the descriptor checked here and the
								// metric name used later.
								String path = TagUtils.getProcessedPath(tagPathInfo.getEventTagPath());
								SparkplugTagInfo sparkplugTagInfo = agentAccessor.getInfo(path, false);
								SparkplugDescriptor sparkplugDescriptor = sparkplugTagInfo.getSparkplugDescriptor();
								
								if (!sparkplugDescriptors.contains(sparkplugDescriptor)) {
									logger.debug("Ignoring alarm on a different Sparkplug Descriptor '{}' with Set={}", sparkplugDescriptor, sparkplugDescriptors);
								} else {
									// Every kept alarm contributes an Active metric keyed by its
									// activation time; metrics with the same millisecond timestamp
									// share one list, kept in insertion order.
									TreeMap<Long, List<Metric>> metricMap = alarmEvents.computeIfAbsent(sparkplugDescriptor, k -> new TreeMap<>());
									List<Metric> activeMetricList = metricMap.computeIfAbsent(currentEvent.getActiveData().getTimestamp(), k -> new ArrayList<>());
									activeMetricList.add(getAlarmMetric(gatewayContext, agentAccessor, sparkplugDescriptor, currentEvent, AlarmEventType.Active));
									
									// When an alarm was both acknowledged and cleared, the earlier
									// transition is added first, so equal timestamps still keep
									// their real order in the shared list. For example, an ack at
									// 1000 and a clear at 1000 take the <= branch and give [Ack,
									// Clear] under key 1000.
									if (currentEvent.isAcked() && currentEvent.isCleared()) {
										if (currentEvent.getAckData().getTimestamp() <= currentEvent.getClearedData().getTimestamp()) {
											logger.debug("Handling ACK and Clear for {}", currentEvent.getName());
											List<Metric> ackMetricList = metricMap.computeIfAbsent((Long)(currentEvent.getAckData().getTimestamp()), k -> new ArrayList<>());
											ackMetricList.add(getAlarmMetric(gatewayContext, agentAccessor, sparkplugDescriptor, currentEvent, AlarmEventType.Ackowledge));
											List<Metric> clearMetricList = metricMap.computeIfAbsent((Long)(currentEvent.getClearedData().getTimestamp()), k -> new ArrayList<>());
											clearMetricList.add(getAlarmMetric(gatewayContext, agentAccessor, sparkplugDescriptor, currentEvent, AlarmEventType.Clear));
										} else {
											logger.debug("Handling Clear and ACK for {}", currentEvent.getName());
											List<Metric> clearMetricList = metricMap.computeIfAbsent((Long)(currentEvent.getClearedData().getTimestamp()), k -> new ArrayList<>());
											clearMetricList.add(getAlarmMetric(gatewayContext, agentAccessor, sparkplugDescriptor, currentEvent, AlarmEventType.Clear));
											List<Metric> ackMetricList = metricMap.computeIfAbsent((Long)(currentEvent.getAckData().getTimestamp()), k -> new ArrayList<>());
											ackMetricList.add(getAlarmMetric(gatewayContext, agentAccessor, sparkplugDescriptor, currentEvent, AlarmEventType.Ackowledge));
										}
									} else if (currentEvent.isAcked()) {
										logger.debug("Handling ACK for {}", currentEvent.getName());
										List<Metric> ackMetricList = metricMap.computeIfAbsent((Long)(currentEvent.getAckData().getTimestamp()), k -> new ArrayList<>());
										ackMetricList.add(getAlarmMetric(gatewayContext, agentAccessor, sparkplugDescriptor, currentEvent, AlarmEventType.Ackowledge));
									
									} else if (currentEvent.isCleared()) {
										logger.debug("Handling Clear for {}", currentEvent.getName());
										List<Metric> clearMetricList = metricMap.computeIfAbsent((Long)(currentEvent.getClearedData().getTimestamp()), k -> new ArrayList<>());
										clearMetricList.add(getAlarmMetric(gatewayContext, agentAccessor, sparkplugDescriptor, currentEvent, AlarmEventType.Clear));
									}
								}
							}
						}
					}
				} catch (Exception e) {
					logger.error("Failed to handle alarm", e);
				}
			}
		}
		
		// Add empty TreeMaps for Sparkplug Descriptors without any alarms
		for (SparkplugDescriptor sparkplugDescriptor : sparkplugDescriptors) {
			// Whenever the query ran, each requested descriptor ends up with a map, empty if it
			// had no matching alarms.
			alarmEvents.computeIfAbsent(sparkplugDescriptor, k -> new TreeMap<>());
		}
				
		return alarmEvents;
	}
	
	/**
	 * Repeats the caller's tag path and Sparkplug info lookup to get the metric name, and picks
	 * the timestamp that matches alarmEventType: the ack, active or cleared time. Any other type
	 * leaves the timestamp at -1. Lookup failures propagate to the caller's per-alarm handler.
	 */
	private Metric getAlarmMetric(GatewayContext gatewayContext, AgentAccessor agentAccessor, SparkplugDescriptor sparkplugDescriptor, AlarmEvent currentEvent, AlarmEventType alarmEventType) throws Exception {
		long timestamp = -1;
		if (AlarmEventType.Ackowledge.equals(alarmEventType)) {
			timestamp = currentEvent.getAckData().getTimestamp();
		} else if (AlarmEventType.Active.equals(alarmEventType)) {
			timestamp = currentEvent.getActiveData().getTimestamp();
		} else if (AlarmEventType.Clear.equals(alarmEventType)) {
			timestamp = currentEvent.getClearedData().getTimestamp();
		}
		TagPath tagPath = AlarmUtils.getTagPath(currentEvent);
		logger.debug("Handling reconciled alarm event on path : {} with activeEvent={}", tagPath, currentEvent);
		TagPathInfo tagPathInfo = agentAccessor.getTagPathInfo(tagPath);
		String path = TagUtils.getProcessedPath(tagPathInfo.getEventTagPath());
		SparkplugTagInfo sparkplugTagInfo = agentAccessor.getInfo(path, false);
		return AlarmUtils.alarmEventToMetric(gatewayContext, sparkplugDescriptor, sparkplugTagInfo.getMetricName(), timestamp, alarmEventType, currentEvent, true);
	}
}

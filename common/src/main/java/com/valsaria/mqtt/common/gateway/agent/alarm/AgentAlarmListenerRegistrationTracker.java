/*
 * Keeps one process-wide registry of AgentAlarmListener instances, keyed by agent type and then by
 * qualified path, so an existing listener can be found and reused. getInstance creates the single
 * instance lazily on first use. trackRegisterListener creates the inner map for an agent type the
 * first time that type is seen.
 */
package com.valsaria.mqtt.common.gateway.agent.alarm;

import com.valsaria.mqtt.common.gateway.agent.model.AgentType;
import com.inductiveautomation.ignition.common.QualifiedPath;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentAlarmListenerRegistrationTracker {
    private static Logger logger = LoggerFactory.getLogger(AgentAlarmListenerRegistrationTracker.class.getName());

    private static AgentAlarmListenerRegistrationTracker instance;
    private Map<AgentType, Map<QualifiedPath, AgentAlarmListener>> listenerMap;

    private AgentAlarmListenerRegistrationTracker() {
        this.listenerMap = new ConcurrentHashMap<>();
    }

    /**
     * Returns null when either the agent type or the path has no tracked listener.
     */
    public AgentAlarmListener getRegisteredListener(AgentType agentType, QualifiedPath path) {
        Map<QualifiedPath, AgentAlarmListener> listeners = this.listenerMap.get(agentType);
        if (listeners != null) {
            return listeners.get(path);
        }
        return null;
    }

    /**
     * A listener stored for a path replaces any earlier one for that type and path. The previous
     * listener is returned, or null if there was none, so the caller can deal with it.
     */
    public AgentAlarmListener trackRegisterListener(AgentType agentType, QualifiedPath path, AgentAlarmListener listener) {
        Map<QualifiedPath, AgentAlarmListener> listeners = this.listenerMap.computeIfAbsent(agentType, t -> {
            logger.info("Creating new Agent Alarm Listener Registration Tracker for {} with path {}", agentType, path);
            return new ConcurrentHashMap<>();
        });

        return listeners.put(path, listener);
    }

    public static AgentAlarmListenerRegistrationTracker getInstance() {
        if (instance == null) {
            instance = new AgentAlarmListenerRegistrationTracker();
        }
        return instance;
    }
}

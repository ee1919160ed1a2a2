package com.valsaria.mqtt.common.gateway.agent;

import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the disabled tag paths per agent in a concurrent set.
 *
 */
public class DisabledTagCache {

    private static Logger logger = LoggerFactory.getLogger(DisabledTagCache.class.getName());

    private static final Map<String, DisabledTagCache> instances = new ConcurrentHashMap<>();

    private final String agentName;
    private final Set<TagPath> disabledTags;

    /**
     * Constructor
     *
     * @param agentName                   - the agent name associated with this DisabledTagCache
     */
    private DisabledTagCache(String agentName) {
        this.agentName = agentName;
        // A concurrent key set, so tag events and isDisabled checks from different threads need no
        // extra lock.
        this.disabledTags = ConcurrentHashMap.newKeySet();
    }

    /**
     * Get an instance of this DisabledTagCache based on the agent name
     *
     * @param agentName the agent name
     * @return the DisabledTagCache instance
     */
    public static DisabledTagCache getInstance(String agentName) {
        // Get or create the instance
        DisabledTagCache instance = instances.computeIfAbsent(agentName, k -> new DisabledTagCache(agentName));

        // Return the instance
        return instance;
    }

    /**
     * Get the agent name
     *
     * @return the agent name
     */
    public String getAgentName() {
        return this.agentName;
    }

    /**
     * The timestamp is not used; enabling only removes the path, and enabling a path never
     * disabled has no effect.
     */
    public void tagEnabled(TagPath tagPath, Date timestamp) {
        logger.debug("Tag Enabled: {}", tagPath.toStringFull());
        this.disabledTags.remove(tagPath);
    }

    public void tagDisabled(TagPath tagPath) {
        logger.debug("Tag disabled: {}", tagPath.toStringFull());
        // Adding a path that is already disabled has no effect, so repeated disable events are
        // harmless.
        this.disabledTags.add(tagPath);
    }

    public boolean isDisabled(TagPath tagPath) {
        return this.disabledTags.contains(tagPath);
    }

}

/*
 * Keeps one shared cache per agent name, created on first request, that holds the latest tag
 * change event seen for each tag path; putTagChangeEvent overwrites any earlier event for the same
 * path and getLastEvent reads it back.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkippedEventCache {
	
	private static Logger logger = LoggerFactory.getLogger(SkippedEventCache.class.getName());
	
	/**
	 * Entries are never removed from this map, so clear empties a cache while its instance stays
	 * registered under the agent name.
	 */
	private static final Map<String, SkippedEventCache> instances = new ConcurrentHashMap<>();
	
	private final String agentName;
	private final Map<TagPath, TagChangeEvent> skippedEventMap;
	
	private SkippedEventCache(String agentName) {
		this.agentName = agentName;
		this.skippedEventMap = new ConcurrentHashMap<TagPath, TagChangeEvent>();
	}
	
	public static SkippedEventCache getInstance(String agentName) {
		// computeIfAbsent gives concurrent first calls for the same name a single instance.
		return instances.computeIfAbsent(agentName, k -> new SkippedEventCache(agentName));
	}
	
	public String getAgentName() {
		return this.agentName;
	}
	
	public void putTagChangeEvent(TagPath tagPath, TagChangeEvent tagChangeEvent) {
		logger.trace("Adding skipped event on {}: {}", tagPath, tagChangeEvent);
		skippedEventMap.put(tagPath, tagChangeEvent);
	}
	
	/**
	 * Returns null if no event was stored for this path since creation or the last clear.
	 */
	public TagChangeEvent getLastEvent(TagPath tagPath) {
		TagChangeEvent event = skippedEventMap.get(tagPath);
		if(event != null) {
			logger.debug("Returning skipped event: {}", event);
			return event;
		}
		return null;
	}
	
	public void clear() {
		this.skippedEventMap.clear();
	}

}

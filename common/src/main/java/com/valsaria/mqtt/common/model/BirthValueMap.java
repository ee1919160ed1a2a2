/*
 * Keeps one shared store per agent name that holds the latest qualified value for each tag path.
 * getInstance returns the same object for a given name every time, addTagValue records values, and
 * getQualifiedValue reads them back.
 */
package com.valsaria.mqtt.common.model;

import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BirthValueMap
{
	private static Logger logger = LoggerFactory.getLogger(BirthValueMap.class.getName());

	/**
	 * Created with the class, so two first callers cannot each create a map and no
	 * registration is lost.
	 */
	private static final Map<String, BirthValueMap> instances = new ConcurrentHashMap<>();
	
	private final String agentName;
	private final Set<TagPath> configuredTagPaths;
	private final Map<TagPath, QualifiedValue> pathToValueMap;
	private final Object lock;
	
	private BirthValueMap(String agentName)
	{
		this.agentName = agentName;
		this.configuredTagPaths = new HashSet<>();
		this.pathToValueMap = new ConcurrentHashMap<>();
		lock = new Object();
	}
	
	public static BirthValueMap getInstance(String agentName) {
		// computeIfAbsent runs the factory at most once for an absent key, so concurrent first
		// calls for the same name get one shared instance; instances are never removed.
		return instances.computeIfAbsent(agentName, k -> new BirthValueMap(agentName));
	}
	
	public String getAgentName() {
		return this.agentName;
	}
	
	public void addTagValue(TagPath tagPath, QualifiedValue qv)
	{
		// Writes take the lock but reads do not; the ConcurrentHashMap keeps single gets and puts
		// consistent, and a later value for the same path replaces the earlier one.
		synchronized (lock) {
			logger.debug("Adding new value for {}: {}", tagPath, qv);
			this.pathToValueMap.put(tagPath,  qv);
		}
	}
	
	public QualifiedValue getQualifiedValue(TagPath tagPath)
	{
		// Returns null for a path that was never added.
		return this.pathToValueMap.get(tagPath);
	}
}

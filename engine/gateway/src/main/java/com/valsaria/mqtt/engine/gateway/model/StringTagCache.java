package com.valsaria.mqtt.engine.gateway.model;

import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of the tags created from custom namespace payloads, keyed first by namespace name and then
 * by the tag path string relative to the engine's tag provider, so a payload handler can tell a
 * new tag from one it has already configured.
 */
public class StringTagCache {
	private static Logger logger = LoggerFactory.getLogger(StringTagCache.class.getName());

	private static StringTagCache instance = null;

	// The key is the namespace name and the value is a map of tag path string -> parsed tag path
	private final Map<String, Map<String, TagPath>> namespaceTagMap = new ConcurrentHashMap<>();

	private StringTagCache() {
	}

	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized StringTagCache getInstance() {
		if (instance == null) {
			instance = new StringTagCache();
		}
		return instance;
	}

	public boolean tagExists(String namespaceName, String tagPathString) {
		Map<String, TagPath> tagMap = namespaceTagMap.get(namespaceName);
		return tagMap != null && tagMap.containsKey(tagPathString);
	}

	/**
	 * Returns the cached tag path, parsing and caching it under the engine's tag provider the first
	 * time the path is seen in the namespace.
	 */
	public TagPath computeIfAbsent(String namespaceName, String tagPathString) {
		// Each path is parsed at most once per namespace. If parsing yields null, nothing is
		// cached and the next call parses again. The provider name is read at parse time, so
		// cached paths keep the provider that was current then.
		return namespaceTagMap.computeIfAbsent(namespaceName, k -> new ConcurrentHashMap<>())
				.computeIfAbsent(tagPathString, k -> TagPathParser.parseSafe(
						EngineSettings.getInstance().getManagedTagProviderName(), k));
	}

	/**
	 * Removes the tag from every namespace that holds it.
	 */
	public void removeTag(String tagPathString) {
		// The same path string can live in several namespaces, so every map is checked.
		for (Map<String, TagPath> tagMap : namespaceTagMap.values()) {
			if (tagMap.remove(tagPathString) != null) {
				logger.debug("Removed {} from the StringTagCache", tagPathString);
			}
		}
	}

	/**
	 * Marks the tags of every namespace as stale, keeping their last values.
	 */
	public void staleTags() {
		// The key set is weakly consistent, so a namespace added during the loop may or may not be
		// staled.
		for (String namespaceName : namespaceTagMap.keySet()) {
			staleTags(namespaceName);
		}
	}

	/**
	 * Marks the tags of one namespace as stale, keeping their last values. The tags stay cached.
	 */
	public void staleTags(String namespaceName) {
		Map<String, TagPath> tagMap = namespaceTagMap.get(namespaceName);
		EngineSettings engineSettings = EngineSettings.getInstance();
		// With no managed provider there is nothing to write to, so this returns quietly.
		if (tagMap == null || engineSettings.getManagedTagProvider() == null) {
			return;
		}

		for (Map.Entry<String, TagPath> entry : tagMap.entrySet()) {
			try {
				// The current value is read first so staling keeps it. If nothing is read, null is
				// written.
				QualifiedValue qv = TagUtils.getTagValue(engineSettings.getContext(),
						engineSettings.getManagedTagProviderName(), entry.getValue());
				logger.trace("Marking tag STALE - path: {}, value: {}", entry.getKey(), qv);
				engineSettings.getManagedTagProvider().updateValue(entry.getKey(),
						qv != null ? qv.getValue() : null, QualityCode.Bad_Stale);
			} catch (Exception e) {
				logger.error("Failed to stale tag: {}", entry.getKey(), e);
			}
		}
	}
}

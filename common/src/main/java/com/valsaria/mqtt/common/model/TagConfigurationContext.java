/*
 * Pairs a tag configuration with a flag saying whether it needs persistent configuration; both are
 * set once in the constructor and have no setters.
 */
package com.valsaria.mqtt.common.model;

import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;

public class TagConfigurationContext {
	
	private TagConfiguration tagConfig;
	private boolean requiresPersistentConfig;
	
	public TagConfigurationContext(TagConfiguration tagConfig, boolean requiresPersistentConfig) {
		this.tagConfig = tagConfig;
		this.requiresPersistentConfig = requiresPersistentConfig;
	}

	public TagConfiguration getTagConfig() {
		return tagConfig;
	}

	public boolean isRequiresPersistentConfig() {
		return requiresPersistentConfig;
	}

}

package com.valsaria.mqtt.engine.gateway.model;

import com.inductiveautomation.ignition.common.model.values.QualityCode;

/**
 * The parts of one pending tag value write: the full tag path, the value and its quality.
 */
public class TagValueComponents {

	private final String tagPath;
	private final Object value;
	private final QualityCode qualityCode;

	/**
	 * Nothing is checked here, so the tag path, value and quality may each be null and are
	 * returned as given.
	 */
	public TagValueComponents(String tagPath, Object value, QualityCode qualityCode) {
		this.tagPath = tagPath;
		this.value = value;
		this.qualityCode = qualityCode;
	}

	public String getTagPath() {
		return tagPath;
	}

	public Object getValue() {
		return value;
	}

	public QualityCode getQualityCode() {
		return qualityCode;
	}
}

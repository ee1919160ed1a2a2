/*
 * Carries one tag change, a tag path string with its value and Quality. toString renders all three
 * for logging.
 */
package com.valsaria.mqtt.common.model;

import com.inductiveautomation.ignition.common.model.values.Quality;

public class IgnitionTagUpdate {
	
	String tagPath;
	Object value;
	Quality quality;
	public IgnitionTagUpdate(String tagPath, Object value, Quality quality) {
		super();
		this.tagPath = tagPath;
		this.value = value;
		this.quality = quality;
	}
	public String getTagPath() {
		return tagPath;
	}
	public Object getValue() {
		return value;
	}
	public Quality getQuality() {
		return quality;
	}
	
	@Override
	public String toString(){
		return "IgnitionTagUpdate [tagPath=" + tagPath + ", value=" + value + ", quality=" + quality
				+ "]";
	}
}

/*
 * Immutable pair of a root path string and an EventTagPath; both are set once in the constructor
 * and only read through getters or toString.
 */
package com.valsaria.mqtt.common.gateway.agent;

public class TagPathInfo {
	private String rootPath;
	private EventTagPath eventTagPath;
	
	public TagPathInfo(String rootPath, EventTagPath eventTagPath) {
		this.rootPath = rootPath;
		this.eventTagPath = eventTagPath;
	}
	
	public String getRootPath() {
		return rootPath;
	}
	
	public EventTagPath getEventTagPath() {
		return eventTagPath;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TagPathInfo: ");
		sb.append("rootPath=").append(rootPath);
		sb.append(", eventTagPath=").append(eventTagPath);
		return sb.toString();
	}
}

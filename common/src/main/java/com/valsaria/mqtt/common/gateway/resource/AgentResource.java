/*
 * Accessors for an agent configuration, plus a default getTagPaths that builds TagPath objects
 * from tagProvider() and tagPath() through TagUtils.
 */
package com.valsaria.mqtt.common.gateway.resource;

import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public interface AgentResource {
	public Boolean convertUdts();
	public String serverSet();
	public String groupId();
	public String edgeNodeId();
	public String deviceId();
	public String filteredProperties();
	public String tagProvider();
	public String tagPath();
	
	public default List<TagPath> getTagPaths() {
		try {
			return TagUtils.getTagPaths(tagProvider(), tagPath());
		} catch (Exception e) {
			LoggerFactory.getLogger(AgentResource.class.getName()).error("Failed to parse tag path from: {}", tagPath());
			return new ArrayList<TagPath>();
		}
		
	}

}

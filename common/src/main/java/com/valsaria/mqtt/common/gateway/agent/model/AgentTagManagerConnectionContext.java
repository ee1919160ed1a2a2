/*
 * Holds what the agent tag manager needs about one configured connection: a fixed tag path prefix,
 * the decoded persistent resource, the handler for that resource type and the ingest info. All
 * values are set in the constructor and only read afterwards. isEnabled reads the flag live from
 * the decoded resource instead of keeping its own copy.
 */
package com.valsaria.mqtt.common.gateway.agent.model;

import com.valsaria.ingest.sparkplug.IngestInfo;
import com.valsaria.ingest.sparkplug.IngestService;
import com.valsaria.mqtt.common.gateway.AbstractInjectorNamedResourceHandler;
import com.valsaria.mqtt.common.gateway.resource.PersistentResource;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;

/**
 * R is the stored resource type and S the ingest service type. The handler's type parameters must
 * match both.
 */
public class AgentTagManagerConnectionContext<R extends PersistentResource, S extends IngestService> {

	private final String pathPrefix;
	private DecodedResource<R> decodedResource;
	private AbstractInjectorNamedResourceHandler<R, S> resourceHandler;
	private IngestInfo ingestInfo;

	public AgentTagManagerConnectionContext(String pathPrefix, DecodedResource<R> decodedResource,
			AbstractInjectorNamedResourceHandler<R, S> resourceHandler, IngestInfo ingestInfo) {
		super();
		this.pathPrefix = pathPrefix;
		this.decodedResource = decodedResource;
		this.ingestInfo = ingestInfo;
		this.resourceHandler = resourceHandler;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	public boolean isEnabled() {
		return decodedResource.enabled();
	}

	public DecodedResource<R> getDecodedResource() {
		return decodedResource;
	}

	public AbstractInjectorNamedResourceHandler<R, S> getResourceHandler() {
		return resourceHandler;
	}

	public IngestInfo getIngestInfo() {
		return ingestInfo;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AgentTagManagerConnectionContext [pathPrefix=");
		builder.append(pathPrefix);
		builder.append(", decodedResource=");
		builder.append(decodedResource);
		builder.append(", resourceHandler=");
		builder.append(resourceHandler);
		builder.append(", ingestInfo=");
		builder.append(ingestInfo);
		builder.append("]");
		return builder.toString();
	}
	
}

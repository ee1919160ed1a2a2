/*
 * Abstract persistent resource whose subclasses must supply a name in addition to the resource
 * type and metadata.
 */
package com.valsaria.mqtt.common.gateway.resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IngestServiceResource implements PersistentResource {
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = LoggerFactory.getLogger(IngestServiceResource.class.getName());

	public abstract String getName();
}

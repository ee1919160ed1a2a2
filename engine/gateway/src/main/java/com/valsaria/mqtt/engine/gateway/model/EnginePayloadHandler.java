/*
 * Extends the common payload handler with a namespace and a factory for write handlers bound to
 * one edge node tag.
 */
package com.valsaria.mqtt.engine.gateway.model;

import com.valsaria.mqtt.common.model.payload.PayloadHandler;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

public interface EnginePayloadHandler extends PayloadHandler {
	public String getNamespace();
	/**
	 * Receives the tag's data type, name, alias name and UUID to build its handler.
	 */
	public WriteHandler getWriteHandler(EngineEdgeNode<?,?> edgeNode, DataType dataType,
		                                String tagName, String aliasTagName, String tagUUID);   
}

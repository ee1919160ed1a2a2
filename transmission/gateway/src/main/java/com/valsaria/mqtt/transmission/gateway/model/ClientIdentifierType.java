package com.valsaria.mqtt.transmission.gateway.model;

/**
 * How an auto-generated MQTT client id is suffixed: with a UUID fragment or with the edge node
 * descriptor.
 */
public enum ClientIdentifierType {
	UUID,
	EDGE_NODE_DESCRIPTOR
}

package com.valsaria.mqtt.transmission.gateway.model;

/**
 * The kinds of Transmitter: Sparkplug B edge nodes, UNS publishers and BED publishers.
 */
public enum TransmitterType {
	SPARKPLUG_B,
	UNS,
	BED
}

package com.valsaria.mqtt.engine.gateway.record;

/**
 * Interface for records that support namespace convert settings.
 */
public interface NamespaceConvertRecord {

	Long getId();
	/**
	 * Sets the order in which convert entries are applied.
	 */
	int getOrderIndex();
	String getSource();
	String getReplacement();
	boolean isRegex();
}

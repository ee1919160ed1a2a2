package com.valsaria.mqtt.edge.history.model;

/**
 * Enumeration defining the various Transmission History store partition periods. The partition period defines the
 * length of time in the transmission history database that each partition will represent.
 */
public enum PartitionPeriod {
	/**
	 * Declaration order runs from shortest to longest span, so ordinal order is duration order.
	 */
	SECOND, MINUTE, HOUR, DAY, WEEK, MONTH;
}

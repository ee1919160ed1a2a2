package com.valsaria.mqtt.transmission.gateway.resource;

import com.valsaria.mqtt.edge.history.model.PartitionPeriod;

/**
 * Resource and record form of the history store partition period.
 */
public enum PartitionPeriodWrapper {
	SECOND,
	MINUTE,
	HOUR,
	DAY,
	WEEK,
	MONTH;

	/**
	 * Maps one-to-one onto the same-named PartitionPeriod; a null argument returns null.
	 */
	public static PartitionPeriod toPartitionPeriod(PartitionPeriodWrapper partitionPeriodWrapper) {
		// valueOf matches by constant name, so every constant here needs a same-named
		// PartitionPeriod constant, or this throws IllegalArgumentException.
		return partitionPeriodWrapper == null ? null : PartitionPeriod.valueOf(partitionPeriodWrapper.name());
	}
}

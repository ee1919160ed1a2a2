/*
 * Maps an exact unit name to one of five constants, and each constant to the matching
 * java.util.concurrent.TimeUnit.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import java.util.concurrent.TimeUnit;

public enum TimeUnitWrapper {
	MILLISECONDS,
	SECONDS,
	MINUTES,
	HOURS,
	DAYS;

	/**
	 * Matching is exact and case-sensitive, so null, "seconds" or any other unknown text returns
	 * null rather than throwing as valueOf would.
	 */
	public static TimeUnitWrapper getInstance(String timeUnit) {
		TimeUnitWrapper instance = null;

		if ("MILLISECONDS".equals(timeUnit)) {
			instance = TimeUnitWrapper.MILLISECONDS;
		} else if ("SECONDS".equals(timeUnit)) {
			instance = TimeUnitWrapper.SECONDS;
		} else if ("MINUTES".equals(timeUnit)) {
			instance = TimeUnitWrapper.MINUTES;
		} else if ("HOURS".equals(timeUnit)) {
			instance = TimeUnitWrapper.HOURS;
		} else if ("DAYS".equals(timeUnit)) {
			instance = TimeUnitWrapper.DAYS;
		}

		return instance;
	}

	/**
	 * Returns null only for a null argument, since every constant has its own branch.
	 */
	public static TimeUnit toTimeUnit(TimeUnitWrapper timeUnitWrapper) {
		if (TimeUnitWrapper.MILLISECONDS == timeUnitWrapper) {
			return TimeUnit.MILLISECONDS;
		} else if (TimeUnitWrapper.SECONDS == timeUnitWrapper) {
			return TimeUnit.SECONDS;
		} else if (TimeUnitWrapper.MINUTES == timeUnitWrapper) {
			return TimeUnit.MINUTES;
		} else if (TimeUnitWrapper.HOURS == timeUnitWrapper) {
			return TimeUnit.HOURS;
		} else if (TimeUnitWrapper.DAYS == timeUnitWrapper) {
			return TimeUnit.DAYS;
		}
		return null;
	}
}

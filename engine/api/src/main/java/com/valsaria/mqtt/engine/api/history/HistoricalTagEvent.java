package com.valsaria.mqtt.engine.api.history;

/**
 *  Keys of the event map passed to observers of historical tag data events.
 */
public class HistoricalTagEvent {

	/**
	 * Observers read each entry by these exact strings, so a renamed key makes that field arrive
	 * as null.
	 */
	public static final String KEY_PATH ="path";
	public static final String KEY_VALUE ="value";
	public static final String KEY_QUALITY ="quality";
	public static final String KEY_TIMESTAMP ="timestamp";

}

/*
 * Persisted record base whose subclasses report an enabled flag as a boxed Boolean.
 */
package com.valsaria.mqtt.common.gateway.record;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;

public abstract class GeneralRecord extends PersistentRecord {
	private static final long serialVersionUID = 1L;

	public abstract Boolean getEnabled();
}

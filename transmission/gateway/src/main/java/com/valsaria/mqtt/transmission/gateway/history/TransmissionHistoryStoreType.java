package com.valsaria.mqtt.transmission.gateway.history;

import com.valsaria.mqtt.edge.history.HistoryStoreType;

/**
 * The history store types a Transmission history store resource or record can name.
 */
public enum TransmissionHistoryStoreType {
	/**
	 * HistoryStoreRecord scripts send these exact names through valueOf, so renaming a constant
	 * breaks script input that uses the old name.
	 */
	IN_MEMORY,
	DISK_BACKED;

	/**
	 * Maps one-to-one onto the same-named HistoryStoreType; a null argument returns null.
	 */
	public static HistoryStoreType toHistoryStoreType(TransmissionHistoryStoreType transmissionHistoryStoreType) {
		if (IN_MEMORY == transmissionHistoryStoreType) {
			return HistoryStoreType.IN_MEMORY;
		} else if (DISK_BACKED == transmissionHistoryStoreType) {
			return HistoryStoreType.DISK_BACKED;
		}
		return null;
	}
}

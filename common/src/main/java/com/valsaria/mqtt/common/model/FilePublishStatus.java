package com.valsaria.mqtt.common.model;

/**
 * The states and outcomes of publishing a file, with the numeric code carried in the publish status tag and
 * in the engine's acknowledgements.
 */
public enum FilePublishStatus {

	/**
	 * Codes now equal the ordinals, 0 to 20, but callers should read getCode; the numbers travel
	 * in tags and acknowledgements, so existing ones must not change.
	 */
	NOT_SET(0),
	ONLINE(1),
	IN_PROGRESS(2),
	CONTINUE(3),
	SUCCESS(4),
	TERMINATED(5),
	TERMINATED_OFFLINE(6),
	TERMINATED_NOT_CONNECTED_TO_PRIMARY_HOST(7),
	NOT_CONNECTED_TO_PRIMARY_HOST(8),
	REQUEST_TOUT(9),
	PUBLISH_FAILED(10),
	TCLIENT_NOT_CONNECTED(11),
	TCLIENT_FAILED_TO_PUBLISH(12),
	SPARKPLUG_PARSING_ERR(13),
	SEQ_NUM_ERR_TRANSMISSION(14),
	SEQ_NUM_ERR_ENGINE(15),
	INVALID_METRICS(16),
	MD5_ERR(17),
	PARTIAL_MD5_ERR(18),
	FILE_WRITE_ERR(19),
	RENAME_ERR(20);

	private final int code;

	private FilePublishStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

/*
 * Enumerates configuration file statuses, each paired with the display text that getInstance maps
 * back to a constant.
 */
package com.valsaria.common.efm;

public enum EfmConfigurationFileStatus {

	VALID("Valid"),
	INVALID_CONTENT_TYPE("Invalid Content Type"),
    MD5_ERROR("MD5 Error"),
    NOT_FOUND("Not Found"),
    FAILED_CREATE("Failed to Create"),
    FAILED_UPDATE("Failed to Update"),
	FAILED_READ_OR_PARSE("Failed to Read/Parse");
	
	private String status;
	
	private EfmConfigurationFileStatus(String status) {
		this.status = status;
	}
	
	/**
	 * Matches the display text exactly, so "MD5 Error" gives MD5_ERROR, while "MD5_ERROR", unknown
	 * text or null give null.
	 */
	public static EfmConfigurationFileStatus getInstance(String status) {
		EfmConfigurationFileStatus ret = null;
		for(EfmConfigurationFileStatus value : EfmConfigurationFileStatus.values()) {
			if(value.status.equals(status)) {
				ret = value;
				break;
			}
		}
		return ret;
	}
	
	public String getStatus() {
		return status;
	}
}

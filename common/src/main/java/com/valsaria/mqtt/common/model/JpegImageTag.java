/*
 * Mutable holder for a JPEG image's bytes together with two name strings and a long date-time
 * value, each exposed through a getter and a setter.
 */
package com.valsaria.mqtt.common.model;

public class JpegImageTag {
	private String directorName;
	private String fieldUnitName;
	private long dateTime; 	
	/**
	 * The constructor and setImage store the array reference itself, so later changes to the
	 * caller's array show through here.
	 */
	private byte[] image;

	public JpegImageTag(String directorName, String fieldUnitName, long dateTime, byte[] image) {
		super();
		this.directorName = directorName;
		this.fieldUnitName = fieldUnitName;
		this.dateTime = dateTime;
		this.image = image;
	}
	public String getDirectorName() {
		return directorName;
	}
	public void setDirectorName(String directorName) {
		this.directorName = directorName;
	}
	public String getFieldUnitName() {
		return fieldUnitName;
	}
	public void setFieldUnitName(String fieldUnitName) {
		this.fieldUnitName = fieldUnitName;
	}
	public long getDateTime() {
		return dateTime;
	}
	public void setDateTime(long dateTime) {
		this.dateTime = dateTime;
	}
	public byte[] getImage() {
		return image;
	}
	public void setImage(byte[] image) {
		this.image = image;
	}
}

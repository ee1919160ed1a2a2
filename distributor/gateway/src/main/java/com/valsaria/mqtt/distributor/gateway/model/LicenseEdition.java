/*
 * Lists the license editions, each of which prints through toString as its lowercase label.
 */
package com.valsaria.mqtt.distributor.gateway.model;

public enum LicenseEdition {

	STANDARD("standard"),
	PLUS("plus"),
	CUSTOM("custom");

	private String string;

	private LicenseEdition(String string) {
		this.string = string;

	}

	@Override
	public String toString() {
		return string;
	}
}

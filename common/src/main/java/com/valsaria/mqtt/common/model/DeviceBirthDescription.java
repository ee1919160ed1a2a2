/*
 * Holds the payload scheme name of a device birth for JSON and XML binding; Jackson builds it
 * through the annotated constructor and skips unknown properties in the input.
 */
package com.valsaria.mqtt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAttribute;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DeviceBirthDescription {
	
	/**
	 * The JAXB attribute and the JSON property use the same "payloadScheme" name, so both forms
	 * share one key.
	 */
	@XmlAttribute(name = "payloadScheme")
	@JsonProperty("payloadScheme")
	private String payloadScheme;
	
	public DeviceBirthDescription(@JsonProperty("payloadScheme") String payloadScheme) {
		this.payloadScheme = payloadScheme;
	}
	
	public String getPayloadScheme() {
		return payloadScheme;
	}

	public void setPayloadScheme(String payloadScheme) {
		this.payloadScheme = payloadScheme;
	}
	
	@Override
	public String toString() {
		return "SubnodeBirthDescription [payloadScheme=" + payloadScheme + "]";
	}

}

package com.valsaria.mqtt.common.gateway.web;

/**
 * Has no fields beyond serialVersionUID and is not Serializable, so that field has no effect.
 */
public class CustomNotePanel
{

	private static final long serialVersionUID = 1L;

}

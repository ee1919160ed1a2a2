/*
 * Three-valued flag in which DEFAULT is distinct from both TRUE and FALSE.
 */
package com.valsaria.mqtt.common.model.tag;

public enum ExcludeFromPayload {
	
	TRUE,
	FALSE,
	DEFAULT;

}

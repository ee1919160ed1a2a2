/*
 * Turns a JSON string that names an alarm property into an Ignition Property object for Gson.
 * Names are matched first against AlarmModeProperties and then against CommonAlarmProperties, so a
 * name present in both resolves to the mode property. An unmatched name becomes a new
 * BasicAlarmProperty with only its name set. Any failure, such as a JSON element that is not a
 * string, is logged and returns null instead of raising a JsonParseException.
 */
package com.valsaria.mqtt.common.gateway.agent.alarm;

import com.inductiveautomation.ignition.common.alarming.config.AlarmModeProperties;
import com.inductiveautomation.ignition.common.alarming.config.AlarmProperty;
import com.inductiveautomation.ignition.common.alarming.config.BasicAlarmProperty;
import com.inductiveautomation.ignition.common.alarming.config.CommonAlarmProperties;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.gson.JsonDeserializationContext;
import com.inductiveautomation.ignition.common.gson.JsonDeserializer;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonParseException;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmPropertyAdapter implements JsonDeserializer<Property<?>>{
	private static Logger logger = LoggerFactory.getLogger(AlarmPropertyAdapter.class.getName());
	
	@SuppressWarnings("unchecked")
	@Override
	public Property<?> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		try {
			logger.trace("deserialize: JSON Element: {} with type={}", jsonElement, type);
			
			// Each known set is scanned linearly, and jsonElement.getAsString is evaluated again
			// for every candidate.
			for (Property<?> prop : AlarmModeProperties.values()) {
				if (prop.getName().equals(jsonElement.getAsString())) {
					logger.trace("AlarmModeProperties - JsonObject: {}", jsonElement.toString());
					return prop;
				}
			}
			
			for (AlarmProperty prop : CommonAlarmProperties.values()) {
				if (((Property<?>) prop).getName().equals(jsonElement.getAsString())) {
					logger.trace("CommonAlarmProperties - JsonObject: {}", jsonElement.toString());
					return (Property<?>) prop;
				}
			}
						
			logger.trace("JsonObject: {}", jsonElement.toString());
			String clazzName = Property.class.getName();
			logger.trace("Class:           '{}'", clazzName);
			logger.trace("Type:            '{}'", type);
			logger.trace("Type Name:       '{}'", type.getTypeName());
			logger.trace("Type Class Name: '{}'", type.getClass().getName());
	
			// Fallback for names outside both known sets; only the name is assigned here, so the
			// property's type is whatever the no-argument constructor leaves.
			BasicAlarmProperty<?> alarmProperty = new BasicAlarmProperty();
			alarmProperty.setName(jsonElement.getAsString());
			return alarmProperty;
		} catch (Exception e) {
			logger.error("Failed to deserialize {}", jsonElement, e);
		}
		
		// Reached only after an exception, so callers receive null rather than an error.
		return null;
	}

}

/*
 * Converts java.util.Date to and from a JSON number of epoch milliseconds for Gson, so a date
 * round-trips exactly to the millisecond.
 */
package com.valsaria.mqtt.common.gateway.agent.alarm;

import com.inductiveautomation.ignition.common.gson.JsonDeserializationContext;
import com.inductiveautomation.ignition.common.gson.JsonDeserializer;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonParseException;
import com.inductiveautomation.ignition.common.gson.JsonPrimitive;
import com.inductiveautomation.ignition.common.gson.JsonSerializationContext;
import com.inductiveautomation.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
	private static Logger logger = LoggerFactory.getLogger(DateTypeAdapter.class.getName());
	
	@Override
	public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
		
		logger.trace("Date Serialize: {} -> {}", (date == null) ? "null" : date, (date == null) ? "null" : date.getTime());
		// A null date serializes to a Java null rather than a JsonNull element. For example, a
		// Date 1500 ms after the epoch becomes the JSON number 1500.
		return (date == null) ? null : new JsonPrimitive(date.getTime());
	}

	@Override
	public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
		// Accepts any JSON primitive: a numeric string such as "1500" also parses through
		// getAsLong, while an object or array throws here.
		JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
		return new Date(jsonPrimitive.getAsLong());
	}

}

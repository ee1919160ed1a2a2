/*
 * Serializes Ignition alarm EventData to JSON shaped as {"values": {name: value}} and rebuilds it
 * from that shape. Serialization walks the raw property map, takes each value's class from the
 * value itself or from the property's declared type, and hands conversion to getJsonValue from
 * AbstractAlarmAdapter. Deserialization resolves each name through getProperty and converts the
 * JSON with getRawPropValue. It collects the results in a BasicPropertySet and uses any eventTime
 * property as the EventData timestamp.
 */
package com.valsaria.mqtt.common.gateway.agent.alarm;

import com.inductiveautomation.ignition.common.alarming.EventData;
import com.inductiveautomation.ignition.common.config.BasicPropertySet;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.config.PropertyValue;
import com.inductiveautomation.ignition.common.gson.JsonDeserializationContext;
import com.inductiveautomation.ignition.common.gson.JsonDeserializer;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParseException;
import com.inductiveautomation.ignition.common.gson.JsonSerializationContext;
import com.inductiveautomation.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDataAdapter extends AbstractAlarmAdapter implements JsonDeserializer<EventData>, JsonSerializer<EventData> {
	private static Logger logger = LoggerFactory.getLogger(EventDataAdapter.class.getName());

	public EventDataAdapter() {
		super(logger);
	}

	/**
	 * @param eventData the Alarm Event Data
	 * @param type the type
	 * @return a Gson JsonElement of the EventData
	 */
	@Override
	public JsonElement serialize(EventData eventData, Type type, JsonSerializationContext jsonSerializationContext) {
		logger.debug("Serializing Event Data for {}: {}", getSource(), eventData);
		
		JsonObject rootJsonObject = new JsonObject();
		
		JsonObject valuesJsonObject = new JsonObject();
		rootJsonObject.add("values", valuesJsonObject);
		
		// A null or empty raw map still produces {"values": {}}, which deserialize turns back into
		// EventData with an empty property set and the current time.
		Map<Property<?>, Object> rawValueMap = eventData.getRawValueMap();

		if (rawValueMap != null && !rawValueMap.isEmpty()) {
			for (Map.Entry<Property<?>, Object> entry : rawValueMap.entrySet()) {
				logger.trace("Serializing for {} - property: {}", getSource(), entry.getKey().getName());
				Class<?> classType = null;
				// A non-null value's runtime class takes precedence over the declared property
				// type, so a subclass value is converted by its own class; a null value falls back
				// to the declared type.
				if (entry.getValue() != null) {
					logger.trace("\ttype from raw value: {}", entry.getValue().getClass());
					classType = entry.getValue().getClass();
				} else if (entry.getKey() != null && entry.getKey().getType() != null) {
					logger.trace("\ttype from property type: {}", entry.getKey().getType().getName());
					classType = entry.getKey().getType();
				} else {
					// Entries with neither a value nor a declared type are left out of the JSON,
					// so they do not survive a round trip.
					logger.warn("Unable to determine class type for {} with value='{}' - omitting from EventData", entry.getKey().getName(), entry.getValue());
					continue;
				}
				
				logger.debug("Getting value for {}", entry.getKey());
				JsonElement jsonElement = getJsonValue(classType, entry.getValue());
				logger.trace("\tjsonElement: {}", jsonElement);
				// Keys are property names, so if two properties share a name, only the last one
				// written remains.
				valuesJsonObject.add(entry.getKey().getName(), jsonElement);
			}
		}
		
		logger.debug("Serialized event data - converted EventData={} to JSON={}", eventData, rootJsonObject);

		return rootJsonObject;
	}
	
	@Override
	public EventData deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		BasicPropertySet propertySet = new BasicPropertySet();

		logger.debug("Deserializing for {} or type={}: {}", getSource(), type, jsonElement);
		
		// Parse out the data portion
		JsonObject eventDataJsonObject = jsonElement.getAsJsonObject();
		if (eventDataJsonObject.has("values")) {
			JsonElement valuesJsonElement = eventDataJsonObject.get("values");
			JsonObject valuesJsonObject = valuesJsonElement.getAsJsonObject();
			Date eventTime = null;
			for (Map.Entry<String, JsonElement> jsonEntry : valuesJsonObject.entrySet()) {
				logger.trace("Value -> {}={}", jsonEntry.getKey(), jsonEntry.getValue());
				
				Property<?> prop = getProperty(jsonEntry.getKey());
				// A property without a declared type has its value read as a String.
				Class<?> classType = prop.getType();
				if (prop.getType() == null) {
					logger.trace("Class type for {} is being set to a String", jsonEntry.getKey());
					classType = String.class;
				}
				Object rawValue = getRawPropValue(classType, jsonEntry.getValue());
				
				// The property is matched by name and the value is cast to Date, so
				// getRawPropValue must return a Date for this property's type or the cast throws.
				if ("eventTime".equals(prop.getName())) {
					eventTime = (Date)rawValue;
				}
				
				// The raw cast pairs a value of unchecked type with a wildcard Property so that it
				// can be stored in the set.
				PropertyValue propValue = new PropertyValue((Property)prop, rawValue);
				propertySet.set(propValue);
			}
			logger.trace("Deserialized propertySet: {}", propertySet);
			// Uses the current time when "values" has no eventTime entry.
			return new EventData(eventTime != null ? eventTime.getTime() : System.currentTimeMillis(), propertySet);
		}

		return null;
	}
}

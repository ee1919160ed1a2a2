/*
 * Gson adapter that turns an Ignition BasicAlarmEvent into a JSON object and back. serialize
 * writes the id, paths, priority, notes, the active, ack and clear event data, the cleared and
 * acked flags, and a "values" object in which each property is encoded by the inherited
 * getJsonValue. deserialize reads the same keys. It builds the event from id, sourcePath,
 * displayPath, priority and notes, then replays active, ack and clear data in that order, then
 * restores properties through the inherited getRawPropValue and getProperty. The static logger is
 * shared with the superclass through the constructor.
 */
package com.valsaria.mqtt.common.model.gson;

import com.valsaria.mqtt.common.gateway.agent.alarm.AbstractAlarmAdapter;
import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.StringPath;
import com.inductiveautomation.ignition.common.alarming.AlarmPriority;
import com.inductiveautomation.ignition.common.alarming.BasicAlarmEvent;
import com.inductiveautomation.ignition.common.alarming.EventData;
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
import java.util.Collection;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAlarmEventAdapter extends AbstractAlarmAdapter implements JsonDeserializer<BasicAlarmEvent>, JsonSerializer<BasicAlarmEvent> {

	/**
	 * This is static so it already exists when the constructor hands it to super.
	 */
	private static Logger logger = LoggerFactory.getLogger(BasicAlarmEventAdapter.class.getName());
	
	public BasicAlarmEventAdapter() {
		super(logger);
	}
	
	@Override
	public BasicAlarmEvent deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
			throws JsonParseException {

		logger.debug("JSON Element: {} with type={}", jsonElement, type);

		JsonObject basicAlarmEventJsonObject = jsonElement.getAsJsonObject();

		// Each field goes through the context so that adapters registered for these types apply. A
		// missing key passes null to the context.
		UUID id = context.deserialize(basicAlarmEventJsonObject.get("id"), UUID.class);
		QualifiedPath source = context.deserialize(basicAlarmEventJsonObject.get("sourcePath"), QualifiedPath.class);
		StringPath displayPath = context.deserialize(basicAlarmEventJsonObject.get("displayPath"), StringPath.class);
		AlarmPriority priority = context.deserialize(basicAlarmEventJsonObject.get("priority"), AlarmPriority.class);
		String notes = context.deserialize(basicAlarmEventJsonObject.get("notes"), String.class);

		BasicAlarmEvent basicAlarmEvent = new BasicAlarmEvent(id, source, displayPath, priority, notes);

		// Event data is applied in the order active, then acknowledge, then clear. A ref
		// serialized from null data is JsonNull, which fails isJsonObject and is skipped.
		if (basicAlarmEventJsonObject.has("activeDataRef")) {
			JsonElement activeDataJson = basicAlarmEventJsonObject.get("activeDataRef");
			if (activeDataJson.isJsonObject()) {
				JsonObject activeJsonObj = activeDataJson.getAsJsonObject();

				// Accepts the EventData either directly or wrapped under "value". A "value" that
				// is not an object throws IllegalStateException, and nothing here catches it. Only
				// an object with a "values" key is turned into EventData.
				if (activeJsonObj.has("value")) {
					activeJsonObj = activeJsonObj.get("value").getAsJsonObject();
				}
				if (activeJsonObj.has("values")) {
					EventData activeData = context.deserialize(activeJsonObj, EventData.class);
					logger.debug("Got activeData: {}", activeData);
					basicAlarmEvent.active(activeData);
				}
			}
		}

		if (basicAlarmEventJsonObject.has("ackDataRef")) {
			JsonElement ackDataJson = basicAlarmEventJsonObject.get("ackDataRef");
			if (ackDataJson.isJsonObject()) {
				JsonObject ackJsonObj = ackDataJson.getAsJsonObject();

				if (ackJsonObj.has("value")) {
					ackJsonObj = ackJsonObj.get("value").getAsJsonObject();
				}
				if (ackJsonObj.has("values")) {
					EventData ackData = context.deserialize(ackJsonObj, EventData.class);
					logger.debug("Got ackData: {}", ackData);
					basicAlarmEvent.acknowledge(ackData);
				}
			}
		}

		if (basicAlarmEventJsonObject.has("clearDataRef")) {
			JsonElement clearDataJson = basicAlarmEventJsonObject.get("clearDataRef");
			if (clearDataJson.isJsonObject()) {
				JsonObject clearJsonObj = clearDataJson.getAsJsonObject();

				if (clearJsonObj.has("value")) {
					clearJsonObj = clearJsonObj.get("value").getAsJsonObject();
				}
				if (clearJsonObj.has("values")) {
					EventData clearData = context.deserialize(clearJsonObj, EventData.class);
					logger.debug("Got clearData: {}", clearData);
					basicAlarmEvent.clear(clearData);
				}
			}
		}
				
		// Each property entry is either an object whose "type" holds a Java class name, which is
		// resolved with Class.forName and decoded by getRawPropValue, or a bare JSON boolean.
		// Other primitives and nulls are skipped without logging.
		if (basicAlarmEventJsonObject.has("values")) {
			JsonObject valuesObject = basicAlarmEventJsonObject.get("values").getAsJsonObject();
			
			logger.debug("Values: {}", valuesObject);
			
			for (String key : valuesObject.keySet()) {

				JsonObject propObject = null;
				try {
					if (valuesObject.get(key).isJsonObject()) {
						propObject = valuesObject.get(key).getAsJsonObject();
						
						String javaClassType = propObject.get("type").getAsString();
						Object rawValue = getRawPropValue(Class.forName(javaClassType), propObject);
						
						Property<?> prop = getProperty(key);
						logger.trace("Deserialized {}: {}", prop, rawValue);
						
						basicAlarmEvent.set(new PropertyValue(prop, rawValue));
					} else if (valuesObject.get(key).isJsonPrimitive() && valuesObject.get(key).getAsJsonPrimitive().isBoolean()) {
						boolean booleanValue = valuesObject.get(key).getAsJsonPrimitive().getAsBoolean();

						Property<?> prop = getProperty(key);
						logger.trace("Deserialized boolean {}: {}", prop, booleanValue);
						basicAlarmEvent.set(new PropertyValue(prop, booleanValue));
					}
				} catch (Exception e)  {
					logger.error("Failed to deserialize: {}", propObject, e);
				}
			}
		}
		
		logger.debug("basicAlarmEvent: {}", basicAlarmEvent);

		return basicAlarmEvent;
	}

	@Override
	public JsonElement serialize(BasicAlarmEvent basicAlarmEvent, Type type, JsonSerializationContext jsonSerializationContext) {

		logger.debug("Serializing Basic Alarm Event for {}: {}", getSource(), basicAlarmEvent);
		JsonObject rootJsonObject = new JsonObject();

		rootJsonObject.add("activeDataRef", jsonSerializationContext.serialize(basicAlarmEvent.getActiveData()));
		rootJsonObject.add("ackDataRef", jsonSerializationContext.serialize(basicAlarmEvent.getAckData()));
		rootJsonObject.add("clearDataRef", jsonSerializationContext.serialize(basicAlarmEvent.getClearedData()));
		// cleared and acked are written as flags only. deserialize does not read them and rebuilds
		// that state from the data refs.
		rootJsonObject.add("cleared", jsonSerializationContext.serialize(basicAlarmEvent.isCleared()));
		rootJsonObject.add("acked", jsonSerializationContext.serialize(basicAlarmEvent.isAcked()));
		rootJsonObject.add("id", jsonSerializationContext.serialize(basicAlarmEvent.getId()));
		rootJsonObject.add("sourcePath", jsonSerializationContext.serialize(basicAlarmEvent.getSource()));
		rootJsonObject.add("displayPath", jsonSerializationContext.serialize(basicAlarmEvent.getDisplayPath()));
		rootJsonObject.add("notes", jsonSerializationContext.serialize(basicAlarmEvent.getNotes()));
		rootJsonObject.add("priority", jsonSerializationContext.serialize(basicAlarmEvent.getPriority()));

		// A property with a null value is left out of "values", so it is absent after a round
		// trip. The "values" key is omitted only when getProperties returns null.
		Collection<Property<?>> properties = basicAlarmEvent.getProperties();
		if (properties != null) {
			JsonObject propsJsonObject = new JsonObject();
			for (Property<?> prop : properties) {
				logger.trace("Attempting serialization for {} - property '{}': {}", getSource(), prop.getName(), basicAlarmEvent.get(prop));
				
				Object rawValue = basicAlarmEvent.get(prop);
				if (rawValue != null) {
					// The encoding is chosen from the runtime class of the value, not from the
					// property's declared type.
					JsonElement propJsonObject = getJsonValue(rawValue.getClass(), rawValue);
					
					logger.trace("Serialized {}: '{}' from: {}", prop.getName(), propJsonObject, basicAlarmEvent.get(prop));
					
					propsJsonObject.add(prop.getName(), propJsonObject);
				} else {
					logger.debug("Failed to serialize: {}", prop.getName());
				}
			}
			rootJsonObject.add("values", propsJsonObject);
		}
		
		logger.debug("Serialized event data - converted EventData={} to JSON={}", basicAlarmEvent, rootJsonObject);

		return rootJsonObject;
	}
}

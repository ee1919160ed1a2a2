/*
 * Converts Ignition QualifiedPath values to and from a JSON form that holds a "parts" array of
 * small objects. Gson calls deserialize, which hands the element to getQualifiedPath. That method
 * walks the parts in order and feeds each one into a QualifiedPath.Builder, chosen by the key it
 * carries. getJsonElement goes the other way: it writes each part as an object keyed by the part
 * id, with a JSON primitive picked by the value's Java type. Both static methods work without a
 * Gson instance, and the class keeps no state beyond its logger.
 */
package com.valsaria.mqtt.common.gateway.agent.alarm;

import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.gson.JsonArray;
import com.inductiveautomation.ignition.common.gson.JsonDeserializationContext;
import com.inductiveautomation.ignition.common.gson.JsonDeserializer;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonParseException;
import com.inductiveautomation.ignition.common.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the deserializing side is implemented here; JSON output comes from calling getJsonElement
 * directly.
 */
public class QualifiedPathAdapter implements JsonDeserializer<QualifiedPath> {

	private static Logger logger = LoggerFactory.getLogger(QualifiedPathAdapter.class.getName());
	
	@Override
	public QualifiedPath deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jdc)
			throws JsonParseException {
		logger.debug("deserializing - jsonElement: {} with type={}", jsonElement.toString(), type);
		return getQualifiedPath(jsonElement);
	}

	/**
	 * The input must be an object with a "parts" array whose entries are objects. A missing array
	 * or a non-object entry makes the Gson accessors throw rather than return a partial path.
	 */
	public static QualifiedPath getQualifiedPath(JsonElement jsonElement) {
		logger.debug("Getting QualifiedPath from: {}",jsonElement);
		JsonObject jsonQualifiedPath = jsonElement.getAsJsonObject();
		JsonArray jsonParts = jsonQualifiedPath.getAsJsonArray("parts");
		
		QualifiedPath.Builder builder = new QualifiedPath.Builder();
		for(JsonElement part: jsonParts.asList()) {
			logger.debug("For {} - Part: {}",jsonElement,part);
			JsonObject partJsonObject = part.getAsJsonObject();
			// Keys are tested in a fixed order and only the first match is applied. So
			// compId/value wins over every named key, an entry with both "tag" and "alm" only sets
			// the tag, and an entry with no known key is skipped. Either of compId or value may be
			// absent, and null is passed in its place; e.g. {"value":"x"} calls builder.set(null,
			// "x").
			if(partJsonObject.has("compId") || partJsonObject.has("value")) {
				String compId = partJsonObject.get("compId") != null ? partJsonObject.get("compId").getAsString() : null;
				String value = partJsonObject.get("value") != null ? partJsonObject.get("value").getAsString() : null;
				builder.set(compId, value);
			} else if(partJsonObject.has("mid")) {
				// getAsString also accepts numeric or boolean primitives and returns their text,
				// so {"mid":5} sets the machine to "5".
				builder.setMachine(partJsonObject.get("mid").getAsString());
			} else if(partJsonObject.has("sys")) {
				builder.setSystem(partJsonObject.get("sys").getAsString());
			} else if(partJsonObject.has("drv")) {
				builder.setDriver(partJsonObject.get("drv").getAsString());
			} else if(partJsonObject.has("tag")) {
				builder.setTag(partJsonObject.get("tag").getAsString());
			} else if(partJsonObject.has("alm")) { 
				builder.setAlarm(partJsonObject.get("alm").getAsString());
			} else if(partJsonObject.has("evt")) {
				builder.setEvent(partJsonObject.get("evt").getAsString());
			} else if(partJsonObject.has("prov")) {
				builder.setProvider(partJsonObject.get("prov").getAsString());
			} else if(partJsonObject.has("usr")) {
				builder.setUser(partJsonObject.get("usr").getAsString());
			} else if(partJsonObject.has("usr-prov")) {
				builder.setUserProfile(partJsonObject.get("usr-prov").getAsString());
			} else if(partJsonObject.has("prop")) {
				builder.setProperty(partJsonObject.get("prop").getAsString());
			} else if(partJsonObject.has("source")) {
				builder.setSource(partJsonObject.get("source").getAsString());
			} else if(partJsonObject.has("project")) {
				builder.setProject(partJsonObject.get("project").getAsString());
			}
		}
			
		QualifiedPath qualifiedPath = builder.build();
		logger.debug("Returning QualifiedPath: {}",qualifiedPath);
		return qualifiedPath;
	}

	/**
	 * Writes one object per part, in path order, keyed by the part id. E.g. a part with id "tag"
	 * and value "Motor" becomes {"tag":"Motor"}, which getQualifiedPath reads back through setTag.
	 */
	public static JsonElement getJsonElement(QualifiedPath qualifiedPath) {
		logger.debug("Getting JSON from QualifiedPath: {}",qualifiedPath.toString());
		JsonObject jsonObject = new JsonObject();
		JsonArray partsArray = new JsonArray();
		jsonObject.add("parts", partsArray);

		for (int i = 0; i < qualifiedPath.getPathLength(); i++) {
			QualifiedPath.Part part = qualifiedPath.getPart(i);
			logger.trace("part.getId(): {}",part.getId());
			logger.trace("part.getValue(): {}",part.getValue());
			JsonObject partObject = new JsonObject();
			// The object is added to the array before it is filled. A part with a null id
			// therefore still leaves an empty {} in the array, and getQualifiedPath passes over it
			// because it has no known key.
			partsArray.add(partObject);
			if (part.getId() == null) {
				logger.debug("Found null ID with value: {}",part.getValue());
			} else if (part.getValue() == null) {
				partObject.add(part.getId(), new JsonPrimitive(""));
			} else if (Boolean.class.isAssignableFrom(part.getValue().getClass())) {
				partObject.add(part.getId(), new JsonPrimitive((Boolean) part.getValue()));
			} else if (Byte.class.isAssignableFrom(part.getValue().getClass())) {
				partObject.add(part.getId(), new JsonPrimitive((Byte) part.getValue()));
			} else if (Short.class.isAssignableFrom(part.getValue().getClass())) {
				partObject.add(part.getId(), new JsonPrimitive((Short) part.getValue()));
			} else if (Integer.class.isAssignableFrom(part.getValue().getClass())) {
				partObject.add(part.getId(), new JsonPrimitive((Integer) part.getValue()));
			} else if (Long.class.isAssignableFrom(part.getValue().getClass())) {
				partObject.add(part.getId(), new JsonPrimitive((Long) part.getValue()));
			} else if (Float.class.isAssignableFrom(part.getValue().getClass())) {
				partObject.add(part.getId(), new JsonPrimitive((Float) part.getValue()));
			} else if (Double.class.isAssignableFrom(part.getValue().getClass())) {
				partObject.add(part.getId(), new JsonPrimitive((Double) part.getValue()));
			} else if (String.class.isAssignableFrom(part.getValue().getClass())) {
				partObject.add(part.getId(), new JsonPrimitive((String) part.getValue()));
			} else if (Date.class.isAssignableFrom(part.getValue().getClass())) {
				partObject.add(part.getId(), new JsonPrimitive(((Date) part.getValue()).getTime()));
			} else {
				logger.warn("Unhandled type for '{}' with {} - changing to String type", part.getId(), part.getValue().getClass());
				partObject.add(part.getId(), new JsonPrimitive(part.getValue().toString()));
			}
		}

		return jsonObject;
	}
}

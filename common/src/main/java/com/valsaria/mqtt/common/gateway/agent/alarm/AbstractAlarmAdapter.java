/*
 * Converts alarm property values between Java objects and a JSON object of the form {"type": class
 * name, "value": ...}, and resolves property names to alarm property definitions. getJsonValue
 * encodes a value from its declared class. getRawPropValue decodes using the class the caller
 * expects, and for String and other Serializable classes it hands off to handleSpecifiedType,
 * which reads the stored "type" name and rebuilds the value only for classes that isSupportedType
 * allows. The source string is the only mutable state and appears only in log messages. Decoding
 * problems are logged and give null instead of throwing.
 */
package com.valsaria.mqtt.common.gateway.agent.alarm;

import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.alarming.AlarmPriority;
import com.inductiveautomation.ignition.common.alarming.config.AlarmMode;
import com.inductiveautomation.ignition.common.alarming.config.AlarmModeProperties;
import com.inductiveautomation.ignition.common.alarming.config.BasicAlarmProperty;
import com.inductiveautomation.ignition.common.alarming.config.CommonAlarmProperties;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.common.gson.JsonPrimitive;
import com.inductiveautomation.ignition.common.sqltags.model.types.AlertAckMode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DeadbandMode;
import com.inductiveautomation.ignition.common.sqltags.model.types.TimestampSource;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Date;

import org.slf4j.Logger;

public abstract class AbstractAlarmAdapter {

    private final Logger logger;
    /**
     * Stays "unknown" until setSource is called; it only labels log output.
     */
    private String source = "unknown";

    protected AbstractAlarmAdapter(Logger logger) {
        this.logger = logger;
    }

    protected String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Searches AlarmModeProperties first and CommonAlarmProperties second, so a name present in
     * both resolves to the mode property. A name found in neither gets a new BasicAlarmProperty
     * that carries only that name, so callers get a non-null result for unknown names too; null
     * comes back only when an exception is thrown during the search.
     */
    protected Property<?> getProperty(String propertyName) {
        try {
            for (Property<?> prop : AlarmModeProperties.values()) {
                if (prop.getName().equals(propertyName)) {
                    logger.trace("AlarmModeProperties - JsonObject: {}", propertyName);
                    return prop;
                }
            }

            for (Property<?> prop : CommonAlarmProperties.values()) {
                if (prop.getName().equals(propertyName)) {
                    logger.trace("CommonAlarmProperties - JsonObject: {}", propertyName);
                    return prop;
                }
            }

            BasicAlarmProperty<?> alarmProperty = new BasicAlarmProperty<>();
            alarmProperty.setName(propertyName);
            return alarmProperty;

        } catch (Exception e) {
            logger.error("Failed to deserialize {}", propertyName, e);
        }
        return null;
    }

    /**
     * The chain of isAssignableFrom checks is tried in order and the first match wins. For
     * example, Integer 5 becomes {"type":"java.lang.Integer","value":5}. Numbers and booleans are
     * stored as JSON primitives, Date as epoch milliseconds, and the enum-like types as their
     * toString text.
     */
    protected JsonElement getJsonValue(Class<?> type, Object rawValue) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("type", new JsonPrimitive(type.getName()));

        // Null is written as an empty-string value. On decoding, the Boolean branch turns this
        // into null, and numeric branches may throw a NumberFormatException that getRawPropValue
        // absorbs.
        if (rawValue == null) {
            jsonObject.add("value", new JsonPrimitive(""));
            return jsonObject;
        }

        if (Boolean.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive((Boolean)rawValue));
            return jsonObject;
        } else if (Byte.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive((Byte)rawValue));
            return jsonObject;
        } else if (Short.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive((Short)rawValue));
            return jsonObject;
        } else if (Integer.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive((Integer)rawValue));
            return jsonObject;
        } else if (Long.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive((Long)rawValue));
            return jsonObject;
        } else if (Float.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive((Float)rawValue));
            return jsonObject;
        } else if (Double.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive((Double)rawValue));
            return jsonObject;
        } else if (String.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive((String)rawValue));
            return jsonObject;
        } else if (Date.class.isAssignableFrom(type)) {
            // Stored as milliseconds since the epoch; getRawPropValue and handleSpecifiedType
            // rebuild it with the Date(long) constructor.
            jsonObject.add("value", new JsonPrimitive(((Date)rawValue).getTime()));
            return jsonObject;
        } else if (QualifiedPath.class.isAssignableFrom(type)) {
            // Encoding of the path is delegated to QualifiedPathAdapter, whose getQualifiedPath
            // reverses it when decoding.
            jsonObject.add("value", QualifiedPathAdapter.getJsonElement((QualifiedPath) rawValue));
            return jsonObject;
        } else if (AlertAckMode.class.isAssignableFrom(type)) {
            // The enum-like values below are stored as toString text. handleSpecifiedType maps
            // AlarmMode through a fixed label table and decodes the others with valueOf, which
            // needs the text to equal a constant name.
            jsonObject.add("value", new JsonPrimitive(((AlertAckMode)rawValue).toString()));
            return jsonObject;
        } else if (AlarmMode.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive(((AlarmMode)rawValue).toString()));
            return jsonObject;
        } else if (AlarmPriority.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive(((AlarmPriority)rawValue).toString()));
            return jsonObject;
        } else if (TimestampSource.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive(((TimestampSource)rawValue).toString()));
            return jsonObject;
        } else if (DeadbandMode.class.isAssignableFrom(type)) {
            jsonObject.add("value", new JsonPrimitive(((DeadbandMode)rawValue).toString()));
            return jsonObject;
        } else {
            // Callers receive null for any class outside this chain and must handle it.
            logger.warn("Unhandled type '{}' for {} with rawValue={} - returning null", type, source, rawValue);
            return null;
        }
    }

    /**
     * The klass argument is the type the caller expects, not the stored "type" field. The boxed
     * numeric, Boolean, Date and QualifiedPath branches read "value" directly. String and any
     * other Serializable class go through handleSpecifiedType, so a String-typed property can come
     * back as, for example, a Date if that is what was stored. The Serializable check must stay
     * after the boxed and String checks because those classes are Serializable too.
     */
    protected Object getRawPropValue(Class<?> klass, JsonElement jsonElementValue) {
        logger.trace("Handling '{}' for {} with class={}", jsonElementValue, source, klass);

        // Returns null for a missing element or an object without a "value" member. A non-object
        // element passes this guard and then fails in getAsJsonObject, which the generic catch
        // turns into null.
        if (jsonElementValue == null || (jsonElementValue.isJsonObject() && (jsonElementValue.getAsJsonObject() == null || jsonElementValue.getAsJsonObject().get("value") == null))) {
            return null;
        }

        try {
            if (Boolean.class.isAssignableFrom(klass)) {
                // The value is read as text so that both JSON true and "true" are accepted. An
                // empty string, the encoding of null, gives null. Any other text that is not
                // "true" (case-insensitive) gives false.
                String booleanText = jsonElementValue.getAsJsonObject().get("value").getAsString();
                return booleanText.isEmpty() ? null : Boolean.valueOf(booleanText);
            } else if (Byte.class.isAssignableFrom(klass)) {
                return jsonElementValue.getAsJsonObject().get("value").getAsByte();
            } else if (Short.class.isAssignableFrom(klass)) {
                return jsonElementValue.getAsJsonObject().get("value").getAsShort();
            } else if (Integer.class.isAssignableFrom(klass)) {
                return jsonElementValue.getAsJsonObject().get("value").getAsInt();
            } else if (Long.class.isAssignableFrom(klass)) {
                return jsonElementValue.getAsJsonObject().get("value").getAsLong();
            } else if (Float.class.isAssignableFrom(klass)) {
                return jsonElementValue.getAsJsonObject().get("value").getAsFloat();
            } else if (Double.class.isAssignableFrom(klass)) {
                return jsonElementValue.getAsJsonObject().get("value").getAsDouble();
            } else if (String.class.isAssignableFrom(klass)) {
                return handleSpecifiedType(jsonElementValue);
            } else if (Date.class.isAssignableFrom(klass)) {
                return new Date(jsonElementValue.getAsJsonObject().get("value").getAsLong());
            } else if (QualifiedPath.class.isAssignableFrom(klass)) {
                return QualifiedPathAdapter.getQualifiedPath(jsonElementValue.getAsJsonObject().get("value"));
            } else if (Serializable.class.isAssignableFrom(klass)) {
                return handleSpecifiedType(jsonElementValue);
            } else {
                // The fallback returns the JSON text of the whole element, including its "type"
                // member, not just the value.
                logger.warn("Unhandled type '{}' for {} - returning as a String: {}", klass, source, jsonElementValue.toString());
                return jsonElementValue.toString();
            }
        } catch (NumberFormatException nfe) {
            // A message containing "empty String" is taken to mean an encoded null, so null is
            // returned without logging.
            if (nfe.getMessage() != null && nfe.getMessage().contains("empty String")) {
                return null; // Ignore this
            }
            // The stack trace is attached only when debug logging is on.
            if (logger.isDebugEnabled()) {
                logger.error("Unhandled type '{}' for {} - returning as null: {}", klass, source, jsonElementValue.toString(), nfe);
            } else {
                logger.error("Unhandled type '{}' for {} - returning as null: {} - turn this logger to TRACE for additional details", klass, source, jsonElementValue.toString());
            }
            return null;
        } catch (Exception e) {
            if (NumberFormatException.class.isAssignableFrom(e.getClass()) &&
                    e.getMessage() != null &&
                    e.getMessage().contains("empty String")) {
                return null; // Ignore this
            }
            if (logger.isDebugEnabled()) {
                logger.error("Unhandled type '{}' for {} - returning as null: {}", klass, source, jsonElementValue.toString(), e);
            } else {
                logger.error("Unhandled type '{}' for {} - returning as null: {} - turn this logger to TRACE for additional details", klass, source, jsonElementValue.toString());
            }
            return null;
        }
    }

    /**
     * Uses the class name stored in "type", not the caller's expected class. For example,
     * {"type":"java.util.Date","value":1000} goes through the Date(long) constructor and gives new
     * Date(1000). Any failure, such as an unknown class, an unknown enum name or a reflective
     * error, is logged and returns null.
     */
    protected Object handleSpecifiedType(JsonElement jsonElementValue) {
        String className = jsonElementValue.getAsJsonObject().get("type").getAsString();
        try {
            logger.debug("Using className={} for {} to handle {}", className, source, jsonElementValue);
            // Passing false loads the class without running its static initialisers; the class is
            // checked against the allowed list before anything is built from it.
            Class clazz = Class.forName(className, false, AbstractAlarmAdapter.class.getClassLoader());
            // The allowed-list check runs before any reflective construction, so constructors are
            // only invoked on the listed classes.
            if (!isSupportedType(clazz)) {
                logger.error("Unsupported type '{}' for {} - returning as null: {}", className, source, jsonElementValue);
                return null;
            }
            if (Date.class.isAssignableFrom(clazz)) {
                Constructor<?> constructor = clazz.getConstructor(long.class);
                return constructor.newInstance(jsonElementValue.getAsJsonObject().get("value").getAsLong());
            } else if (Integer.class.isAssignableFrom(clazz)) {
                return jsonElementValue.getAsJsonObject().get("value").getAsInt();
            } else if (AlertAckMode.class.isAssignableFrom(clazz)) {
                // Enum.valueOf needs the exact constant name; any other text throws
                // IllegalArgumentException, which ends in the catch below with null.
                return (AlertAckMode) Enum.valueOf(clazz, jsonElementValue.getAsJsonObject().get("value").getAsString());
            } else if (AlarmMode.class.isAssignableFrom(clazz)) {
                // Display labels are mapped to constants; for example, "Above Setpoint" becomes
                // AboveValue. A label not in this table returns null without logging.
                String alarmMode = jsonElementValue.getAsJsonObject().get("value").getAsString();
                if ("Equal".equals(alarmMode)) {
                    return AlarmMode.Equality;
                } else if ("Not Equal".equals(alarmMode)) {
                    return AlarmMode.Inequality;
                } else if ("Above Setpoint".equals(alarmMode)) {
                    return AlarmMode.AboveValue;
                } else if ("Below Setpoint".equals(alarmMode)) {
                    return AlarmMode.BelowValue;
                } else if ("Between Setpoints".equals(alarmMode)) {
                    return AlarmMode.BetweenValues;
                } else if ("Outside Setpoints".equals(alarmMode)) {
                    return AlarmMode.OutsideValues;
                } else if ("Out of Range".equals(alarmMode)) {
                    return AlarmMode.OutOfEngRange;
                } else if ("Bad Quality".equals(alarmMode)) {
                    return AlarmMode.BadQuality;
                } else if ("Any Change".equals(alarmMode)) {
                    return AlarmMode.AnyChange;
                } else if ("Bit State".equals(alarmMode)) {
                    return AlarmMode.Bit;
                } else if ("On Condition".equals(alarmMode)) {
                    return AlarmMode.OnCondition;
                } else {
                    return null;
                }
            } else if (AlarmPriority.class.isAssignableFrom(clazz)) {
                return (AlarmPriority) Enum.valueOf(clazz, jsonElementValue.getAsJsonObject().get("value").getAsString());
            } else if (TimestampSource.class.isAssignableFrom(clazz)) {
                return TimestampSource.valueOf(jsonElementValue.getAsJsonObject().get("value").getAsString());
            } else if (DeadbandMode.class.isAssignableFrom(clazz)) {
                return DeadbandMode.valueOf(jsonElementValue.getAsJsonObject().get("value").getAsString());
            }
            else {
                // Reached by the remaining allowed classes, namely String and the boxed Boolean,
                // Byte, Short, Long, Float and Double, which are built through their String
                // constructor. For example, type "java.lang.Double" with value "2.5" yields 2.5.
                Constructor<?> constructor = clazz.getConstructor(String.class);
                return constructor.newInstance(jsonElementValue.getAsJsonObject().get("value").getAsString());
            }
        } catch (Exception e) {
            logger.error("Failed to instantiate class for {}", jsonElementValue, e);
        }
        return null;
    }

    /**
     * Date and the enum types are matched with isAssignableFrom, so their subclasses also pass.
     * String and the boxed types must match exactly.
     */
    private static boolean isSupportedType(Class<?> clazz) {
        return Date.class.isAssignableFrom(clazz)
                || AlertAckMode.class.isAssignableFrom(clazz)
                || AlarmMode.class.isAssignableFrom(clazz)
                || AlarmPriority.class.isAssignableFrom(clazz)
                || TimestampSource.class.isAssignableFrom(clazz)
                || DeadbandMode.class.isAssignableFrom(clazz)
                || clazz == String.class
                || clazz == Boolean.class
                || clazz == Byte.class
                || clazz == Short.class
                || clazz == Integer.class
                || clazz == Long.class
                || clazz == Float.class
                || clazz == Double.class;
    }
}

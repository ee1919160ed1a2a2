/*
 * Converts records to and from Sparkplug B metrics and to and from nested plain maps, and maps
 * record basic types to and from Ignition data types. On the way out, a record becomes a
 * String-typed metric whose property set holds one nested set per field, keyed by field name, with
 * "fieldValue" and optionally "fieldProperties". recordsFromPayload reads that same layout back,
 * so both directions must agree on these key strings. The map form uses "type", "timestamp" and
 * "fields" for a record, and "name", "value" and "properties" for a field, with each value stored
 * as an integer type code plus a raw value. All methods are static and share no state beyond the
 * logger.
 */
package com.valsaria.mqtt.common.util;

import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.common.sparkplug.model.record.Value;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.google.common.collect.ImmutableMap;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordUtils {
    private static Logger logger = LoggerFactory.getLogger(RecordUtils.class.getName());
    public static final String RECORD_KEY_GROUP = "group";
    public static final String RECORD_KEY_EDGE_NODE = "edge";
    public static final String RECORD_KEY_DEVICE = "device";
    public static final String RECORD_KEY = "record";
    public static final String RECORD_KEY_TYPE = "type";
    public static final String RECORD_KEY_TIMESTAMP = "timestamp";
    public static final String RECORD_KEY_FIELDS = "fields";
    public static final String FIELD_KEY_NAME = "name";
    public static final String FIELD_KEY_DATATYPE = "datatype";
    public static final String FIELD_KEY_VALUE = "value";
    public static final String FIELD_KEY_PROPERTIES = "properties";
    public static final String PROPERTY_KEY_TYPE = "type";
    public static final String PROPERTY_KEY_VALUE = "value";
    /**
     * Key for each field's value inside its nested property set; the converters below use the same
     * string as a literal, so the two must stay equal.
     */
    public static final String PROPERTY_SET_FIELD_VALUE = "fieldValue";
    public static final String PROPERTY_SET_FIELD_PROP = "fieldProperties";

    public static Metric recordToMetric(Record record) throws SparkplugInvalidTypeException {
        // The metric is named after the record type and carries a null String value, so all field
        // content travels in its properties; the timestamp is copied unchanged.
        return (new Metric.MetricBuilder(record.getType(), MetricDataType.String, null)).timestamp(record.getTimestamp()).properties(fieldsToPropertySet(record.getFields())).createMetric();
    }

    private static PropertySet fieldsToPropertySet(Collection<Field> fields) throws SparkplugInvalidTypeException {
        // A TreeMap keeps the encoded fields ordered by field name rather than in the collection's
        // order.
        PropertySet.PropertySetBuilder builder = new PropertySet.PropertySetBuilder(new TreeMap());
        Iterator<Field> fieldIterator = fields.iterator();

        while(fieldIterator.hasNext()) {
            Field field = fieldIterator.next();
            PropertySet.PropertySetBuilder propertyBuilder = new PropertySet.PropertySetBuilder(new TreeMap());
            // Every field must have a non-null Value, because this trace call reads its type
            // before any conversion.
            logger.trace("Converting Field {}::{}::{} to Property", new Object[]{field.getName(), field.getValue().getType(), field.getValue().getValue()});
            propertyBuilder.addProperty("fieldValue", valueToPropertyValue(field.getValue()));
            // Null or empty properties are left out entirely, so propertySetToField later decodes
            // such a field with an empty map, not null.
            if (field.getProperties() != null && !field.getProperties().isEmpty()) {
                propertyBuilder.addProperty("fieldProperties", new PropertyValue(PropertyDataType.PropertySet, propertiesToPropertySet(field.getProperties())));
            }

            builder.addProperty(field.getName(), new PropertyValue(PropertyDataType.PropertySet, propertyBuilder.createPropertySet()));
        }

        return builder.createPropertySet();
    }

    private static PropertySet propertiesToPropertySet(Map<String, Value> properties) throws SparkplugInvalidTypeException {
        PropertySet.PropertySetBuilder builder = new PropertySet.PropertySetBuilder(new TreeMap());
        Iterator<Map.Entry<String, Value>> entryIterator = properties.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Value> entry = entryIterator.next();
            builder.addProperty(entry.getKey(), valueToPropertyValue(entry.getValue()));
        }

        return builder.createPropertySet();
    }

    private static PropertyValue valueToPropertyValue(Value value) throws SparkplugInvalidTypeException {
        // The BasicType integer code is reused as a Sparkplug property type code, so a type
        // survives only if both enumerations give it the same number.
        return new PropertyValue(PropertyDataType.fromInteger(value.getType().toIntValue()), value.getValue());
    }

    /**
     * Metric order is kept, and every metric must have the layout recordToMetric produces, or the
     * casts in propertySetToFields fail.
     */
    public static List<Record> recordsFromPayload(SparkplugBPayload payload) {
        return (List)payload.getMetrics().stream().map((metric) -> {
            return metricToRecord(metric);
        }).collect(Collectors.toList());
    }

    private static Record metricToRecord(Metric metric) {
        // The metric's own data type and value are ignored; only its name, timestamp and
        // properties are used.
        return (new Record.RecordBuilder(metric.getName(), metric.getTimestamp())).fields(propertySetToFields(metric.getProperties())).createRecord();
    }

    private static List<Field> propertySetToFields(PropertySet propertySet) {
        return (List)propertySet.entrySet().stream().map((entry) -> {
            // Each top-level property must hold a nested PropertySet, otherwise this cast throws
            // ClassCastException.
            return propertySetToField(entry.getKey(), (PropertySet)((PropertyValue)entry.getValue()).getValue());
        }).collect(Collectors.toList());
    }

    private static Field propertySetToField(String name, PropertySet valueSet) {
        // "fieldValue" must be present, or get returns null and the call on it throws. For
        // example, a set with only fieldValue of Int32 code and 5 decodes to Value(Int32, 5) with
        // an empty properties map.
        return (new Field.FieldBuilder(name, new Value(BasicType.fromInteger(((PropertyValue)valueSet.get("fieldValue")).getType().toIntValue()), ((PropertyValue)valueSet.get("fieldValue")).getValue()))).properties(valueSet.containsKey("fieldProperties") ? propertySetToProperties((PropertySet)((PropertyValue)valueSet.get("fieldProperties")).getValue()) : new HashMap()).createField();
    }

    private static Map<String, Value> propertySetToProperties(PropertySet propertySet) {
        return (Map)propertySet.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, (entry) -> {
            return propertyValueToValue((PropertyValue)entry.getValue());
        }));
    }

    private static Value propertyValueToValue(PropertyValue propertyValue) {
        return new Value(BasicType.fromInteger(propertyValue.getType().toIntValue()), propertyValue.getValue());
    }

    /**
     * The argument must be a Map with a String "type", a Date "timestamp" and a List "fields" of
     * field maps; a missing "fields" entry throws NullPointerException and wrong types throw
     * ClassCastException.
     */
    public static Record recordFromObject(Object record) {
        Map<String, Object> map = (Map)record;
        return (new Record.RecordBuilder((String)map.get("type"), (Date)map.get("timestamp"))).fields((List)((List)map.get("fields")).stream().map((field) -> {
            return fieldFromObject(field);
        }).collect(Collectors.toList())).createRecord();
    }

    public static Object recordToObject(Record record) {
        // ImmutableMap.of rejects null values, so the record's type, timestamp and field list must
        // all be non-null.
        return ImmutableMap.of("type", record.getType(), "timestamp", record.getTimestamp(), "fields", record.getFields().stream().map((field) -> {
            return fieldToObject(field);
        }).collect(Collectors.toList()));
    }

    private static Map<String, Value> propertiesFromObject(Object propertiesObject) {
        // Unlike the Sparkplug decoding path, absent properties give null here, not an empty map;
        // each entry must itself be a value map, or valueFromObject fails on it.
        return propertiesObject != null ? (Map)((Map<?, ?>)propertiesObject).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, (entry) -> {
            return valueFromObject(entry.getValue());
        })) : null;
    }

    private static Object propertiesToObject(Map<String, Value> properties) {
        // Null properties yield an empty map, because fieldToObject hands the result to
        // ImmutableMap.of, which rejects null values.
        return properties != null ? properties.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, (entry) -> {
            return valueToObject(entry.getValue());
        })) : new HashMap<>();
    }

    private static Value valueFromObject(Object valueObject) {
        Map<String, Object> valueMap = (Map)valueObject;
        // "type" must be stored as an Integer; a Long or other number type fails this cast.
        return new Value(BasicType.fromInteger((Integer)valueMap.get("type")), valueMap.get("value"));
    }

    private static Object valueToObject(Value value) {
        // A HashMap accepts a null raw value, which ImmutableMap.of would reject.
        Map<String, Object> valueMap = new HashMap(2);
        valueMap.put("type", value.getType().toIntValue());
        valueMap.put("value", value.getValue());
        return valueMap;
    }

    private static Field fieldFromObject(Object fieldObject) {
        Map<String, Object> fieldMap = (Map)fieldObject;
        // A field map without "properties" yields a field whose properties are null.
        return (new Field.FieldBuilder((String)fieldMap.get("name"), valueFromObject(fieldMap.get("value")))).properties(propertiesFromObject(fieldMap.get("properties"))).createField();
    }

    private static Object fieldToObject(Field field) {
        // The name must be non-null for ImmutableMap.of; properties never are, because
        // propertiesToObject turns null into an empty map.
        return ImmutableMap.of("name", field.getName(), "value", valueToObject(field.getValue()), "properties", propertiesToObject(field.getProperties()));
    }

    /**
     * Unsigned types map to the next wider signed type so their range fits, e.g. UInt8 (0..255)
     * exceeds Int1 and becomes Int2. Any BasicType not listed returns null, and a null argument
     * makes the switch throw NullPointerException.
     */
    public static DataType toIgnitionDataType(BasicType type) {
        switch(type) {
            case Int8:
                return DataType.Int1;
            case Int16:
            case UInt8:
                return DataType.Int2;
            case Int32:
            case UInt16:
                return DataType.Int4;
            case Int64:
            case UInt32:
            case UInt64:
                return DataType.Int8;
            case Float:
                return DataType.Float4;
            case Double:
                return DataType.Float8;
            case Boolean:
                return DataType.Boolean;
            case String:
            case Text:
                return DataType.String;
            case DateTime:
                return DataType.DateTime;
            default:
                return null;
        }
    }

    /**
     * This mapping does not exactly reverse toIgnitionDataType: Int2 always returns Int16, so
     * UInt16 goes to Int4 and comes back as Int32, and Text comes back as String. Unmapped types
     * are logged and return null.
     */
    public static BasicType fromIgnitionDataType(DataType type) {
        BasicType retType;
        switch(type) {
            case Int1:
                retType = BasicType.Int8;
                break;
            case Int2:
                retType = BasicType.Int16;
                break;
            case Int4:
                retType = BasicType.Int32;
                break;
            case Int8:
                retType = BasicType.Int64;
                break;
            case Float4:
                retType = BasicType.Float;
                break;
            case Float8:
                retType = BasicType.Double;
                break;
            case Boolean:
                retType = BasicType.Boolean;
                break;
            case String:
                retType = BasicType.String;
                break;
            case DateTime:
                retType = BasicType.DateTime;
                break;
            case Int1Array:
            case Int2Array:
            case Int4Array:
            case Int8Array:
            case Float4Array:
            case Float8Array:
            case BooleanArray:
            case StringArray:
            case DateTimeArray:
                logger.error("Array DataTypes are not supported. Any Array DataTypes must be removed from the tag tree");
                retType = null;
                break;
            default:
                logger.warn("Unsupported Ignition data type {} for the record", type);
                retType = null;
        }

        return retType;
    }

    /**
     * Accepts only Integer, BigInteger or Long. BigInteger.longValue keeps the low 64 bits, so
     * 2^64 becomes 0; any other type, such as Short or Double, throws CirrusException, and null
     * throws NullPointerException from getClass.
     */
    public static Long toLong(Object pythonNumber) throws Exception {
        if (Integer.class.isAssignableFrom(pythonNumber.getClass())) {
            return ((Integer)pythonNumber).longValue();
        } else if (BigInteger.class.isAssignableFrom(pythonNumber.getClass())) {
            return ((BigInteger)pythonNumber).longValue();
        } else if (Long.class.isAssignableFrom(pythonNumber.getClass())) {
            return (Long)pythonNumber;
        } else {
            throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to convert python number " + pythonNumber + " of type " + pythonNumber.getClass() + " to a Long");
        }
    }
}

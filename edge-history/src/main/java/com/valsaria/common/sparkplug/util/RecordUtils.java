/*
 * Converts records to and from two forms: Sparkplug metrics, and plain nested maps and lists. A
 * record becomes a metric named after the record type, with a String datatype and a null value.
 * Its fields go into the metric's property set, keyed by field name. Each field there is a nested
 * set with a "fieldValue" entry and an optional "fieldProperties" set, and recordsFromPayload
 * reads that shape back. The map form uses the "type", "timestamp" and "fields" keys, and each
 * value is stored as an integer type code plus the raw value.
 */
package com.valsaria.common.sparkplug.util;

import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Field.FieldBuilder;
import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.common.sparkplug.model.record.Record.RecordBuilder;
import com.valsaria.common.sparkplug.model.record.Value;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.google.common.collect.ImmutableMap;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.Metric.MetricBuilder;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertySet.PropertySetBuilder;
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
	/**
	 * These three keys make up the top-level map read by recordFromObject and written by
	 * recordToObject.
	 */
	public static final String RECORD_KEY_TYPE = "type";
	public static final String RECORD_KEY_TIMESTAMP = "timestamp";
	public static final String RECORD_KEY_FIELDS = "fields";
	public static final String FIELD_KEY_NAME = "name";
	public static final String FIELD_KEY_DATATYPE = "datatype";
	public static final String FIELD_KEY_VALUE = "value";
	public static final String FIELD_KEY_PROPERTIES = "properties";
	/**
	 * These are the keys of a single value map, where "type" holds the integer code of a
	 * BasicType.
	 */
	public static final String PROPERTY_KEY_TYPE = "type";
	public static final String PROPERTY_KEY_VALUE = "value";
	/**
	 * These are the entry names inside each field's nested property set.
	 */
	public static final String PROPERTY_SET_FIELD_VALUE = "fieldValue";
	public static final String PROPERTY_SET_FIELD_PROP = "fieldProperties";
	
	/**
	 * The record's data travels only in the properties, not in the metric value. An invalid
	 * property type surfaces as SparkplugInvalidTypeException.
	 */
	public static Metric recordToMetric(Record record) throws SparkplugInvalidTypeException {
		
		return new MetricBuilder(record.getType(), MetricDataType.String, null)
				.timestamp(record.getTimestamp())
				.properties(fieldsToPropertySet(record.getFields()))
				.createMetric();
		
	}
	
	/**
	 * Backed by a TreeMap, so entries are ordered by field name and a null name throws. For
	 * example, fields "temp" and "alarm" come out as {alarm:{fieldValue}, temp:{fieldValue,
	 * fieldProperties}}.
	 */
	private static PropertySet fieldsToPropertySet(Collection<Field> fields) throws SparkplugInvalidTypeException {
		
		PropertySetBuilder builder = new PropertySetBuilder(new TreeMap<>());
		
		for(Field field : fields) {
			
			PropertySetBuilder propertyBuilder = new PropertySetBuilder(new TreeMap<>());
			
			logger.trace("Converting Field {}::{}::{} to Property", 
						field.getName(), field.getValue().getType(), field.getValue().getValue());
			
			propertyBuilder.addProperty(PROPERTY_SET_FIELD_VALUE, valueToPropertyValue(field.getValue()));
			
			// Properties that are null or empty are left out. On the way back, propertySetToField
			// turns the missing entry into an empty map, so a null property map comes back as
			// empty.
			if(field.getProperties() != null && !field.getProperties().isEmpty()) {
				
				propertyBuilder.addProperty(PROPERTY_SET_FIELD_PROP, new PropertyValue(PropertyDataType.PropertySet, propertiesToPropertySet(field.getProperties())));
			
			}
			
			builder.addProperty(field.getName(), new PropertyValue(PropertyDataType.PropertySet, propertyBuilder.createPropertySet()));
		
		}
		
		return builder.createPropertySet();
		
	}
	
	private static PropertySet propertiesToPropertySet(Map<String, Value> properties) throws SparkplugInvalidTypeException {
		
		PropertySetBuilder builder = new PropertySetBuilder(new TreeMap<>());
		
		for(Entry<String, Value> entry : properties.entrySet()) {
			
			builder.addProperty(entry.getKey(), valueToPropertyValue(entry.getValue()));
			
		}
		
		return builder.createPropertySet();
		
	}
	
	/**
	 * The type is converted through its integer code, which relies on BasicType and
	 * PropertyDataType sharing the same numbering.
	 */
	private static PropertyValue valueToPropertyValue(Value value) throws SparkplugInvalidTypeException {
		
		return new PropertyValue(PropertyDataType.fromInteger(value.getType().toIntValue()), value.getValue());
		
	}
	
	/**
	 * Keeps the metric order. Every metric must carry properties shaped as recordToMetric writes
	 * them, because each entry is cast to PropertySet and a metric with no properties cannot be
	 * walked.
	 */
	public static List<Record> recordsFromPayload(SparkplugBPayload payload){
		
		return payload.getMetrics()
		.stream()
		.map(metric -> metricToRecord(metric))
		.collect(Collectors.toList());
		
	}
	
	private static Record metricToRecord(Metric metric) {
		
		return new RecordBuilder(metric.getName(), metric.getTimestamp())
				.fields(propertySetToFields(metric.getProperties()))
				.createRecord();
		
	}
	
	private static List<Field> propertySetToFields(PropertySet propertySet) {
		
		return propertySet.entrySet()
				.stream()
				.map(entry -> propertySetToField(entry.getKey(), (PropertySet)entry.getValue().getValue()))
				.collect(Collectors.toList());
		
	}
	
	/**
	 * Expects a fieldValue entry to be present, since it is read twice with no null check. A
	 * missing fieldProperties entry gives an empty map rather than null.
	 */
	private static Field propertySetToField(String name, PropertySet valueSet) {
		
		return new FieldBuilder(name,
				new Value(BasicType.fromInteger(valueSet.get(PROPERTY_SET_FIELD_VALUE).getType().toIntValue()),
				valueSet.get(PROPERTY_SET_FIELD_VALUE).getValue())
				)
				.properties(valueSet.containsKey(PROPERTY_SET_FIELD_PROP) ? propertySetToProperties((PropertySet)valueSet.get(PROPERTY_SET_FIELD_PROP).getValue()) : new HashMap<>())
				.createField();
		
	}
	
	private static Map<String, Value> propertySetToProperties(PropertySet propertySet){
		
		return propertySet.entrySet()
				.stream()
				.collect(Collectors.toMap(Entry::getKey, entry -> propertyValueToValue(entry.getValue())));
		
	}
	
	private static Value propertyValueToValue(PropertyValue propertyValue) {
		
		return new Value(BasicType.fromInteger(propertyValue.getType().toIntValue()), propertyValue.getValue());
		
	}
	
	/**
	 * The input must be a map holding a String under "type", a Date under "timestamp" and a List
	 * of field maps under "fields". Other keys, such as group or device, are ignored here.
	 */
	@SuppressWarnings("unchecked")
	public static Record recordFromObject(Object record) {
		
		Map<String, ?> map = (Map<String, ?>)record;
		
		return new RecordBuilder((String)map.get(RECORD_KEY_TYPE), (Date)map.get(RECORD_KEY_TIMESTAMP))
				.fields(((List<?>)map.get(RECORD_KEY_FIELDS))
						.stream()
						.map(field -> fieldFromObject(field))
						.collect(Collectors.toList()))
				.createRecord();
		
	}
	
	/**
	 * ImmutableMap.of rejects null values, so a record with a null type or timestamp throws here.
	 */
	public static Object recordToObject(Record record) {
		
		return ImmutableMap.of(
				RECORD_KEY_TYPE, record.getType(),
				RECORD_KEY_TIMESTAMP, record.getTimestamp(),
				RECORD_KEY_FIELDS, record.getFields().stream().map(field -> fieldToObject(field)).collect(Collectors.toList())
				);
		
	}
	
	/**
	 * An absent properties entry yields null, which is passed on to the field unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Value> propertiesFromObject(Object propertiesObject){
		
		if(propertiesObject != null) {
			
			return ((Map<String, Object>)propertiesObject).entrySet()
					.stream()
					.collect(Collectors.toMap(Entry::getKey, entry -> valueFromObject(entry.getValue())));
			
		}
		
		return null;
		
	}
	
	private static Object propertiesToObject(Map<String, Value> properties) {
		
		if(properties != null) {
			
			return properties.entrySet()
					.stream()
					.collect(Collectors.toMap(Entry::getKey, entry -> valueToObject(entry.getValue())));
			
		}
		
		return null;
		
	}
	
	/**
	 * The type must be a boxed Integer. A Long or any other number fails the cast.
	 */
	@SuppressWarnings("unchecked")
	private static Value valueFromObject(Object valueObject) {
		
		Map<String, Object> valueMap = (Map<String, Object>)valueObject;
		
		return new Value(BasicType.fromInteger((Integer)valueMap.get(PROPERTY_KEY_TYPE)), valueMap.get(PROPERTY_KEY_VALUE));
		
	}
	
	/**
	 * The type is stored as its integer code so that valueFromObject can rebuild the BasicType.
	 */
	private static Object valueToObject(Value value) {
		
		Map<String, Object> valueMap = new HashMap<>(2);
		
		valueMap.put(PROPERTY_KEY_TYPE, value.getType().toIntValue());
		valueMap.put(PROPERTY_KEY_VALUE, value.getValue());
		
		return valueMap;
		
	}
	
	@SuppressWarnings("unchecked")
	private static Field fieldFromObject(Object fieldObject) {
		
		Map<String, Object> fieldMap = (Map<String, Object>)fieldObject;
		
		return new FieldBuilder((String)fieldMap.get(FIELD_KEY_NAME), valueFromObject(fieldMap.get(FIELD_KEY_VALUE)))
				.properties(propertiesFromObject(fieldMap.get(FIELD_KEY_PROPERTIES)))
				.createField();
		
	}
	
	private static Object fieldToObject(Field field) {
		
		// Uses a HashMap rather than ImmutableMap so that null properties, which propertiesToObject
		// returns as null, can be stored.
		Map<String, Object> fieldMap = new HashMap<>(3);
		
		fieldMap.put(FIELD_KEY_NAME, field.getName());
		fieldMap.put(FIELD_KEY_VALUE, valueToObject(field.getValue()));
		fieldMap.put(FIELD_KEY_PROPERTIES, propertiesToObject(field.getProperties()));
		
		return fieldMap;
		
	}

	/**
	 * Accepts only Integer, BigInteger and Long, and anything else throws CirrusException. A null
	 * argument throws at getClass. BigInteger.longValue keeps the low 64 bits, so 2^64 + 5 becomes
	 * 5.
	 */
	public static Long toLong(Object pythonNumber) throws Exception {
		if (Integer.class.isAssignableFrom(pythonNumber.getClass())) {
			return ((Integer) pythonNumber).longValue();	
		} else if (BigInteger.class.isAssignableFrom(pythonNumber.getClass())) {
			return ((BigInteger) pythonNumber).longValue();
		} else if (Long.class.isAssignableFrom(pythonNumber.getClass())){
			return (Long) pythonNumber;
		} else {
			throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, "Failed to convert python number " + pythonNumber + " of type " + pythonNumber.getClass() + " to a Long");
		}
	}
	
}

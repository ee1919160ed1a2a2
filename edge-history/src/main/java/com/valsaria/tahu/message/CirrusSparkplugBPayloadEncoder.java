/*
 * Extends the Sparkplug B encoder to write Cirrus-specific data set colors and DataSet, Array and
 * Document properties, mirroring the decoder in the same package. The useCirrusEncoding flag,
 * fixed at construction, decides whether these values keep their Cirrus type codes or, for
 * properties, are downgraded to the standard String type. Every other value is delegated to the
 * parent encoder.
 */
package com.valsaria.tahu.message;

import com.valsaria.tahu.message.model.CirrusDataSetDataType;
import com.valsaria.tahu.message.model.CirrusPropertyDataType;

import java.awt.Color;
import java.util.Map;

import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.DataSetDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.Value;
import org.eclipse.tahu.protobuf.SparkplugBProto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CirrusSparkplugBPayloadEncoder extends SparkplugBPayloadEncoder {

	private static Logger logger = LoggerFactory.getLogger(CirrusSparkplugBPayloadEncoder.class.getName());

	/**
	 * When false, Color data set values go to the parent encoder, and Cirrus property types are
	 * sent as plain String.
	 */
	private final boolean useCirrusEncoding;

	public CirrusSparkplugBPayloadEncoder(boolean useCirrusEncoding) {
		this.useCirrusEncoding = useCirrusEncoding;
	}
	
	@Override
	protected SparkplugBProto.Payload.DataSet.DataSetValue.Builder convertDataSetValue(Value<?> value) throws Exception {

		SparkplugBProto.Payload.DataSet.DataSetValue.Builder protoValueBuilder = SparkplugBProto.Payload.DataSet.DataSetValue.newBuilder();

		DataSetDataType type = value.getType();
		logger.trace("Got type: {} -> {}", type.getType(), type.toIntValue());

		// A color is written as the packed int from getRGB, with alpha included: opaque red gives
		// 0xFFFF0000, which is -65536. A null value returns a builder with no value field set.
		if (useCirrusEncoding && CirrusDataSetDataType.class.isAssignableFrom(type.getClass())
				&& type.toIntValue() == CirrusDataSetDataType.Color.toIntValue()) {
			if ((value == null) || (value.getValue() == null)) return protoValueBuilder;
			int intValue = ((Color) value.getValue()).getRGB();
			logger.trace("Setting color value to {}", intValue);
			protoValueBuilder.setIntValue(intValue);
		} else {
			protoValueBuilder = super.convertDataSetValue(value);
		}

		return protoValueBuilder;
	}

	/**
	 * The key must be present: a missing key gives a null value, and getType then throws
	 * NullPointerException. DataSet, Array and Document values must be Strings, or the casts throw
	 * ClassCastException.
	 */
	@Override
	protected SparkplugBProto.Payload.PropertyValue.Builder convertProperty(Map<String, PropertyValue<? extends PropertyDataType>> propertySet, String key) throws Exception {
		SparkplugBProto.Payload.PropertyValue.Builder builder = SparkplugBProto.Payload.PropertyValue.newBuilder();
		PropertyValue<? extends PropertyDataType> value = propertySet.get(key);
		PropertyDataType type = value.getType();
		logger.trace("Setting type: {} -> {} from class={}", type.getType(), type.toIntValue(), type.getClass());
		// Set up front so that the null case carries the original type code. The branches that
		// delegate replace this builder entirely with the parent's.
		builder.setType(type.toIntValue());
		if (value.getValue() == null) {
			builder.setIsNull(true);
		} else if (useCirrusEncoding)  {
			if (type.toIntValue() == CirrusPropertyDataType.DataSet.toIntValue()) {
				builder.setStringValue((String)value.getValue());
			} else if (type.toIntValue() == CirrusPropertyDataType.Array.toIntValue()) {
				builder.setStringValue((String)value.getValue());
			} else if (type.toIntValue() == CirrusPropertyDataType.Document.toIntValue()) {
				builder.setStringValue((String)value.getValue());
			} else {
				builder = super.convertProperty(propertySet, key);
			}
		} else {
			// Without Cirrus encoding, the type is rewritten to the standard String code while the
			// string content stays the same, so a standard Sparkplug receiver reads these
			// properties as plain strings.
			if (type.toIntValue() == CirrusPropertyDataType.DataSet.toIntValue()) {
				builder.setType(PropertyDataType.String.toIntValue());
				builder.setStringValue((String)value.getValue());
			} else if (type.toIntValue() == CirrusPropertyDataType.Array.toIntValue()) {
				builder.setType(PropertyDataType.String.toIntValue());
				builder.setStringValue((String)value.getValue());
			} else if (type.toIntValue() == CirrusPropertyDataType.Document.toIntValue()) {
				builder.setType(PropertyDataType.String.toIntValue());
				builder.setStringValue((String)value.getValue());
			} else {
				builder = super.convertProperty(propertySet, key);
			}
		}
		
		return builder;
	}
}

/*
 * Extends the Sparkplug B decoder so that protobuf payloads using the extra Cirrus data set and
 * property type codes decode into model objects. Each override handles the Cirrus-specific case
 * first and otherwise delegates to the parent: data set colors become java.awt.Color, and DataSet,
 * Array and Document properties are kept as raw strings. convertMetric routes metrics whose
 * metadata content type is Alarm or AlarmReconciliation through its own builders, which in turn
 * use convertProperties, convertDataSetDataTypes and convertDataSetRows from this class.
 */
package com.valsaria.tahu.message;

import com.valsaria.tahu.message.model.CirrusDataSetDataType;
import com.valsaria.tahu.message.model.CirrusPropertyDataType;
import com.google.protobuf.ProtocolStringList;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.DataSetDataType;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.Row;
import org.eclipse.tahu.message.model.Value;
import org.eclipse.tahu.model.MetricDataTypeMap;
import org.eclipse.tahu.protobuf.SparkplugBProto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CirrusSparkplugBPayloadDecoder extends SparkplugBPayloadDecoder {
	
	private static Logger logger = LoggerFactory.getLogger(CirrusSparkplugBPayloadDecoder.class.getName());
	

	/**
	 * Builds one Row per protobuf row, decoding element i with column type protoTypes.get(i). Each
	 * row's element count must not exceed the number of types, or get throws
	 * IndexOutOfBoundsException. A null row list yields an empty collection, and rows keep their
	 * protobuf order.
	 */
	protected Collection<Row> convertDataSetRows(List<SparkplugBProto.Payload.DataSet.Row> protoRows, List<Integer> protoTypes)
			throws Exception {
		Collection<Row> rows = new ArrayList<>();
		if (protoRows != null){
			for (SparkplugBProto.Payload.DataSet.Row protoRow : protoRows){
				List<SparkplugBProto.Payload.DataSet.DataSetValue> protoValues = protoRow.getElementsList();
				List<Value<?>> values = new ArrayList<>();
				// For column
				for (int i=0;i< protoRow.getElementsCount();i++) {
					// Add values
					values.add(convertDataSetValue(protoTypes.get(i), protoValues.get(i)));
				}
				rows.add(new Row.RowBuilder().addValues(values).createRow());
			}
		}
		return rows;
	}

	/**
	 * Color is the only data set type decoded here, and the type code is mapped through the Cirrus
	 * enum so the returned Value carries the Cirrus type. For example, an int value of -65536
	 * (0xFFFF0000) becomes new Color(-65536), which is opaque red. A missing int value gives a
	 * Value holding null rather than an exception.
	 */
	@Override
	protected Value<?> convertDataSetValue(int protoType, SparkplugBProto.Payload.DataSet.DataSetValue protoValue) throws Exception {
		DataSetDataType type = CirrusDataSetDataType.fromInteger(protoType);
		if (CirrusDataSetDataType.class.isAssignableFrom(type.getClass()) && protoType == CirrusDataSetDataType.Color.toIntValue()) {
			if (protoValue.hasIntValue()) {
				logger.trace("Decoding color with value: {}", protoValue.getIntValue());
				return new Value<>(type, new Color(protoValue.getIntValue()));
			} else {
				logger.trace("Decoding color with null value");
				return new Value<>(type, null);
			}
		} else {
			return super.convertDataSetValue(protoType, protoValue);
		}
	}

	/**
	 * Maps every column type code through the Cirrus enum, keeping order, so the column types line
	 * up index for index with the row values built by convertDataSetRows.
	 */
	protected Collection<DataSetDataType> convertDataSetDataTypes(List<Integer> protoTypes) {
		List<DataSetDataType> types = new ArrayList<>();
		for (int type : protoTypes) {
			types.add(CirrusDataSetDataType.fromInteger(type));
		}

		return types;
	}
	
	/**
	 * Pairs keys with values by index, bounded by the key count. Any entry whose conversion throws
	 * is logged and left out, so the returned map can hold fewer entries than there are keys. A
	 * duplicate key keeps the later value, since HashMap.put overwrites.
	 */
	protected Map<String, PropertyValue<? extends PropertyDataType>> convertProperties(SparkplugBProto.Payload.PropertySet decodedPropSet) throws SparkplugInvalidTypeException, Exception {
		Map<String, PropertyValue<? extends PropertyDataType>> map = new HashMap<String, PropertyValue<? extends PropertyDataType>>();
		ProtocolStringList keysList = decodedPropSet.getKeysList();
		List<SparkplugBProto.Payload.PropertyValue> values = decodedPropSet.getValuesList();
		
		for (int i = 0; i < keysList.size(); i++) {
				try {
					// The arguments are evaluated inside the try, so a values list shorter than
					// the keys list throws IndexOutOfBoundsException here; the catch below handles
					// it like any other failed entry.
					logger.trace("Converting '{}' -> {} of type={}", keysList.get(i), values.get(i), values.get(i).getType());
					SparkplugBProto.Payload.PropertyValue value = values.get(i);
					map.put(keysList.get(i), new PropertyValue(CirrusPropertyDataType.fromInteger(value.getType()), getPropertyValue(value)));
				} catch (InterruptedException ve) {
					logger.warn("Interrupted - failed to handle property conversion for {} - excluding from tag!", keysList.get(i), ve);
					// Restores the interrupt flag that catching the exception cleared, then
					// carries on with the remaining keys instead of stopping.
					Thread.currentThread().interrupt();
				} catch (Exception ve) {
					logger.warn("Failed to handle property conversion for {} - excluding from tag!", keysList.get(i), ve);
				}
		}
		
		return map;
	}
	
	/**
	 * The null check comes after the type lookup, so fromInteger still sees the type code even
	 * when the value is null. DataSet, Array and Document come back as the raw string value, which
	 * the encoder can write back unchanged; all other types use the parent decoding.
	 */
	@Override
	protected Object getPropertyValue(SparkplugBProto.Payload.PropertyValue value) throws Exception {
		PropertyDataType type = CirrusPropertyDataType.fromInteger(value.getType());
	
		if (value.getIsNull()) return null;
		if (type.toIntValue() == CirrusPropertyDataType.DataSet.toIntValue()) {
			logger.trace("Returning DataSet: {}", value.getStringValue());
			return value.getStringValue();
		} else if (type.toIntValue() == CirrusPropertyDataType.Array.toIntValue()) {
			logger.trace("Returning Array: {}", value.getStringValue());
			return value.getStringValue();
		} else if (type.toIntValue() == CirrusPropertyDataType.Document.toIntValue()) {
			logger.trace("Returning Document: {}", value.getStringValue());
			return value.getStringValue();
		}  else {
			// The trace arguments call super.getPropertyValue, so the parent decoding runs once
			// for the log line and again for the return value.
			logger.trace("Returning value of type {}: {}", type, super.getPropertyValue(value));
			return super.getPropertyValue(value);
		}
	}
	
	/**
	 * Only metrics with metadata whose content type is exactly Alarm or AlarmReconciliation are
	 * built here, and the match is case-sensitive. All other metrics, including those without
	 * metadata, go to the parent. Optional protobuf fields are copied only when present and become
	 * null otherwise.
	 */
	@Override
	protected Metric convertMetric(org.eclipse.tahu.protobuf.SparkplugBProto.Payload.Metric protoMetric,
			MetricDataTypeMap metricDataTypeMap, String prefix) throws Exception {
		if (protoMetric.hasMetadata() && "Alarm".equals(protoMetric.getMetadata().getContentType())) {
			// Alarm metrics are always built as String metrics holding the protobuf string value,
			// whatever datatype the incoming metric declared.
			return new Metric.MetricBuilder(protoMetric.hasName() ? protoMetric.getName() : null, MetricDataType.String, protoMetric.getStringValue())
					.isHistorical(protoMetric.hasIsHistorical() ? protoMetric.getIsHistorical() : null)
					.isTransient(protoMetric.hasIsTransient() ? protoMetric.getIsTransient() : null)
					.timestamp(protoMetric.hasTimestamp() ? new Date(protoMetric.getTimestamp()) : null)
					.alias(protoMetric.hasAlias() ? protoMetric.getAlias() : null)
					.metaData(protoMetric.hasMetadata() ? new MetaData.MetaDataBuilder()
																			.contentType(protoMetric.getMetadata().getContentType())
																			.size(protoMetric.getMetadata().getSize())
																			.seq(protoMetric.getMetadata().getSeq())
																			.fileName(protoMetric.getMetadata().getFileName())
																			.fileType(protoMetric.getMetadata().getFileType())
																			.md5(protoMetric.getMetadata().getMd5())
																			.multiPart(protoMetric.getMetadata().getIsMultiPart())
																			.description(protoMetric.getMetadata().getDescription())
																			.createMetaData() : null)
					.properties(protoMetric.hasProperties() ? 
					            new PropertySet.PropertySetBuilder().addProperties(convertProperties(protoMetric.getProperties())).createPropertySet() 
					            : null)
			        .createMetric();
		} else if (protoMetric.hasMetadata() && "AlarmReconciliation".equals(protoMetric.getMetadata().getContentType())) {
			// AlarmReconciliation metrics become DataSet metrics. The column count, names,
			// Cirrus-mapped types and rows come from the protobuf data set, so Color columns
			// decode through convertDataSetValue above.
			return new Metric.MetricBuilder(protoMetric.hasName() ? protoMetric.getName() : null, MetricDataType.DataSet, 
											new DataSet.DataSetBuilder(protoMetric.getDatasetValue().getNumOfColumns())
												.addColumnNames(protoMetric.getDatasetValue().getColumnsList())
												.addTypes(convertDataSetDataTypes(protoMetric.getDatasetValue().getTypesList()))
												.addRows(convertDataSetRows(protoMetric.getDatasetValue().getRowsList(), protoMetric.getDatasetValue().getTypesList()))
												.createDataSet())
					.isHistorical(protoMetric.hasIsHistorical() ? protoMetric.getIsHistorical() : null)
					.isTransient(protoMetric.hasIsTransient() ? protoMetric.getIsTransient() : null)
					.timestamp(protoMetric.hasTimestamp() ? new Date(protoMetric.getTimestamp()) : null)
					.alias(protoMetric.hasAlias() ? protoMetric.getAlias() : null)
					.metaData(protoMetric.hasMetadata() ? new MetaData.MetaDataBuilder()
																			.contentType(protoMetric.getMetadata().getContentType())
																			.size(protoMetric.getMetadata().getSize())
																			.seq(protoMetric.getMetadata().getSeq())
																			.fileName(protoMetric.getMetadata().getFileName())
																			.fileType(protoMetric.getMetadata().getFileType())
																			.md5(protoMetric.getMetadata().getMd5())
																			.multiPart(protoMetric.getMetadata().getIsMultiPart())
																			.description(protoMetric.getMetadata().getDescription())
																			.createMetaData() : null)
					.properties(protoMetric.hasProperties() ? 
					            new PropertySet.PropertySetBuilder().addProperties(convertProperties(protoMetric.getProperties())).createPropertySet() 
					            : null)
			        .createMetric();
		} else {
			// Every other metric uses the standard Sparkplug decoding.
			return super.convertMetric(protoMetric, metricDataTypeMap, prefix);
		}
	}
}

/*
 * Intercepts each metric that carries a bytes value and converts it once without those bytes to
 * learn its resolved data type. It then reads the bytes in the legacy array layout. Null metrics
 * and metrics without bytes go straight to the parent. A non-array type falls back to the parent's
 * normal decoding, so such a metric is converted twice.
 */
package com.valsaria.common.sparkplug.util;

import com.valsaria.tahu.message.CirrusSparkplugBPayloadDecoder;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.model.MetricDataTypeMap;
import org.eclipse.tahu.protobuf.SparkplugBProto;

/**
 * Decoder for payloads whose array metrics use the layout from before the Sparkplug 3.0 array
 * encoding: values big-endian, one byte per boolean and no element count, strings ending in a
 * zero byte. Everything else is decoded as by {@link CirrusSparkplugBPayloadDecoder}.
 */
public class LegacyArraySparkplugBDecoder extends CirrusSparkplugBPayloadDecoder {

	@Override
	protected Metric convertMetric(SparkplugBProto.Payload.Metric protoMetric, MetricDataTypeMap metricDataTypeMap,
			String prefix) throws Exception {
		// The legacy layout applies only to a non-null bytes value; every other value form is
		// handled by the parent.
		if (protoMetric.getIsNull() || !protoMetric.hasBytesValue()) {
			return super.convertMetric(protoMetric, metricDataTypeMap, prefix);
		}

		// Converted without its bytes first, so the data type is resolved (also through the alias
		// map) the same way as for any other metric.
		Metric metric = super.convertMetric(protoMetric.toBuilder().clearBytesValue().setIsNull(true).build(),
				metricDataTypeMap, prefix);
		// ByteBuffer.wrap reads big-endian by default, which matches the legacy layout. For
		// example, the Int16Array bytes 0x01 0x02 decode to 258.
		Object value = decodeArray(metric.getDataType(), ByteBuffer.wrap(protoMetric.getBytesValue().toByteArray()));
		if (value == null) {
			// Not an array: Bytes and File metrics decode as usual
			return super.convertMetric(protoMetric, metricDataTypeMap, prefix);
		}
		// The decoded array replaces the empty value of the first-pass metric, which keeps its
		// name, alias and data type.
		metric.setValue(value);
		return metric;
	}

	/**
	 * Null when the type is not an array type.
	 */
	private Object decodeArray(MetricDataType type, ByteBuffer buffer) {
		// For each fixed-size type, the element count is the remaining bytes divided by the
		// element size. Leftover bytes are ignored: 7 bytes for Int32Array give one element and
		// leave 3 bytes unread.
		if (MetricDataType.Int8Array.equals(type)) {
			Byte[] array = new Byte[buffer.remaining()];
			for (int i = 0; i < array.length; i++) array[i] = buffer.get();
			return array;
		} else if (MetricDataType.Int16Array.equals(type)) {
			Short[] array = new Short[buffer.remaining() / 2];
			for (int i = 0; i < array.length; i++) array[i] = buffer.getShort();
			return array;
		} else if (MetricDataType.Int32Array.equals(type)) {
			Integer[] array = new Integer[buffer.remaining() / 4];
			for (int i = 0; i < array.length; i++) array[i] = buffer.getInt();
			return array;
		} else if (MetricDataType.Int64Array.equals(type)) {
			Long[] array = new Long[buffer.remaining() / 8];
			for (int i = 0; i < array.length; i++) array[i] = buffer.getLong();
			return array;
		} else if (MetricDataType.UInt8Array.equals(type)) {
			Short[] array = new Short[buffer.remaining()];
			// Widens without sign into a Short, so byte 0xFF becomes 255 instead of -1.
			for (int i = 0; i < array.length; i++) array[i] = (short) Byte.toUnsignedInt(buffer.get());
			return array;
		} else if (MetricDataType.UInt16Array.equals(type)) {
			Integer[] array = new Integer[buffer.remaining() / 2];
			for (int i = 0; i < array.length; i++) array[i] = Short.toUnsignedInt(buffer.getShort());
			return array;
		} else if (MetricDataType.UInt32Array.equals(type)) {
			Long[] array = new Long[buffer.remaining() / 4];
			for (int i = 0; i < array.length; i++) array[i] = Integer.toUnsignedLong(buffer.getInt());
			return array;
		} else if (MetricDataType.UInt64Array.equals(type)) {
			BigInteger[] array = new BigInteger[buffer.remaining() / 8];
			// The unsigned string form carries the full 64-bit range: all bits set gives
			// 18446744073709551615.
			for (int i = 0; i < array.length; i++) array[i] = new BigInteger(Long.toUnsignedString(buffer.getLong()));
			return array;
		} else if (MetricDataType.FloatArray.equals(type)) {
			Float[] array = new Float[buffer.remaining() / 4];
			for (int i = 0; i < array.length; i++) array[i] = buffer.getFloat();
			return array;
		} else if (MetricDataType.DoubleArray.equals(type)) {
			Double[] array = new Double[buffer.remaining() / 8];
			for (int i = 0; i < array.length; i++) array[i] = buffer.getDouble();
			return array;
		} else if (MetricDataType.BooleanArray.equals(type)) {
			Boolean[] array = new Boolean[buffer.remaining()];
			// Any non-zero byte counts as true.
			for (int i = 0; i < array.length; i++) array[i] = buffer.get() != 0;
			return array;
		} else if (MetricDataType.DateTimeArray.equals(type)) {
			Date[] array = new Date[buffer.remaining() / 8];
			// Each 8-byte long is taken as milliseconds since the epoch.
			for (int i = 0; i < array.length; i++) array[i] = new Date(buffer.getLong());
			return array;
		} else if (MetricDataType.StringArray.equals(type)) {
			List<String> strings = new ArrayList<>();
			// The absolute get(i) leaves the position unchanged. Backing-array offsets equal
			// buffer indices because the buffer wraps the whole array from index 0.
			int start = buffer.position();
			for (int i = start; i < buffer.limit(); i++) {
				if (buffer.get(i) == 0) {
					// Each zero byte ends one string, so two zero bytes in a row produce an empty
					// string.
					strings.add(new String(buffer.array(), start, i - start, StandardCharsets.UTF_8));
					start = i + 1;
				}
			}
			// Bytes after the last zero still form a final string: "ab\0c" gives ["ab", "c"], and
			// empty input gives an empty array.
			if (start < buffer.limit()) {
				strings.add(new String(buffer.array(), start, buffer.limit() - start, StandardCharsets.UTF_8));
			}
			return strings.toArray(new String[0]);
		}
		// Null tells convertMetric to let the parent decode the bytes normally.
		return null;
	}
}

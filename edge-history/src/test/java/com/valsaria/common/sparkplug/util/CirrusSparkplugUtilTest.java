/*
 * Tests round trips through CirrusSparkplugUtil's encode and decode. Metric names, order, values
 * and timestamps must come back unchanged, and payloads compressed by CirrusPayloadUtil must be
 * inflated on decode unless decompression is turned off. Cirrus-specific property and DataSet
 * types keep their types only when Cirrus encoding is requested. Payloads built in the legacy
 * array layout are read by LegacyArraySparkplugBDecoder, and the util falls back to that decoder
 * when the standard one rejects them.
 */
package com.valsaria.common.sparkplug.util;

import static org.junit.jupiter.api.Assertions.*;

import com.valsaria.tahu.message.CirrusSparkplugBPayloadDecoder;
import com.valsaria.tahu.message.CirrusSparkplugBPayloadEncoder;
import com.valsaria.tahu.message.model.CirrusDataSetDataType;
import com.valsaria.tahu.message.model.CirrusPropertyDataType;
import com.google.protobuf.ByteString;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.Metric.MetricBuilder;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertySet.PropertySetBuilder;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.Row;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayload.SparkplugBPayloadBuilder;
import org.eclipse.tahu.message.model.Value;
import org.eclipse.tahu.protobuf.SparkplugBProto;
import org.eclipse.tahu.util.CompressionAlgorithm;
import org.junit.jupiter.api.Test;

/**
 * Encoding, decoding and compression of the Sparkplug payloads the modules publish and receive.
 */
class CirrusSparkplugUtilTest {

	/**
	 * A fixed millisecond timestamp, so Date equality after a round trip is exact rather than
	 * depending on the clock.
	 */
	private static final Date TS = new Date(1_700_000_000_000L);

	private static SparkplugBPayload payload(Metric... metrics) {
		// Seq 7 rather than 0, so the decoded seq shows that the field really travelled.
		return new SparkplugBPayloadBuilder(7L).setTimestamp(TS).addMetrics(Arrays.asList(metrics)).createPayload();
	}

	private static Metric metric(String name, MetricDataType type, Object value) throws Exception {
		return new MetricBuilder(name, type, value).timestamp(TS).createMetric();
	}

	@Test
	void payloadRoundTripsThroughEncodeAndDecode() throws Exception {
		// The four metrics cover Double, Int64, String and Boolean, so each scalar path through
		// the encoder is exercised once.
		SparkplugBPayload decoded = CirrusSparkplugUtil.decodePayload(CirrusSparkplugUtil.encodePayload(payload(
				metric("Temp", MetricDataType.Double, 21.5),
				metric("Count", MetricDataType.Int64, 42L),
				metric("Name", MetricDataType.String, "pump"),
				metric("On", MetricDataType.Boolean, true))));

		assertEquals(TS, decoded.getTimestamp());
		assertEquals(7L, decoded.getSeq());
		List<Metric> m = decoded.getMetrics();
		// Names are compared as a list, so metric order must be preserved, not just the set of
		// names.
		assertEquals(Arrays.asList("Temp", "Count", "Name", "On"), m.stream().map(Metric::getName).toList());
		assertEquals(21.5, m.get(0).getValue());
		assertEquals(42L, m.get(1).getValue());
		assertEquals("pump", m.get(2).getValue());
		assertEquals(true, m.get(3).getValue());
		assertEquals(TS, m.get(0).getTimestamp());
	}

	@Test
	void compressedPayloadsAreInflatedOnDecode() throws Exception {
		SparkplugBPayload original = payload(metric("Temp", MetricDataType.Double, 21.5),
				metric("Name", MetricDataType.String, "pump"));
		// Loops over every CompressionAlgorithm constant, so adding a new algorithm puts it under
		// test automatically.
		for (CompressionAlgorithm algorithm : CompressionAlgorithm.values()) {
			SparkplugBPayload compressed = CirrusPayloadUtil.compress(original, false, algorithm, false);
			// The algorithm name is passed as the assertion message, so a failure shows which
			// algorithm broke.
			assertEquals(CirrusPayloadUtil.UUID_COMPRESSED, compressed.getUuid(), algorithm.toString());

			// The compressed wrapper is itself an ordinary payload, so it goes through the same
			// encoder as any other.
			byte[] wire = CirrusSparkplugUtil.encodePayload(compressed);
			SparkplugBPayload decoded = CirrusSparkplugUtil.decodePayload(wire);
			assertEquals(Arrays.asList("Temp", "Name"), decoded.getMetrics().stream().map(Metric::getName).toList(), algorithm.toString());
			assertEquals(21.5, decoded.getMetrics().get(0).getValue());
			assertEquals("pump", decoded.getMetrics().get(1).getValue());

			// Without decompression the wrapper payload comes back as sent
			SparkplugBPayload raw = CirrusSparkplugUtil.decodePayload(wire, null, false);
			assertEquals(CirrusPayloadUtil.UUID_COMPRESSED, raw.getUuid());
			// The wrapper's first metric carries the algorithm's name. The inflating decoder needs
			// this to pick the algorithm.
			assertEquals(algorithm.toString(), raw.getMetrics().get(0).getValue());
		}
	}

	@Test
	void cirrusPropertyTypesSurviveOnlyWithCirrusEncoding() throws Exception {
		// Two Cirrus property types next to a standard String property, so both kinds are checked
		// in one payload.
		PropertySet props = new PropertySetBuilder()
				.addProperty("doc", new PropertyValue<>(CirrusPropertyDataType.Document, "{\"a\":1}"))
				.addProperty("arr", new PropertyValue<>(CirrusPropertyDataType.Array, "[1,2]"))
				.addProperty("units", new PropertyValue<>(PropertyDataType.String, "degC"))
				.createPropertySet();
		Metric m = new MetricBuilder("Temp", MetricDataType.Double, 1.0).timestamp(TS).properties(props).createMetric();

		// With the Cirrus flag set to true, Document and Array keep their Cirrus types and their
		// string values.
		PropertySet cirrus = CirrusSparkplugUtil.decodePayload(CirrusSparkplugUtil.encodePayload(payload(m), true, false))
				.getMetrics().get(0).getProperties();
		assertEquals(CirrusPropertyDataType.Document, cirrus.get("doc").getType());
		assertEquals("{\"a\":1}", cirrus.get("doc").getValue());
		assertEquals(CirrusPropertyDataType.Array, cirrus.get("arr").getType());
		assertEquals("degC", cirrus.get("units").getValue());

		// With the flag set to false, the Cirrus types come back as PropertyDataType.String but
		// keep their text. Only the type is lost, never the value.
		PropertySet plain = CirrusSparkplugUtil.decodePayload(CirrusSparkplugUtil.encodePayload(payload(m), false, false))
				.getMetrics().get(0).getProperties();
		assertEquals(PropertyDataType.String, plain.get("doc").getType());
		assertEquals("{\"a\":1}", plain.get("doc").getValue());
		assertEquals(PropertyDataType.String, plain.get("arr").getType());
	}

	@Test
	void colorDataSetColumnsRoundTripWithCirrusEncoding() throws Exception {
		// Two columns, a standard String and a Cirrus Color, holding one row: "alarm" and pure
		// red.
		DataSet dataSet = new DataSet.DataSetBuilder(2)
				.addColumnName("name").addColumnName("color")
				.addType(org.eclipse.tahu.message.model.DataSetDataType.String).addType(CirrusDataSetDataType.Color)
				.addRow(new Row.RowBuilder().addValue(new Value<>(org.eclipse.tahu.message.model.DataSetDataType.String, "alarm"))
						.addValue(new Value<>(CirrusDataSetDataType.Color, new Color(255, 0, 0))).createRow())
				.createDataSet();
		// The encoder is built with true, the same Cirrus flag as above. The Color column is
		// expected to survive only through this encoder and the matching Cirrus decoder.
		byte[] bytes = new CirrusSparkplugBPayloadEncoder(true)
				.getBytes(payload(metric("Colors", MetricDataType.DataSet, dataSet)), false);

		DataSet decoded = (DataSet) new CirrusSparkplugBPayloadDecoder().buildFromByteArray(bytes, null)
				.getMetrics().get(0).getValue();
		assertEquals(CirrusDataSetDataType.Color, decoded.getTypes().get(1));
		// Color equality compares the RGBA components, so pure red must decode to exactly 255, 0,
		// 0.
		assertEquals(new Color(255, 0, 0), decoded.getRows().get(0).getValues().get(1).getValue());
		assertEquals("alarm", decoded.getRows().get(0).getValues().get(0).getValue());
	}

	@Test
	void legacyArrayPayloadsDecodeWithTheLegacyLayout() throws Exception {
		// The legacy Int32Array layout used here is 4 bytes per element. ByteBuffer writes
		// big-endian by default, so 1 and -2 fill the 8 bytes.
		ByteBuffer ints = ByteBuffer.allocate(8).putInt(1).putInt(-2);
		// Legacy strings are packed one after another, each ending in a NUL byte. "ab" and "cd"
		// decode to a two-element array.
		byte[] strings = "ab\0cd\0".getBytes(StandardCharsets.UTF_8);
		// One byte per boolean: 1 decodes to true and 0 to false.
		byte[] bools = new byte[] { 1, 0, 1 };
		// Built directly with the protobuf builder, so each array sits in bytes_value with its
		// array datatype code, a layout the model encoders here do not produce.
		SparkplugBProto.Payload proto = SparkplugBProto.Payload.newBuilder().setTimestamp(TS.getTime()).setSeq(0)
				.addMetrics(legacy("ints", MetricDataType.Int32Array, ints.array()))
				.addMetrics(legacy("strings", MetricDataType.StringArray, strings))
				.addMetrics(legacy("bools", MetricDataType.BooleanArray, bools))
				.addMetrics(legacy("raw", MetricDataType.Bytes, new byte[] { 9, 8 }))
				.build();

		List<Metric> metrics = new LegacyArraySparkplugBDecoder().buildFromByteArray(proto.toByteArray(), null).getMetrics();
		assertArrayEquals(new Integer[] { 1, -2 }, (Integer[]) metrics.get(0).getValue());
		assertArrayEquals(new String[] { "ab", "cd" }, (String[]) metrics.get(1).getValue());
		assertArrayEquals(new Boolean[] { true, false, true }, (Boolean[]) metrics.get(2).getValue());
		// A plain Bytes metric must stay a raw byte array and not be read as a legacy array.
		assertArrayEquals(new byte[] { 9, 8 }, (byte[]) metrics.get(3).getValue());
		assertEquals(MetricDataType.Int32Array, metrics.get(0).getDataType());

		// The util falls back to the legacy decoder when the standard one rejects the payload
		Metric viaUtil = CirrusSparkplugUtil.decodePayload(proto.toByteArray(), null, true, false).getMetrics().get(2);
		assertArrayEquals(new Boolean[] { true, false, true }, (Boolean[]) viaUtil.getValue());
	}

	/**
	 * Stores the raw bytes as the metric's bytes value and labels them with the datatype's integer
	 * code, so the decoder has to pick the layout from the type alone.
	 */
	private static SparkplugBProto.Payload.Metric legacy(String name, MetricDataType type, byte[] bytes) {
		return SparkplugBProto.Payload.Metric.newBuilder().setName(name).setTimestamp(TS.getTime())
				.setDatatype(type.toIntValue()).setBytesValue(ByteString.copyFrom(bytes)).build();
	}
}

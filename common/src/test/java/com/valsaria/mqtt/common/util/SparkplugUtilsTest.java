/*
 * Checks the conversions between Sparkplug metrics and Ignition tags that the Sparkplug utilities
 * provide. They cover a metric turned into a tag configuration and back, data type mapping in both
 * directions with content types, and template instances turned into UDT instances with member
 * folders. They also cover checksums of template definitions, datasets in both directions
 * including unsigned 64-bit columns, and the condensing of deep device topics. Each test builds
 * Tahu model objects with their builders and checks the Ignition side, or works the other way
 * round.
 */
package com.valsaria.mqtt.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.DataSetDataType;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.Row;
import org.eclipse.tahu.message.model.Template;
import org.eclipse.tahu.message.model.Value;
import org.junit.jupiter.api.Test;

import com.inductiveautomation.ignition.common.BasicDataset;
import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.valsaria.mqtt.common.model.TagConfigurationContext;

class SparkplugUtilsTest {

	/**
	 * Builds a metric with only its name, type and value set.
	 */
	private static Metric metric(String name, MetricDataType type, Object value) throws Exception {
		return new Metric.MetricBuilder(name, type, value).createMetric();
	}

	/**
	 * Wraps the given members in a template, either a definition or an instance with the given
	 * ref, as a Template-typed metric.
	 */
	private static Metric template(String name, String ref, boolean definition, Metric... members) throws Exception {
		Template.TemplateBuilder builder = new Template.TemplateBuilder().definition(definition).templateRef(ref);
		for (Metric member : members) {
			builder.addMetric(member);
		}
		return metric(name, MetricDataType.Template, builder.createTemplate());
	}

	@Test
	void metricBecomesATagAndTheTagTheSameMetricAgain() throws Exception {
		// A fixed timestamp lets the round trip check that the timestamp survives both conversions
		// unchanged.
		Date timestamp = new Date(1_700_000_000_000L);
		Metric in = new Metric.MetricBuilder("Folder/Temp", MetricDataType.Int32, 42).timestamp(timestamp).createMetric();

		// The provider name goes in brackets and the prefix G/E/ is joined to the metric name,
		// which gives the full path checked next.
		TagConfigurationContext context = SparkplugUtils.metricToTag("MQTT Engine", "G/E/", in);
		TagConfiguration tag = context.getTagConfig();
		assertEquals("[MQTT Engine]G/E/Folder/Temp", tag.getPath().toStringFull());
		assertEquals(TagObjectType.AtomicTag, tag.getType());
		// Int32 maps to Ignition's Int4, and it comes back as Int32 on the way out.
		assertEquals(DataType.Int4, tag.get(WellKnownTagProps.DataType));
		QualifiedValue value = tag.get(WellKnownTagProps.Value);
		assertEquals(42, value.getValue());
		assertEquals(timestamp, value.getTimestamp());

		// Only the provider, the edge path G/E, the tag path and the tag are given; every other
		// argument is null or false, and that is enough to rebuild the same name, type, value and
		// timestamp.
		Metric out = SparkplugUtils.tagToMetric(null, "MQTT Engine", "G/E", null, null, "Folder/Temp", tag, null, false);
		assertEquals("Folder/Temp", out.getName());
		assertEquals(MetricDataType.Int32, out.getDataType());
		assertEquals(42, out.getValue());
		assertEquals(timestamp, out.getTimestamp());
	}

	@Test
	void unconvertibleTypesAreRefused() throws Exception {
		// A File metric has no tag equivalent, so no context is returned.
		assertNull(SparkplugUtils.metricToTag("p", null, metric("f", MetricDataType.File, null)));

		// A new configuration with no data type set cannot become a metric, and the conversion
		// throws the Tahu invalid-type exception.
		TagConfiguration noType = BasicTagConfiguration.createNew(TagPathParser.parseSafe("p", "T"));
		assertThrows(SparkplugInvalidTypeException.class,
				() -> SparkplugUtils.tagToMetric(null, "p", null, null, null, "T", noType, null, false));
	}

	@Test
	void dataTypesMapBothWaysWithContentTypesKeepingDocumentsAndBytes() {
		// Content types steer the reverse mapping. A JSON String becomes a Document and an
		// octet-stream Int8Array becomes a ByteArray, while without metadata they map to String
		// and Int1Array.
		MetaData json = new MetaData.MetaDataBuilder().contentType("application/json").createMetaData();
		MetaData binary = new MetaData.MetaDataBuilder().contentType("application/octet-stream").createMetaData();
		assertEquals(MetricDataType.String, SparkplugUtils.toMetricDataType(DataType.Document));
		assertEquals(DataType.Document, SparkplugUtils.toIgnitionDataType(MetricDataType.String, json));
		assertEquals(DataType.String, SparkplugUtils.toIgnitionDataType(MetricDataType.String, null));
		assertEquals(MetricDataType.Int8Array, SparkplugUtils.toMetricDataType(DataType.ByteArray));
		assertEquals(DataType.ByteArray, SparkplugUtils.toIgnitionDataType(MetricDataType.Int8Array, binary));
		assertEquals(DataType.Int1Array, SparkplugUtils.toIgnitionDataType(MetricDataType.Int8Array, null));
		// Unsigned types map to the next wider signed Ignition type, UInt16 to Int4 and UInt32 to
		// Int8, so the full unsigned range fits.
		assertEquals(DataType.Int4, SparkplugUtils.toIgnitionDataType(MetricDataType.UInt16, null), "unsigned types widen");
		assertEquals(DataType.Int8, SparkplugUtils.toIgnitionDataType(MetricDataType.UInt32, null));
		assertEquals(MetricDataType.Unknown, SparkplugUtils.toMetricDataType((DataType) null));
		// Each listed type maps to a metric type and back to itself with no metadata. Document and
		// ByteArray are not listed because they need a content type to come back.
		for (DataType type : new DataType[] { DataType.Int1, DataType.Int2, DataType.Int4, DataType.Int8,
				DataType.Float4, DataType.Float8, DataType.Boolean, DataType.DateTime, DataType.DataSet,
				DataType.Int4Array, DataType.Float8Array, DataType.StringArray }) {
			assertEquals(type, SparkplugUtils.toIgnitionDataType(SparkplugUtils.toMetricDataType(type), null));
		}
	}

	@Test
	void templateInstanceBecomesAUdtInstanceWithMemberFolders() throws Exception {
		// Running and Faulted share the Status prefix, so both are expected in one folder.
		Metric pump = template("Pump1", "Pump", false,
				metric("Speed", MetricDataType.Float, 1.5f),
				metric("Status/Running", MetricDataType.Boolean, true),
				metric("Status/Faulted", MetricDataType.Boolean, false));

		TagConfiguration udt = SparkplugUtils.metricToTag("p", "G/E/", pump).getTagConfig();
		assertEquals(TagObjectType.UdtInstance, udt.getType());
		assertEquals("Pump", udt.get(WellKnownTagProps.TypeId));
		// Children keep member order: the Status folder is created once and then reused for
		// Faulted.
		assertEquals(List.of("Speed", "Status"), names(udt.getChildren()));
		TagConfiguration status = udt.getChildren().get(1);
		assertEquals(TagObjectType.Folder, status.getType());
		assertEquals(List.of("Running", "Faulted"), names(status.getChildren()), "a known folder is reused");
		assertEquals(1.5f, ((QualifiedValue) udt.getChildren().get(0).get(WellKnownTagProps.Value)).getValue());

		Metric running = ((Template) pump.getValue()).getMetrics().get(1);
		// The lookup path starts with the instance name Pump1, walks into Status/Running, and
		// returns the member metric itself.
		assertSame(running, SparkplugUtils.findNestedMember(pump, "Pump1/Status/Running"));
	}

	private static List<String> names(List<? extends TagConfiguration> configs) {
		return configs.stream().map(TagConfiguration::getName).collect(Collectors.toList());
	}

	@Test
	void udtDefinitionChecksumIgnoresMemberOrderAndTimestamps() throws Exception {
		// a and b differ in name, member order and timestamps; c changes Speed to a Double.
		Metric a = template("_types_/Pump", null, true,
				new Metric.MetricBuilder("Speed", MetricDataType.Float, 1.5f).timestamp(new Date(1)).createMetric(),
				metric("Running", MetricDataType.Boolean, true));
		Metric b = template("Pump", null, true,
				metric("Running", MetricDataType.Boolean, true),
				new Metric.MetricBuilder("Speed", MetricDataType.Float, 1.5f).timestamp(new Date(2)).createMetric());
		Metric c = template("Pump", null, true,
				metric("Running", MetricDataType.Boolean, true),
				metric("Speed", MetricDataType.Double, 1.5d));

		// Equal checksums for a and b show that member order, timestamps and the name difference
		// between _types_/Pump and Pump do not count, while c differs because of the changed type.
		String md5 = SparkplugUtils.calculateMd5Sum(SparkplugUtils.toMd5FriendlyMetric(a));
		assertEquals(md5, SparkplugUtils.calculateMd5Sum(SparkplugUtils.toMd5FriendlyMetric(b)));
		assertNotEquals(md5, SparkplugUtils.calculateMd5Sum(SparkplugUtils.toMd5FriendlyMetric(c)));
		// A metric that is not a template has no checksum form and yields null.
		assertNull(SparkplugUtils.toMd5FriendlyMetric(metric("x", MetricDataType.Int32, 1)));
	}

	@Test
	void datasetsConvertBothWays() throws Exception {
		// BasicDataset takes its data column by column, so id holds 1 and 2 and name holds a and
		// b; these come back as rows (1, a) and (2, b).
		Dataset ignition = new BasicDataset(new String[] { "id", "name" }, new Class<?>[] { Integer.class, String.class },
				new Object[][] { { 1, 2 }, { "a", "b" } });
		DataSet sparkplug = SparkplugUtils.convertFromIgnitionDataset(ignition);
		assertEquals(List.of(DataSetDataType.Int32, DataSetDataType.String), sparkplug.getTypes());
		assertEquals(List.of(List.of(1, "a"), List.of(2, "b")), sparkplug.getRowsAsLists());

		Dataset back = SparkplugUtils.convertToIgnitionDataset(sparkplug);
		assertEquals(List.of("id", "name"), back.getColumnNames());
		assertEquals(List.of(Integer.class, String.class), back.getColumnTypes());
		assertEquals("b", back.getValueAt(1, 1));

		// UInt64 cells hold BigInteger values: 10 fits in a long, while 2^63 is one past
		// Long.MAX_VALUE.
		DataSet unsigned = new DataSet(1, List.of("count"), List.of(DataSetDataType.UInt64), List.of(
				new Row(List.of(new Value<>(DataSetDataType.UInt64, BigInteger.TEN))),
				new Row(List.of(new Value<>(DataSetDataType.UInt64, BigInteger.ONE.shiftLeft(63))))));
		Dataset longs = SparkplugUtils.convertToIgnitionDataset(unsigned);
		// A UInt64 column becomes a Long column in Ignition.
		assertEquals(List.of(Long.class), longs.getColumnTypes());
		assertEquals(10L, longs.getValueAt(0, 0));
		assertEquals(-1L, longs.getValueAt(1, 0), "values beyond a signed long become -1");
	}

	@Test
	void aNullUInt64CellStaysNullAndTheDatasetConverts() throws Exception {
		DataSet unsigned = new DataSet(1, List.of("count"), List.of(DataSetDataType.UInt64), List.of(
				new Row(List.of(new Value<>(DataSetDataType.UInt64, BigInteger.TEN))),
				new Row(List.of(new Value<BigInteger>(DataSetDataType.UInt64, null)))));
		Dataset longs = SparkplugUtils.convertToIgnitionDataset(unsigned);
		assertEquals(10L, longs.getValueAt(0, 0));
		assertNull(longs.getValueAt(1, 0));
	}

	@Test
	void deepDeviceTopicsAreCondensedAndExpandedAgain() {
		// Levels past the device id are joined onto it with :t: between them, so sub and leaf fold
		// into the fifth level as D:t:sub:t:leaf.
		String[] condensed = SparkplugUtils.condenseTopic("spBv1.0/G/DDATA/E/D/sub/leaf".split("/"));
		assertArrayEquals(new String[] { "spBv1.0", "G", "DDATA", "E", "D:t:sub:t:leaf" }, condensed);
		// Expansion splits on :t: again and rebuilds the full topic from the namespace, group,
		// message type, edge node and condensed device level.
		assertEquals("spBv1.0/G/DDATA/E/D/sub/leaf",
				SparkplugUtils.expandTopicDevice("spBv1.0", "G", "E", condensed[4], "DDATA"));
	}
}

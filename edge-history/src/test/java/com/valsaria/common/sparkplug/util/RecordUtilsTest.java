/*
 * Tests that a Record survives both of its transport forms. One is a Sparkplug metric that is
 * encoded, decoded and read back with recordsFromPayload; the other is the object form made by
 * recordToObject and read back by recordFromObject. It also checks that a null property map stays
 * null, and which number types toLong accepts.
 */
package com.valsaria.common.sparkplug.util;

import static org.junit.jupiter.api.Assertions.*;

import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.common.sparkplug.model.record.Value;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayload.SparkplugBPayloadBuilder;
import org.junit.jupiter.api.Test;

/**
 * Records travel as Sparkplug metrics (NRECORD/DRECORD) and as plain maps for scripts; both forms
 * must give the record back unchanged.
 */
class RecordUtilsTest {

	private static final Date TS = new Date(1_700_000_000_000L);

	/**
	 * A new fixture on each call, so expected and actual never share objects. Three fields of
	 * different types; only "volume" has properties.
	 */
	private static Record record() {
		Map<String, Value> props = new HashMap<>();
		props.put("units", new Value(BasicType.String, "m3"));
		props.put("quality", new Value(BasicType.Int32, 192));
		return new Record.RecordBuilder("Meter", TS)
				.field(new Field.FieldBuilder("volume", new Value(BasicType.Double, 12.5)).properties(props).createField())
				.field(Field.newField("id", BasicType.Int64, 77L))
				.field(Field.newField("note", BasicType.String, "ok"))
				.createRecord();
	}

	/**
	 * Looks up fields by name after checking the key sets, so field order is not part of the
	 * comparison. Each field's value type, value and every property's type and value must match.
	 */
	private static void assertSameRecord(Record expected, Record actual) {
		assertEquals(expected.getType(), actual.getType());
		assertEquals(expected.getTimestamp(), actual.getTimestamp());
		assertEquals(expected.getFieldMap().keySet(), actual.getFieldMap().keySet());
		for (Field field : expected.getFields()) {
			Field other = actual.getFieldMap().get(field.getName());
			assertEquals(field.getValue().getType(), other.getValue().getType(), field.getName());
			assertEquals(field.getValue().getValue(), other.getValue().getValue(), field.getName());
			assertEquals(field.getProperties().keySet(), other.getProperties().keySet(), field.getName());
			field.getProperties().forEach((k, v) -> {
				assertEquals(v.getType(), other.getProperties().get(k).getType());
				assertEquals(v.getValue(), other.getProperties().get(k).getValue());
			});
		}
	}

	@Test
	void recordRoundTripsThroughAnEncodedSparkplugPayload() throws Exception {
		// The record goes in as a single metric, and exactly one record must come back out.
		SparkplugBPayload payload = new SparkplugBPayloadBuilder(0L).setTimestamp(TS)
				.addMetric(RecordUtils.recordToMetric(record())).createPayload();

		SparkplugBPayload decoded = CirrusSparkplugUtil.decodePayload(CirrusSparkplugUtil.encodePayload(payload));
		List<Record> records = RecordUtils.recordsFromPayload(decoded);

		assertEquals(1, records.size());
		assertSameRecord(record(), records.get(0));
	}

	@Test
	void recordRoundTripsThroughItsObjectForm() {
		assertSameRecord(record(), RecordUtils.recordFromObject(RecordUtils.recordToObject(record())));
	}

	@Test
	void fieldWithoutPropertiesRoundTripsThroughItsObjectForm() {
		// The field is built with null properties on purpose, to check that the object form does
		// not turn null into an empty map.
		Record record = new Record.RecordBuilder("Meter", TS)
				.field(new Field.FieldBuilder("volume", new Value(BasicType.Double, 12.5)).properties(null).createField())
				.createRecord();

		Record back = RecordUtils.recordFromObject(RecordUtils.recordToObject(record));

		assertEquals(12.5, back.getFieldMap().get("volume").getValue().getValue());
		// The field must come back with null properties, not an empty map.
		assertNull(back.getFieldMap().get("volume").getProperties());
	}

	@Test
	void toLongAcceptsScriptNumbersAndRejectsOthers() throws Exception {
		// Integer, Long and BigInteger of 5 all give 5L. A Double throws even when it holds a
		// whole number such as 5.0.
		assertEquals(5L, RecordUtils.toLong(5));
		assertEquals(5L, RecordUtils.toLong(5L));
		assertEquals(5L, RecordUtils.toLong(BigInteger.valueOf(5)));
		assertThrows(Exception.class, () -> RecordUtils.toLong(5.0));
	}
}

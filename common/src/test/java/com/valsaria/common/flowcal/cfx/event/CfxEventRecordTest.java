/*
 * Checks which event record subclass getInstance picks for a given record.
 */
package com.valsaria.common.flowcal.cfx.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record;

class CfxEventRecordTest {

	@Test
	void numericTextValueWithoutOldValueMakesNumericEvent() {
		Record record = new Record.RecordBuilder("meter_event", new Date())
				.field(Field.newField(EfmRecordColumn.METER_ID.getName(), BasicType.String, "M1"))
				.field(Field.newField(EfmRecordColumn.VALUE.getName(), BasicType.String, "12.5"))
				.createRecord();
		// The value is numeric text and the record has no old-value field, the case the test name
		// says makes a numeric event; the class is compared exactly, not by instanceof.
		CfxEventRecord eventRecord = CfxEventRecord.getInstance(record, 0, 5);
		assertEquals(CfxNumericEventRecord.class, eventRecord.getClass());
	}
}

/*
 * Checks that building a type 1 periodic history record for a ROC device leaves the source record
 * unchanged.
 */
package com.valsaria.common.flowcal.cfx.history;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.efm.device.EfmDeviceType;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record;

class CfxPeriodicHistType1RecordTest {

	@Test
	void rocConversionLeavesTheRecordFlowtimeAsItWas() {
		// FLOWTIME is the only field, set to 1.5, the value the ROC conversion must not overwrite.
		Record record = new Record.RecordBuilder("meter_periodic", new Date())
				.field(Field.newField(EfmRecordColumn.FLOWTIME.getName(), BasicType.Float, 1.5f))
				.createRecord();
		// The result is discarded; only the record passed in is inspected afterwards.
		CfxPeriodicHistType1Record.getInstance(EfmDeviceType.EMERSON_ROC, "M1", record);
		assertEquals(1.5f, record.getFieldMap().get(EfmRecordColumn.FLOWTIME.getName()).getValue().getValue());
	}
}

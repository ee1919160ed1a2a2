/*
 * Checks that a CfxMeterConfig built from a record keeps the meter number it was given and writes
 * each field into its own bytes of the buffer.
 */
package com.valsaria.common.flowcal.cfx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteOrder;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record;

class CfxMeterConfigTest {

	@Test
	void meterNumberReadsBackAsWritten() {
		Record record = new Record.RecordBuilder("meter_config", new Date()).createRecord();
		// The record has no fields, so the number can come only from the first argument.
		assertEquals(12, CfxMeterConfig.getInstance(12, record).getMeterNumber());
	}

	@Test
	void altitudeAndLatitudeKeepTheirOwnBytes() {
		Record record = new Record.RecordBuilder("meter_config", new Date())
				.field(Field.newField(EfmRecordColumn.ALTITUDE.getName(), BasicType.Float, 850f))
				.field(Field.newField(EfmRecordColumn.LATITUDE.getName(), BasicType.Float, 52.5f))
				.createRecord();
		CfxMeterConfig meterConfig = CfxMeterConfig.getInstance(1, record);
		// Reading at ALTITUDE's offset as little-endian gives 850 only if writing the latitude
		// left those bytes alone.
		assertEquals(850f, meterConfig.getByteBuffer().order(ByteOrder.LITTLE_ENDIAN).getFloat(CfxMeterConfigField.ALTITUDE.getOffset()));
	}
}

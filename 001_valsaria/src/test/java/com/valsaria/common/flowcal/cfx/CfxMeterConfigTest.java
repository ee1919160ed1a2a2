package com.valsaria.common.flowcal.cfx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import com.valsaria.common.sparkplug.model.record.Record;

class CfxMeterConfigTest {

	@Test
	void meterNumberReadsBackAsWritten() {
		Record record = new Record.RecordBuilder("meter_config", new Date()).createRecord();
		assertEquals(12, CfxMeterConfig.getInstance(12, record).getMeterNumber());
	}
}

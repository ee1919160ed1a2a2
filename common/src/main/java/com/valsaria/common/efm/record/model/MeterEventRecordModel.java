/*
 * Meter event record. It carries an event name, a new value, an old value and a text value, and
 * builds a record by adding them to the base meter fields.
 */
package com.valsaria.common.efm.record.model;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record.RecordBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeterEventRecordModel extends EfmRecordModel {

    private static Logger logger = LoggerFactory.getLogger(MeterEventRecordModel.class.getName());

    private String event;
    private Float value;
    /**
     * Value before the event, written as the OLD_VALUE field next to the new value.
     */
    private Float eventOldValue;
    private String valueString;

    /**
     * Stores the values as given; nulls are passed unchanged into the record fields.
     */
    public MeterEventRecordModel(
            String meterId,
            String event,
            Float value,
            Float eventOldValue,
            String valueString
    ) {
        super(meterId);

        this.event = event;
        this.value = value;
        this.eventOldValue = eventOldValue;
        this.valueString = valueString;
    }

    public String getEvent() {
        return event;
    }

    public Float getValue() {
        return value;
    }

    public Float getEventOldValue() {
        return eventOldValue;
    }

    public String getValueString() {
        return valueString;
    }

    /**
     * Appends the event, value, old value and string value, in that order, after the meter id and
     * sequence from the base class.
     */
    @Override
    public RecordBuilder onRecord(RecordBuilder builder) {
        return super.onRecord(builder)
                .field(Field.newField(EfmRecordColumn.EVENT.getName(), BasicType.String, getEvent()))
                .field(Field.newField(EfmRecordColumn.VALUE.getName(), BasicType.Float, getValue()))
                .field(Field.newField(EfmRecordColumn.OLD_VALUE.getName(), BasicType.Float, getEventOldValue()))
                .field(Field.newField(EfmRecordColumn.STRING_VALUE.getName(), BasicType.String, getValueString()));
    }

}

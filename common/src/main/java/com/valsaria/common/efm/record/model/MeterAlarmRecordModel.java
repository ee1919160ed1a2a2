/*
 * Meter alarm record. It carries an alarm id, numeric value, state and text value, and builds a
 * record by adding an event name derived from the alarm id to the base meter fields.
 */
package com.valsaria.common.efm.record.model;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record.RecordBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeterAlarmRecordModel extends EfmRecordModel {

    private static Logger logger = LoggerFactory.getLogger(MeterAlarmRecordModel.class.getName());

    /**
     * Alarm code that getAlarmEvent translates into an event name; only 0 to 5 have names.
     */
    private Integer id;
    private Float value;
    private Integer state;
    private String valueString;

    public MeterAlarmRecordModel(
            String meterId,
            Integer id,
            Float value,
            Integer state,
            String valueString) {
        super(meterId);
        this.id = id;
        this.value = value;
        this.state = state;
        this.valueString = valueString;
    }

    public Integer getId() {
        return id;
    }

    public Float getValue() {
        return value;
    }

    public Integer getState() {
        return state;
    }

    public String getValueString() {
        return valueString;
    }

    /**
     * Appends the event, value, alarm state and string value after the meter id and sequence. A
     * null id or an id outside 0 to 5 gives a null event field.
     */
    @Override
    public RecordBuilder onRecord(RecordBuilder builder) {
        return super.onRecord(builder)
                .field(Field.newField(EfmRecordColumn.EVENT.getName(), BasicType.String, getAlarmEvent()))
                .field(Field.newField(EfmRecordColumn.VALUE.getName(), BasicType.Float, getValue()))
                .field(Field.newField(EfmRecordColumn.ALARM_STATE.getName(), BasicType.Int32, getState()))
                .field(Field.newField(EfmRecordColumn.STRING_VALUE.getName(), BasicType.String, getValueString()));
    }

    /**
     * Maps the numeric alarm id to the name of the matching measurement or condition column. For
     * example, id 2 gives the TEMPERATURE column name and id 5 gives LOW_BATTERY. The explicit
     * null check comes first because switching on a null Integer would unbox it and throw.
     */
    private String getAlarmEvent() {
        if (getId() != null) {
            switch (getId()) {
                case 0:
                    return EfmRecordColumn.DIFFERENTIAL_PRESSURE.getName();
                case 1:
                    return EfmRecordColumn.STATIC_PRESSURE.getName();
                case 2:
                    return EfmRecordColumn.TEMPERATURE.getName();
                case 3:
                    return EfmRecordColumn.LOW_FLOW_CUTOFF.getName();
                case 4:
                    return EfmRecordColumn.BACK_FLOW_ALARM.getName();
                case 5:
                    return EfmRecordColumn.LOW_BATTERY.getName();
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

}

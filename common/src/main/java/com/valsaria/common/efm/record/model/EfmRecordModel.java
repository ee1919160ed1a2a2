/*
 * Base record model for a meter. It holds the meter id and contributes the common fields to a
 * record builder, which subclasses extend with their own fields.
 */
package com.valsaria.common.efm.record.model;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record.RecordBuilder;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EfmRecordModel {

    private static Logger logger = LoggerFactory.getLogger(EfmRecordModel.class.getName());

    private String meterId;
    /**
     * Starts at 0 and is not changed by any of this class's methods, so every record carries
     * sequence 0 unless a subclass sets it.
     */
    private int seq = 0;

    private long writeTimestamp;
    private Date writeDate;

    private Integer typeId;

    protected EfmRecordModel(String meterId) {
        this.meterId = meterId;
    }

    public Integer getTypeId() {
        return typeId;
    }

    protected String getMeterId() {
        return meterId;
    }

    protected int getSequence() {
        return this.seq;
    }

    protected long getWriteTimestamp() {
        return writeTimestamp;
    }

    protected Date getWriteDate() {
        return writeDate;
    }

    /**
     * Adds the meter id and the sequence and returns the same builder for chaining. Subclasses
     * call this first, so these two fields come before their own.
     */
    public RecordBuilder onRecord(RecordBuilder builder) {
        return builder.field(Field.newField(EfmRecordColumn.METER_ID.getName(), BasicType.String, getMeterId()))
                .field(Field.newField(EfmRecordColumn.SEQUENCE.getName(), BasicType.Int32, getSequence()));
    }

}

/*
 * Holds one typed, timestamped record whose fields are keyed by name. Records are only made
 * through RecordBuilder, which collects fields into a TreeMap and hands that map to the record, so
 * fields come back sorted by name and a later field with the same name replaces an earlier one.
 */
package com.valsaria.common.sparkplug.model.record;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Record Object
 */
public class Record {

    private String type;
    private Date timestamp;
    private Map<String, Field> fieldMap;

    private Record(String type, Date timestamp, Map<String, Field> fieldMap){
        this.type = type;
        this.timestamp = timestamp;
        this.fieldMap = fieldMap;
    }

    public String getType(){
        return this.type;
    }

    public Date getTimestamp(){
        return this.timestamp;
    }

    public Collection<Field> getFields(){
        return this.fieldMap.values();
    }

    /**
     * Replaces any existing field of the same name and keeps the map's name order.
     */
    public void addField(Field field){ fieldMap.put(field.getName(), field); }

    public Map<String, Field> getFieldMap(){ return fieldMap; }

    @Override
    public String toString() {
        return "Record [type=" + type + ", timestamp=" + timestamp + ", fields=" + getFields() + "]";
    }

    public static class RecordBuilder{

        private final String type;
        private final  Date timestamp;
        private Map<String, Field> fieldMap;

        public RecordBuilder(String type, Date timestamp){
            this.type = type;
            this.timestamp = timestamp;
            fieldMap = new TreeMap<>();
        }

        public RecordBuilder field(Field field){
            fieldMap.put(field.getName(), field);
            return this;
        }

        public RecordBuilder fields(List<Field> fields){
            // A null list throws NullPointerException; e.g. fields named b, a, b leave two
            // entries, a then the second b.
            fields.stream().forEach(field -> {fieldMap.put(field.getName(), field);});
            return this;
        }

        public Record createRecord(){
            return new Record(this.type, this.timestamp, fieldMap);
        }
    }
}

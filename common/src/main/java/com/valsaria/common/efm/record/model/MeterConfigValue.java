package com.valsaria.common.efm.record.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Describes one meter configuration column: its name, its type, optional bit positions, and two
 * value mappers. One mapper turns raw values into event floats; the other turns them into
 * configuration values of the column's type.
 */
public class MeterConfigValue {

    private final String column;
    private final ColumnType columnType;
    private MeterValueMapper<Float> eventValueMapper;
    /**
     * A float mapper for NUMBER columns and a string mapper for every other type.
     */
    private MeterValueMapper<?> configValueMapper;
    private String bitKey;
    private Integer[] bits;
    /**
     * Set view of bits for membership checks; it stays empty when no bits are given.
     */
    private Set<Integer> bitSet = new HashSet<Integer>();

    /**
     * The event mapper is always float-based, whatever the column type. The column type is
     * resolved before the config mapper is chosen, because that choice depends on it.
     */
    public MeterConfigValue(String column, String columnType, String eventValueMapping, String configValueMapping) {
        this.eventValueMapper = new MeterValueMapper.FloatValueMapper(eventValueMapping);
        this.column = column;
        this.columnType = ColumnType.parseType(columnType);
        switch (this.columnType) {
            case NUMBER:
                configValueMapper = new MeterValueMapper.FloatValueMapper(configValueMapping);
                break;
            default:
                configValueMapper = new MeterValueMapper.StringValueMapper(configValueMapping);
                break;
        }
    }

    /**
     * Delegates to the four-argument constructor first, so both mappers are built before the bit
     * data is stored.
     */
    public MeterConfigValue(String column, String columnType, String bitKey, Integer[] bits, String eventValueMapping, String configValueMapping) {
        this(column, columnType, eventValueMapping, configValueMapping);
        this.bitKey = bitKey;
        this.bits = bits;
        if (bits != null) {
            for (Integer bit : bits) {
                bitSet.add(bit);
            }
        }
    }

    public Integer[] getBits() {
        return bits;
    }

    public Set<Integer> getBitSet() {
        return bitSet;
    }

    /**
     * Depends on the array, not the set, so an empty array still counts as having bits.
     */
    public boolean hasBits() {
        return bits != null;
    }

    public String getColumnName() {
        return column;
    }

    public ColumnType getColumnType() {
        return columnType;
    }

    public boolean hasConfigValueMapping() {
        return configValueMapper != null && configValueMapper.hasMappings();
    }

    /**
     * With no mapping entries, the key itself is parsed into the column type. For a NUMBER column,
     * "12.5" gives 12.5f.
     */
    public Object getConfigValue(String key) {
        return configValueMapper.getValue(key);
    }

    public boolean hasEventValueMapping() {
        return eventValueMapper != null && eventValueMapper.hasMappings();
    }

    /**
     * With no mapping entries, the key is parsed by Float.parseFloat, so a non-numeric key throws
     * NumberFormatException.
     */
    public Float getEventValue(String key) {
        return eventValueMapper.getValue(key);
    }

    public String getBitKey() {
        return bitKey;
    }


}

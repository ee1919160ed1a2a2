package com.valsaria.common.flowcal.cfx.history;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.flowcal.cfx.CfxDataType;

/**
 * <p>An enumeration representing a periodic history Type 1 record field 
 * in the Continuous Flow Output Exchange (CFX) file format.</p>
 * 
 * <p>A record field consists of the field offset, field data
 * type, field size, EFM record column, and default value used to fill empty 
 * data column values when creating CFX periodic history (fields are specified
 * in the parentheses).</p>
 */
public enum CfxPeriodicHistType1RecordField {
    /**
     * Number of seconds since Jan 1,, 1970, GMT, when the record 
     * was stored in EFM memory.
     */
    TIMESTAMP        		(  0, CfxDataType.TIME, 4, EfmRecordColumn.TIMESTAMP, 0), 
    /**
     * Scan period in seconds.
     */
    DURATION				(  4, CfxDataType.INTEGER, 4, EfmRecordColumn.DURATION, null), 
    /**
     * Counter of scans with non-zero flow rate.
     */
    FLOWTIME				(  8, CfxDataType.INTEGER, 4, EfmRecordColumn.FLOWTIME, null), 
    /**
     * Average differential pressure in inches of water for the scan period.
     */
    DIFF_PRESSURE			( 12, CfxDataType.REAL, 4, EfmRecordColumn.DP_AVERAGE, null), 
    /**
     * Average static pressure in psig for the last period.
     */
    PRESSURE				( 16, CfxDataType.REAL, 4, EfmRecordColumn.SP_AVERAGE, null), 
    /**
     * Average temperature in F or C, depending on configuration, for the last period.
     */
    TEMPERATURE				( 20, CfxDataType.REAL, 4, EfmRecordColumn.TEMP_AVERAGE, null), 
    /**
     * Volume of flow since the last period before adjustment, measured in Mcf 15025.
     */
    EXT_RAW_VOLUME			( 24, CfxDataType.REAL, 4, EfmRecordColumn.RAW_VOL, null), 
    /**
     * C' flow factor for Q = C' * sqrt(Pbasic*(Pstatic+Pb)*DP) in chart mode.
     */
    C_PRIME_FLOW_FACTOR		( 28, CfxDataType.REAL, 4, EfmRecordColumn.MULTIPLIER_VALUE, null), 
    /**
     * Volume of flow since the last period after adjustments; this is generally the best 
     * guess per AGA Report No. 3 of actual volume, measured in Mcf 15025; for orifice meters 
     * per AGA Report No. 3.
     */
    VOLUME					( 32, CfxDataType.REAL, 4, EfmRecordColumn.VOLUME, null), 
    /**
     * Estimated energy content of the last period in Mmbtu.
     */
    ENERGY					( 36, CfxDataType.REAL, 4, EfmRecordColumn.ENERGY_RATE, null), 
    /**
     * Mass of gas since last period in M lb.
     */
    MASS					( 40, CfxDataType.REAL, 4, null, null), 
    /**
     * K constant for Q = K * sqrt(DP).   
     */
    K_FACTOR				( 44, CfxDataType.REAL, 4, EfmRecordColumn.K_FACTOR, null), 
    /**
     * The flowing volumetric correction factor for this period.
     */
    FPV						( 48, CfxDataType.REAL, 4, null, null), 
    /**
     * Index to starting Points in the Hourly PulseArray table for the last hour.
     */
    PULSE_INDEX_START	    ( 52, CfxDataType.INTEGER, 4, null, null),    
    /**
     * Index to ending Points in the Hourly PulseArray table for the last hour.  
     */
    PULSE_INDEX_END		    ( 56, CfxDataType.INTEGER, 4, null, null),   
    /**
     * Index to starting flow hourly volumes in the Hourly Raw Gross Volume table for this archive.
     */
    RAW_VOLUME_INDEX_START  ( 60, CfxDataType.INTEGER, 4, EfmRecordColumn.RAW_VOL_START, null), 
    /**
     * Index to ending flow hourly volumes in the Hourly Raw Gross Volume table for this archive.
     */
    RAW_VOLUME_INDEX_END	( 64, CfxDataType.INTEGER, 4, EfmRecordColumn.RAW_VOL_END, null), 
    /**
     * Index to starting flow hourly volumes in the Hourly Corrected Volume table for this archive.
     */
    VOLUME_INDEX_START	    ( 68, CfxDataType.INTEGER, 4, EfmRecordColumn.VOLUME_START, null), 
    /**
     * Index to ending flow hourly volumes in the Hourly Corrected Volume table for this archive.
     */
    VOLUME_INDEX_END        ( 72, CfxDataType.INTEGER, 4, EfmRecordColumn.VOLUME_END, null),  
    /**
     * Index to starting flow hourly volumes in the Hourly Mass table for this archive.
     */
    MASS_INDEX_START		( 76, CfxDataType.INTEGER, 4, null, null),   
    /**
     * Index to ending flow hourly volumes in the Hourly Mass table for this archive.
     */
    MASS_INDEX_END			( 80, CfxDataType.INTEGER, 4, null, null),    
    /**
     * User defined, always set to a value of -32000 (PGC #4, Table 2).
     */
    USER_DEFINED_01			( 84, CfxDataType.REAL, 4, null, null), 
    /**
     * User defined, always set to a value of -32000 (PGC #4, Table 2).
     */
    USER_DEFINED_02			( 88, CfxDataType.REAL, 4, null, null),  
    /**
     * User defined, always set to a value of -32000 (PGC #4, Table 2).
     */
    USER_DEFINED_03			( 92, CfxDataType.REAL, 4, null, null),  
    /**
     * User defined, always set to a value of -32000 (PGC #4, Table 2).
     */
    USER_DEFINED_04			( 96, CfxDataType.REAL, 4, null, null), 
    /**
     * User defined, always set to a value of -32000 (PGC #4, Table 2).
     */
    USER_DEFINED_05			(100, CfxDataType.REAL, 4, null, null), 
    /**
     * User defined, always set to a value of -32000 (PGC #4, Table 2).
     */
    USER_DEFINED_06			(104, CfxDataType.REAL, 4, null, null), 
    /**
     * User defined, always set to a value of -32000 (PGC #4, Table 2).
     */
    USER_DEFINED_07			(108, CfxDataType.REAL, 4, null, null), 
    /**
     * User defined, always set to a value of -32000 (PGC #4, Table 2).
     */
    USER_DEFINED_08			(112, CfxDataType.REAL, 4, null, null),  
    /**
     * User defined, always set to blank value (PGC #4, Table 2).
     */
    USER_DEFINED_09			(116, CfxDataType.ALPHA, 11, null, null),
    /**
     * User defined, always set to blank value (PGC #4, Table 2).
     */
    USER_DEFINED_10			(127, CfxDataType.ALPHA, 11, null, null),
    /**
     * Scaled Y data value (DP*(Pf * 27.707))
     */
    GAS_DP_Y				(138, CfxDataType.REAL, 4, EfmRecordColumn.DIFFERENTIAL_PRESSURE_Y, null); 

	/**
	 * The offset of a periodic history record column located in a record byte
	 * buffer. The size of data column (field length in bytes) does not include 
	 * any padding.
	 */
	private final int offset;
	
	/**
	 * The field CfxDataType.
	 */
	private final CfxDataType dataType;
	
	/**
	 * The field length.
	 */
	private final int size;
	
	/**
	 * The EfmRecordColumn corresponding to this PeriodicHistType1RecordField
	 * possessing the matching name; null means this field doesn't correspond
	 * to any EfmRecordColumns.
	 */
	private final EfmRecordColumn efmRecordColumn;
	
	/**
	 * Default empty field value.
	 */
	private final Object dfltValue;
	
	/**
	 * Constructor.
	 * 
	 * @param offset The offset of the field in the record byte buffer.
	 * @param dataType The field CfxDataType.
	 * @param size The field size, see description for the CfxPeriodicHistType1RecordField.size.
	 * @param efmRecordColumn The EfmRecordColumn corresponding to this PeriodicHistType1RecordField
	 * possessing the matching name; null means this field doesn't correspond
	 * to any EfmRecordColumns.
	 * @param dfltValue Default field value used when no record field value exists.
	 */
	private CfxPeriodicHistType1RecordField(int offset, CfxDataType dataType,
			int size, EfmRecordColumn efmRecordColumn, Object dfltValue) {
		// Each offset must equal the previous offset plus its size for the layout to be
		// contiguous. For example, USER_DEFINED_09 at 116 plus 11 gives 127, which is the offset
		// of USER_DEFINED_10. Offset 0 is reserved for TIMESTAMP by the record builder.
		this.offset = offset;
		this.dataType = dataType;
		this.size = size;
		this.efmRecordColumn = efmRecordColumn;
		this.dfltValue = dfltValue;
	}

	/**
	 * The field's offset in the record.
	 * 
	 * @return The field's offset in the record.
	 */
	public int getOffset() {
		// Used both as the buffer position for writing and as an identity test. VOLUME and MASS
		// are recognised by offset, so two fields must never share an offset.
		return offset;
	}
	
	/**
	 * The field's CfxDataType.
	 * 
	 * @return The field's CfxDataType.
	 */
	public CfxDataType getDataType() {
		// Selects the conversion branch in the record builder. Types with no branch there leave
		// the field zero-filled.
		return dataType;
	}
	
	/**
	 * The field's length in bytes.
	 * 
	 * @return The field's length in bytes.
	 */
	public int getSize() {
		// For INTEGER and TIME only 1, 2 and 4 are handled, and for REAL only 4 and 8. Any other
		// size writes nothing. ALPHA fields are not padded or truncated to this size.
		return size;
	}
	
	/**
     * The the EfmRecordColumn corresponding to this PeriodicHistType1RecordField
     * possessing the matching name or null, if no EfmRecordColumn are
     * possessing the matching name.
	 * 
	 * @return The EfmRecordColumn corresponding to this PeriodicHistType1RecordField
     * possessing the matching name.
	 */
	public EfmRecordColumn getEfmRecordColumn() {
		// The column name is the key looked up in the record's field map. A null column means only
		// the offset-based special cases or default values apply.
		return efmRecordColumn;
	}
	
	/**
	 * Returns the field's default value.
	 * 
	 * @return The field's default value.
	 */
	public Object  getDfltValue() {
		// A default must have the boxed type that its writer casts to. For example, an INTEGER
		// field of size 4 needs an Integer default and a REAL field of size 4 needs a Float
		// default. The default for TIMESTAMP is never used, because that column is always
		// computed.
		return dfltValue;
	}
}

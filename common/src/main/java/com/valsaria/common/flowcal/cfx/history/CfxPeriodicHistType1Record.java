package com.valsaria.common.flowcal.cfx.history;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.efm.device.EfmDeviceType;
import com.valsaria.common.flowcal.cfx.CfxUtil;
import com.valsaria.common.sparkplug.model.record.BasicType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 
 * <p>A class representing a periodic history Type 1 record in the Continuous
 * Flow Output Exchange (CFX) file format.</p>
 * 
 * <p>The columns of the record are defined as enumerated values of the 
 * {@link CfxPeriodicHistType1RecordField} class.</p>
 * 
 * <p>The record data is held in a buffer of bytes of size 186. A column data
 * value is converted from the Record column field. When a column data value
 * is added to the buffer, the position of the buffer is set to the offset
 * data attribute of the CfxPeriodicHistType1RecordField field. Therefore, after
 * adding data to the buffer it should be reset to the position 0.</p> 
 */
public class CfxPeriodicHistType1Record extends CfxPeriodicHistoryRecord 
	implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	  * The total length of the periodic history Type 1 record.
	 */
	private static final int SIZE = 186;
	
	/**
	 * Returns an instance of the CfxPeriodicHistType1Record class created from 
	 * the specified record.
	 * 
     * @param efmDeviceType The device type of the EFM history.
     * @param meterId The period history meter ID.
	 * @param r The record.
  	 * @return an instance of the CfxPeriodicHistType1Record class.
	 */
	public static CfxPeriodicHistType1Record getInstance(
			EfmDeviceType efmDeviceType, String meterId, com.valsaria.common.sparkplug.model.record.Record r) {
		// Newly allocated bytes are zero, so any column not written, and the bytes from offset 142
		// to 185 after GAS_DP_Y, remain zero.
		ByteBuffer bb = ByteBuffer.allocate(SIZE);
		for (CfxPeriodicHistType1RecordField cfxPeriodicHistType1RecordField : 
			CfxPeriodicHistType1RecordField.values()) {
			// Set the corresponding position of the buffer.
			bb.position(cfxPeriodicHistType1RecordField.getOffset()); 
			// The timestamp is converted from Unix milliseconds to a CFX timestamp instead of
			// being read from the field map. Only TIMESTAMP has offset 0.
			if (cfxPeriodicHistType1RecordField.getOffset() == 0) { // An exception for the TIMESTAMP column
			        bb.order(ByteOrder.LITTLE_ENDIAN).putInt(CfxUtil.unixMillisecondsToCfxTimestamp(r.getTimestamp().getTime()));
			}
			else { // Form corresponding values for the column from the specified record. 
				com.valsaria.common.sparkplug.model.record.Field recordField = null;
				Object flowtimeValue = null;
				if (cfxPeriodicHistType1RecordField.getEfmRecordColumn() != null) {
					// Get a data field based on the corresponding column/field name
			        recordField = r.getFieldMap().get(cfxPeriodicHistType1RecordField.getEfmRecordColumn().getName());
			        // When DP_AVERAGE is absent, the PULSES column fills DIFF_PRESSURE, so pulse
			        // meters still produce a value at offset 12.
			        if (EfmRecordColumn.DP_AVERAGE.getName().equals(cfxPeriodicHistType1RecordField.getEfmRecordColumn().getName()) && 
			        		recordField == null) { // If not exists, then get by the PULSE column name - special case for cfx history metadata for DP_AVERAGE "r3"
			        		recordField = r.getFieldMap().get(EfmRecordColumn.PULSES.getName());
			        }
			        else if (EfmRecordColumn.FLOWTIME.getName().equals(cfxPeriodicHistType1RecordField.getEfmRecordColumn().getName())) {
			        		recordField = r.getFieldMap().get(EfmRecordColumn.FLOWTIME.getName());
			        		// For ROC devices the flowtime value is multiplied by 60
			        		if (efmDeviceType == EfmDeviceType.EMERSON_ROC && recordField != null) {
			        			flowtimeValue = recordField.getValue().getValue();
			        			recordField.getValue().setValue((float)recordField.getValue().getValue()*60f);
			        		}
			        }
				}
				else { // Else looking for other special cases or apply a default value, if exists  
					// These columns have no EfmRecordColumn, so they are matched by offset and
					// looked up by the literal names "volume" and "total_mass".
					if (cfxPeriodicHistType1RecordField.getOffset() == CfxPeriodicHistType1RecordField.VOLUME.getOffset()) {
						// special case for the VOLUME column
						recordField = r.getFieldMap().get("volume");
					}
					else if (cfxPeriodicHistType1RecordField.getOffset() == CfxPeriodicHistType1RecordField.MASS.getOffset()) {
						// special case for the MASS column
						recordField = r.getFieldMap().get("total_mass");
					}
				}
				// Before put each field into the buffer, perform following conversions:  
				// String to byte array conversion for fields of the DataType.ALPHA; 
				// Float to int conversions for fields of the DataType.INTEGER;
				putPeriodicHistType1Field(cfxPeriodicHistType1RecordField, recordField, bb);
				if (flowtimeValue != null) {
					recordField.getValue().setValue(flowtimeValue);
				}
			}
		}
		// Field writes leave the position at the end of the last field. The constructor reads the
		// timestamp from the buffer, and callers expect position 0.
		bb.rewind(); // 'rewind' sets the position back to 0 and is used for "back to start"
		return new CfxPeriodicHistType1Record(meterId, bb);
	}
	
	/**
	 * Returns an instance of the CfxPeriodicHistType1Record class read from
	 * specified file starting from its current position.
	 * 
     * @param meterId The period history meter ID.
	 * @param cfxRaf The cfx file used as Random Access File.
	 * @throws IOException If the first byte cannot be read for any reason other 
	 * than the end of the file, if the input stream has been closed, or if some 
	 * other I/O error occurs.
  	 * @return an instance of the CfxPeriodicHistType1Record class.
	 */
	public static CfxPeriodicHistType1Record getInstance(
			String meterId, RandomAccessFile cfxRaf) throws IOException  {
		byte[] buf = new byte[SIZE];
		// A short read near the end of the file leaves the remaining bytes of the 186 as zero. No
		// exception is raised.
		cfxRaf.read(buf);
		ByteBuffer bb = ByteBuffer.wrap(buf);
		return new CfxPeriodicHistType1Record(meterId, bb);
	}
	
	@Override
	public int getSize() {
		return SIZE;
	}

	private CfxPeriodicHistType1Record(String meterId, ByteBuffer byteBuffer) {
		super(meterId, byteBuffer);
	}
	
	/**
	 * Puts the given record field value into the buffer. Before put a field into 
	 * the buffer, performs a String to byte array conversion for ALPHA fields 
	 * and Float to int conversions for INTEGER fields. A default value is used
	 * when the record field is null.
	 * 
	 * @param cfxPeriodicHistType1RecordField The CFX periodic Type 1 field.
	 * @param recordField The record field used to convert to the byte buffer field.
	 * @param bb The buffer.
	 */
	private static void putPeriodicHistType1Field(
			CfxPeriodicHistType1RecordField cfxPeriodicHistType1RecordField, 
			com.valsaria.common.sparkplug.model.record.Field recordField,
			ByteBuffer bb) {
		// Data types other than ALPHA, ALPHA_Z, INTEGER, TIME and REAL write nothing, so their
		// bytes stay zero.
		switch (cfxPeriodicHistType1RecordField.getDataType()) {
		case ALPHA:
		case ALPHA_Z:
			if (recordField != null) {
				putPeriodicHistType1AlphaField(recordField, bb);
			}
			else { 
				putPeriodicHistType1AlphaField(cfxPeriodicHistType1RecordField, bb);
			}
			break;
		case INTEGER:
		case TIME:
			if (recordField != null) {
				putPeriodicHistType1IntegerField(cfxPeriodicHistType1RecordField, recordField, bb);
			}
			else { 
				putPeriodicHistType1IntegerField(cfxPeriodicHistType1RecordField, bb);
			}
			break;
		case REAL:
			if (recordField != null) {
				putPeriodicHistType1RealField(cfxPeriodicHistType1RecordField, recordField, bb);
			}
			else { 
				putPeriodicHistType1RealField(cfxPeriodicHistType1RecordField, bb);
			}
			break;
		}
	}
	
	/**
	 * Puts the given alphanumeric field of the record into a 
	 * byte buffer.
	 * 
	 * @param recordField The record field.
	 * @param bb The buffer.
	 */
	private static void putPeriodicHistType1AlphaField(
			com.valsaria.common.sparkplug.model.record.Field recordField, ByteBuffer bb) {
		String value = (String)recordField.getValue().getValue();
		// The string's bytes are written in the platform default charset with no padding or
		// truncation to the field size.
		bb.put(value.getBytes());
	}
	
	/**
	 * Puts the given alphanumeric field of the CFX periodic Type 1 record field
	 * into a byte buffer. Default value is used for the field if it exists.  
	 * 
	 * @param cfxPeriodicHistType1RecordField The CFX periodic Type 1 field.
	 * @param bb The buffer.
	 */
	private static void putPeriodicHistType1AlphaField(
			CfxPeriodicHistType1RecordField cfxPeriodicHistType1RecordField, 
			ByteBuffer bb) {
		if (cfxPeriodicHistType1RecordField.getDfltValue() != null) {
			bb.put(((String)cfxPeriodicHistType1RecordField.getDfltValue()).getBytes());
		}
		else { // Otherwise puts the 0 byte
			// A single 0 byte is enough as a blank, because the rest of the field is already zero
			// from allocation.
			bb.put((byte)0);
		}
	}
	
	/**
	 * Puts the given integer field of the record into a 
	 * byte buffer.
	 * 
	 * @param cfxPeriodicHistType1RecordField The CFX periodic Type 1 field.
	 * @param recordField The record field.
	 * @param bb The buffer.
	 */
	private static void putPeriodicHistType1IntegerField(
			CfxPeriodicHistType1RecordField cfxPeriodicHistType1RecordField, 
			com.valsaria.common.sparkplug.model.record.Field recordField,
			ByteBuffer bb) {
		// The cast must match the stored value's boxed type (Byte, Short, Integer or Float), or a
		// ClassCastException is thrown. Sizes other than 1, 2 and 4 write nothing.
		if (cfxPeriodicHistType1RecordField.getSize() == 1) {
			Byte value = (Byte)recordField.getValue().getValue();
			bb.put(value);
		}
		else if (cfxPeriodicHistType1RecordField.getSize() == 2) {
			Short value = (Short)recordField.getValue().getValue();
			bb.order(ByteOrder.LITTLE_ENDIAN).putShort(value);
		}
		else if (cfxPeriodicHistType1RecordField.getSize() == 4) {
			Integer value = null;
			if (recordField.getValue().getType() == BasicType.Float) {
				// Float values are truncated toward zero, so 12.9 is written as 12 and -3.7 as -3.
				value = ((Float)recordField.getValue().getValue()).intValue();
			}
			else { // BasicType.Int4
				value = (Integer)recordField.getValue().getValue();
			}
			bb.order(ByteOrder.LITTLE_ENDIAN).putInt(value);
		}
	}

	
    /**
	 * Puts the given Integer field of the CFX periodic Type 1 record field
	 * into a byte buffer. Default value is used for the field if it exists.  
	 * 
	 * @param cfxPeriodicHistType1RecordField The CFX periodic Type 1 field.
	 * @param bb The buffer.
	 */
	private static void putPeriodicHistType1IntegerField(
			CfxPeriodicHistType1RecordField cfxPeriodicHistType1RecordField,
			ByteBuffer bb) {
		// The default is cast according to the field size. For size 1 the default must be a Byte,
		// for size 2 a Short, and for size 4 an Integer.
		if (cfxPeriodicHistType1RecordField.getDfltValue() != null) {
			if (cfxPeriodicHistType1RecordField.getSize() == 1) {
				bb.put((byte)cfxPeriodicHistType1RecordField.getDfltValue());
			} 
			else if (cfxPeriodicHistType1RecordField.getSize() == 2) {
				bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short)cfxPeriodicHistType1RecordField.getDfltValue());
			} 
			else if (cfxPeriodicHistType1RecordField.getSize() == 4) {
				bb.order(ByteOrder.LITTLE_ENDIAN).putInt((int)cfxPeriodicHistType1RecordField.getDfltValue());
			} 
		}
		else { // Otherwise puts an appropriate value based on the field size.
			if (cfxPeriodicHistType1RecordField.getSize() == 1) {
				bb.put((byte)0);
			}
			else if (cfxPeriodicHistType1RecordField.getSize() == 2) {
				// Without a default value, a missing integer field is written as -32000. In
				// little-endian order that is bytes 0x00 0x83 for a short.
				bb.order(ByteOrder.LITTLE_ENDIAN).putShort((short)-32000);
			}
			else if (cfxPeriodicHistType1RecordField.getSize() == 4) {
				bb.order(ByteOrder.LITTLE_ENDIAN).putInt(-32000); 
			}
		}
	}

	/**
	 * Puts the given float field of the record into a byte buffer.
	 * The LITTLE_ENDIAN byte order is set for the buffer.    
	 * 
	 * @param cfxPeriodicHistType1RecordField The CFX periodic Type 1 field.
	 * @param recordField The record field, must be not null to 
	 * perform an appropriate conversion.
	 * @param bb The buffer.
	 */
	private static void putPeriodicHistType1RealField(
			CfxPeriodicHistType1RecordField cfxPeriodicHistType1RecordField, 
			com.valsaria.common.sparkplug.model.record.Field recordField,
			ByteBuffer bb) {
		// Size 4 requires a Float value and size 8 requires a Double value. Other sizes write
		// nothing.
		if (cfxPeriodicHistType1RecordField.getSize() == 4) {
			Float value = (Float)recordField.getValue().getValue();
			bb.order(ByteOrder.LITTLE_ENDIAN).putFloat(value);
		}
		else if (cfxPeriodicHistType1RecordField.getSize() == 8) {
			Double value = (Double)recordField.getValue().getValue();
			bb.order(ByteOrder.LITTLE_ENDIAN).putDouble(value);
		}
	}
	
	/**
	 * Puts the given real/float field of the CFX periodic Type 1 record field
	 * into a byte buffer. Default value is used for the field if it exists. 
	 * 
	 * @param cfxPeriodicHistType1RecordField The CFX periodic Type 1 field.
	 * @param bb The buffer.
	 */
	private static void putPeriodicHistType1RealField(
			CfxPeriodicHistType1RecordField cfxPeriodicHistType1RecordField, 
			ByteBuffer bb) {
		if (cfxPeriodicHistType1RecordField.getDfltValue() != null) {
			if (cfxPeriodicHistType1RecordField.getSize() == 4) {
				bb.order(ByteOrder.LITTLE_ENDIAN).putFloat((float)cfxPeriodicHistType1RecordField.getDfltValue());
			}
			else if (cfxPeriodicHistType1RecordField.getSize() == 8) {
				bb.order(ByteOrder.LITTLE_ENDIAN).putDouble((double)cfxPeriodicHistType1RecordField.getDfltValue());
			}
		}
		else { // Otherwise puts an appropriate value based on the field size.
			// Missing real fields, including the USER_DEFINED_01 to USER_DEFINED_08 columns, get
			// -32000.
			if (cfxPeriodicHistType1RecordField.getSize() == 4) {
				bb.order(ByteOrder.LITTLE_ENDIAN).putFloat(-32000f);
			}
			else if (cfxPeriodicHistType1RecordField.getSize() == 8) {
				bb.order(ByteOrder.LITTLE_ENDIAN).putDouble(-32000d);
			}
		}
	}
}

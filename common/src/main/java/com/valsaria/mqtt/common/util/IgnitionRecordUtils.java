/*
 * Maps scalar record types to Ignition tag data types and back, returning null for anything
 * without a mapping. The two directions are not inverses. Unsigned types move to a wider signed
 * type and Text folds into String, so UInt8 goes to Int2 and comes back as Int16, while Text comes
 * back as String.
 */
package com.valsaria.mqtt.common.util;

import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgnitionRecordUtils extends RecordUtils {

	private static Logger logger = LoggerFactory.getLogger(IgnitionRecordUtils.class.getName());
	
	/**
	 * Unsigned types map to a wider signed type: UInt8 to Int2, UInt16 to Int4, and both UInt32
	 * and UInt64 to Int8. Any BasicType not listed yields null.
	 */
	public static DataType toIgnitionDataType(BasicType basicType) {

		DataType retType;
		switch (basicType) {
		case Int8:
			retType = DataType.Int1;
			break;
		case Int16:
		case UInt8:
			retType = DataType.Int2;
			break;
		case Int32:
		case UInt16:
			retType = DataType.Int4;
			break;
		case Int64:
		case UInt32:
		case UInt64:
			retType = DataType.Int8;
			break;
		case Float:
			retType = DataType.Float4;
			break;
		case Double:
			retType = DataType.Float8;
			break;
		case Boolean:
			retType = DataType.Boolean;
			break;
		case String:
		case Text:
			retType = DataType.String;
			break;
		case DateTime:
			retType = DataType.DateTime;
			break;
		default:
			retType = null;
			break;
		}
		return retType;
	}

	/**
	 * Only the nine scalar types map back. Array types are logged as errors and every other type
	 * as a warning, and both cases return null, so callers must handle a null result. A null
	 * dataType throws NullPointerException at the switch.
	 */
	public static BasicType fromIgnitionDataType(DataType dataType) {
		BasicType retType;

		switch (dataType) {
			case Int1:
				retType = BasicType.Int8;
				break;
			case Int2:
				retType = BasicType.Int16;
				break;
			case Int4:
				retType = BasicType.Int32;
				break;
			case Int8:
				retType = BasicType.Int64;
				break;
			case Float4:
				retType = BasicType.Float;
				break;
			case Float8:
				retType = BasicType.Double;
				break;
			case Boolean:
				retType = BasicType.Boolean;
				break;
			case String:
				retType = BasicType.String;
				break;
			case DateTime:
				retType = BasicType.DateTime;
				break;
			case Int1Array:
			case Int2Array:
			case Int4Array:
			case Int8Array:
			case Float4Array:
			case Float8Array:
			case BooleanArray:
			case StringArray:
			case DateTimeArray:
				logger.error("Array DataTypes are not supported. Any Array DataTypes must be removed from the tag tree");
				retType = null;
				break;
			default:
				logger.warn("Unsupported Ignition data type {} for the record", dataType);
				retType = null;
				break;
		}

		return retType;
	}
}

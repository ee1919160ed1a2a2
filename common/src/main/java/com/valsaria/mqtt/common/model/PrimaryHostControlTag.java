/*
 * Holds one tag for a primary host control: a path, a display type chosen from a small enum, and a
 * raw value. The constructor maps the display type to an Ignition DataType once. getValue then
 * coerces the stored value to that type's Java class on each read, and returns null when no type
 * was mapped or coercion fails. Quality starts as Good and nothing in the class changes it.
 */
package com.valsaria.mqtt.common.model;

import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrimaryHostControlTag {
	private static Logger logger = LoggerFactory.getLogger(PrimaryHostControlTag.class.getName());

	public enum DisplayDataType {
		Byte,
		Short,
		Integer,
		Long,
		Float,
		Double,
		Boolean,
		String;
		
		/**
		 * Matches the exact constant name, case-sensitive: "Integer" gives Integer. For "integer"
		 * or null, valueOf throws, the exception is logged at trace level and null is returned.
		 */
		public static DisplayDataType getDataType(String dateType)
		{
			try {
				return DisplayDataType.valueOf(dateType);
			} catch (Exception e) {
				logger.trace("Getting DisplayDataType failed", e);
			}
			return null;
		}
	}
	
	private String path;
	private DataType dataType;
	private DisplayDataType displayDataType;
	private QualityCode.Level tagQuality = QualityCode.Level.Good;
	private Object value;
	
	/**
	 * Constructor - creates the new instance
	 * @param fullTagPath - Full path to the tag
	 * @param dataType - Tag datatype
	 * @param value - Tag value
	 */
	public PrimaryHostControlTag(String fullTagPath, DisplayDataType dataType, Object value) {
		this.path = fullTagPath;
		this.displayDataType = dataType;
		this.value = value;
		
		// The switch needs a non-null dataType; a null argument throws NullPointerException here,
		// after path, display type and value are already stored.
		switch(dataType) {
			case Byte:
				this.dataType = DataType.Int1;
				break;
			case Short:
				this.dataType = DataType.Int2;
				break;
			case Integer:
				this.dataType = DataType.Int4;
				break;
			case Long:
				this.dataType = DataType.Int8;
				break;
			case Float:
				this.dataType = DataType.Float4;
				break;
			case Double:
				this.dataType = DataType.Float8;
				break;
			case Boolean:
				this.dataType = DataType.Boolean;
				break;
			case String:
				this.dataType = DataType.String;
				break;
			default:
				logger.error("Unsupported Ignition tag datatype {} encountered", dataType);
				this.dataType = null;
		}
	}

	/**
	 * Gets the tag path
	 * @return the path
	 */
	public String getTagPath() {
		return path;
	}

	/**
	 * Gets the tag datatype
	 * @return the dataType
	 */
	public DataType getDataType() {
		return dataType;
	}
	
	public DisplayDataType getDisplayDataType() {
		return displayDataType;
	}

	/**
	 * Gets the last QualityCode
	 * @return the tagQuality
	 */
	public QualityCode.Level getQuality() {
		return tagQuality;
	}
	
	/**
	 * Gets the value
	 * @return the value
	 */
	public Object getValue() {
		// Coercion runs on every call and leaves the stored object as it was; any coercion
		// exception is logged with the path and type and yields null.
		try {
			if(dataType == null) {
				return null;
			} else {
				return TypeUtilities.coerce(value, dataType.getJavaType());
			}
		} catch (Exception e) {
			logger.error("Error occurred when attempting to return the value of tag {} with type {}", this.path, this.dataType, e);
		}
		
		return null;
	}
}

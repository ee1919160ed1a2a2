/*
 * Keeps one BED register's value in two linked forms: a raw director string with an integer type
 * code, and the Ignition value and DataType that BedUtils converts them into. Each write through
 * setDirectorValue updates both forms, stamps the current time, counts the update and raises the
 * updated flag. Callers lower the flag with setUpdated(false) and zero the counter with
 * resetMetrics. clearValue and the constructor fall back to a type-specific zero value built by
 * getClearedValue.
 */
package com.valsaria.mqtt.common.model.bed;

import com.valsaria.mqtt.common.model.Register;
import com.valsaria.mqtt.common.model.TagTreeFormat;
import com.valsaria.mqtt.common.model.bed.util.BedUtils;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import java.util.Date;

import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BedRegister implements Register {
	private static Logger logger = LoggerFactory.getLogger(BedRegister.class.getName());

	/**
	 * Final, unlike the other fields; the path prefix and the Ignition DataType also never change
	 * after construction, while the raw type code and the value fields have setters.
	 */
	private final SparkplugDescriptor sparkplugDescriptor;
	private DataType dataType;
	private int rawDataType;
	private String rawValue;
	private Object value;
	private QualityCode quality;
	private Date timestamp;
	private String pathPrefix;
	private long numUpdates;
	private boolean updated;
	
	/**
	 * Constructor - creates the new BED Register 
	 * @param sparkplugDescriptor - Sparkplug Descriptor
	 * @param pathPrefix - Tag path prefix
	 * @param rawDataType - Raw data type code
	 * @param rawValue - Raw data value
	 * @param quality - Quality of the data in the register
	 * @param timestamp - Timestamp when the data was last updated 
	 */
	public BedRegister(SparkplugDescriptor sparkplugDescriptor, String pathPrefix, int rawDataType, String rawValue, QualityCode quality, Date timestamp) {
		this.sparkplugDescriptor = sparkplugDescriptor;
		this.dataType = BedUtils.directorToIgnitionDataType(rawDataType);
		this.pathPrefix = pathPrefix;
		// rawDataType must be stored before the next line, because getClearedValue switches on it;
		// a null rawValue then becomes, for example, "0.0" for code 10.
		this.rawDataType = rawDataType; 
		this.rawValue = rawValue != null ? rawValue : getClearedValue();
		this.value = BedUtils.directorToIgnitionValue(this.rawValue, rawDataType);
		this.quality = quality;
		this.timestamp = timestamp;
		// A new register counts as one update and starts flagged as updated.
		this.numUpdates = 1;
		this.updated = true;
	}
	
	@Override
	public TagTreeFormat getTagTreeFormat() {
		return TagTreeFormat.DEFAULT;
	}
	
	@Override
	public SparkplugDescriptor getSparkplugDescriptor() {
		return this.sparkplugDescriptor;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public QualifiedValue getQualifiedValue() {
		// Builds a fresh qualified value from the current fields on each call.
		return new BasicQualifiedValue(value, quality, timestamp);
	}

	@Override
	public void updateValue(QualifiedValue value) {
		this.value = value.getValue();
		this.timestamp = value.getTimestamp();
		
		// Update raw data as well
		this.setDirectorValue(BedUtils.ignitionToDirectorValue(value.getValue()));
	}

	@Override
	public String getTagPathPrefix() {
		return pathPrefix;
	}

	@Override
	public Date getTimestamp() {
		return timestamp;
	}
	
	@Override
	public void setDirectorDataType(int rawDataType) {
		// Changes only the raw code; the Ignition DataType computed in the constructor stays as it
		// was. The new code is used by the next setDirectorValue, clearValue or getClearedValue.
		this.rawDataType = rawDataType;
	}
	
	@Override
	public int getDirectorDataType() {
		return this.rawDataType;
	}
	
	@Override
	public String getDirectorValue() {
		return this.rawValue;
	}
	
	@Override
	public void setDirectorValue(String value) {
		// Updates the raw string and the converted value.
		this.rawValue = value;
		this.value = BedUtils.directorToIgnitionValue(this.rawValue, this.rawDataType);
		this.timestamp = new Date();
		this.numUpdates++;
		this.updated = true;
	}
	
	@Override
	public boolean getUpdated() {
		return this.updated;
	}
	
	@Override
	public void setUpdated(boolean state) {
		this.updated = state;
	}
	
	
	@Override
	public long getNumUpdates() {
		return numUpdates;
	}

	@Override
	public void resetMetrics() {
		this.numUpdates = 0;
	}
	
	@Override
	public void clearValue() {
		this.timestamp = new Date();
		this.rawValue = getClearedValue();
		this.value = BedUtils.directorToIgnitionValue(this.rawValue, this.rawDataType);
	}
	
	private String getClearedValue() {
		// Codes match the RegisterDataType values
		switch (this.rawDataType) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 8:
			case 9:
			case 16:
			case 17:
				return "0";
			case 10:
			case 15:
				return "0.0";
			case 11:
			case 12:
				return "";
			default :
				logger.info("ERROR: Unknown register data type! - {} Forcing to a value of 0", this.rawDataType);
				return "0";
		}
	}

	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BedRegister [");
		builder.append("dataType=");
		builder.append(dataType);
		builder.append(", rawDataType=");
		builder.append(rawDataType);
		builder.append(", rawValue=");
		builder.append(rawValue);
		builder.append(", timestamp=");
		builder.append(timestamp);
		builder.append(", value=");
		builder.append(value);
		builder.append(", pathPrefix=");
		builder.append(pathPrefix);
		builder.append(", numUpdates=");
		builder.append(numUpdates);
		builder.append(", updated=");
		builder.append(updated);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public boolean isStaleable() {
		return true;
	}
}

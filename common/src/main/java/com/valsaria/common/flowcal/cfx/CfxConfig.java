/*
 * Holds one meter's configuration as a mutable, serializable bean. It has a fixed meter number
 * plus nullable fields: host identity strings, flow computer strings, presence flags, and integer
 * count/start pairs for a series of record sections. Fields are filled either through typed
 * getters and setters or through the generic getCfxConfigEntry/setCfxConfigEntry pairs, which take
 * a CfxMeterConfigField or CfxTerminatorField constant and dispatch to one field with a switch.
 * The typed string setters truncate to the field constant's getSize(), while the generic setters
 * store strings unchanged and turn "Y"/other strings into booleans. equals and hashCode use the
 * same set of fields, so equal objects hash alike.
 */
package com.valsaria.common.flowcal.cfx;

import java.io.Serializable;
import java.util.Objects;

/**
 * Instances are mutable and nothing here synchronizes access, so a shared instance needs outside
 * coordination if it is written from more than one thread. Mutating a field also changes hashCode,
 * so an instance should not be changed while it is a key in a hash-based collection.
 */
public class CfxConfig implements Serializable {

	private static final long serialVersionUID = 1L; // for java.io.Serializable

	/**
	 * Only constructor-assigned field; as a primitive int it can never be null and is the first
	 * thing equals compares.
	 */
	private final int meterNumber;

	/**
	 * Every field from here down is a boxed type that stays null until set, so null means "not yet
	 * supplied" rather than zero or false.
	 */
	private String hostId;
	private String hostTag;
	private String flowComputerBrand;
	private String flowComputerModel;
	private String flowComputerSwVersion;
	/**
	 * The Boolean presence flags are three-valued: null when unset, otherwise true or false;
	 * callers unboxing them into boolean must handle null first.
	 */
	private Boolean meterConfigPresent;
	private Integer meterConfigStart;
	private Boolean userDefinedAttributePresent;
	private Integer userDefinedAttributeStart;
	private Boolean userDefinedCharacteristicsPresent;
	private Integer userDefinedCharacteristicsStart;
	private Integer meterEventCount;
	private Integer meterEventStart;
	private Integer meterAlarmCount;
	private Integer meterAlarmStart;
	private Integer periodicHistoryCount;
	private Integer periodicHistoryStart;
	/**
	 * Stored as Short, so the generic setter needs a Short value; an Integer passed for
	 * PERIODIC_HISTORY_TYPE fails the cast with ClassCastException.
	 */
	private Short periodicHistoryType;
	private Integer historyStartTime;
	private Integer historyEndTime;
	private Integer dailyHistoryCount;
	private Integer dailyHistoryStart;
	private Integer ultrasonicHistoryCount;
	private Integer ultrasonicHistoryStart;
	private Integer liquidProductCount;
	private Integer liquidProductStart;
	private Integer batchReportCount;
	private Integer batchReportStart;
	private Integer batchCustomDataCount;
	private Integer batchCustomDataStart;
	private Integer alternateHistoryCount;
	private Integer alternateHistoryStart;
	private Integer batchStringDataCount;
	private Integer batchStringDataStart;
	private Boolean periodicHistoryLiquidVolumePresent;
	private Boolean periodicHistoryLiquidMassPresent;
	private Boolean alternateHistoryLiquidVolumePresent;
	private Boolean alternateHistoryLiquidMassPresent;
	private Boolean batchReportLiquidVolumePresent;
	private Boolean batchReportLiquidMassPresent;

	/**
	 * Sets only the meter number; every other field starts as null.
	 */
	public CfxConfig(int meterNumber) {
		this.meterNumber = meterNumber;
	}

	/**
	 * Routes hostId through setHostId, so it is truncated to CfxTerminatorField.HOST_ID.getSize();
	 * a null hostId throws NullPointerException there because length() is called without a null
	 * check.
	 */
	public CfxConfig(int meterNumber, String hostId) {
		this(meterNumber);

		setHostId(hostId);
	}

	@Override
	public int hashCode() {
		// Classic 31-multiplier hash: each field folds in as result = 31 * result + fieldHash,
		// with a null field contributing 0. For meterNumber 5 the first step gives 31 * 1 + 5 =
		// 36, and a null hostId then gives 36 * 31 + 0 = 1116. Overflow past int range wraps
		// silently, which is harmless for hashing. Any field added to equals must also be added
		// here to keep the two consistent.
		final int prime = 31;
		int result = 1;
		result = prime * result + meterNumber;
		result = prime * result + ((hostId == null) ? 0 : hostId.hashCode());
		result = prime * result + ((hostTag == null) ? 0 : hostTag.hashCode());
		result = prime * result + ((flowComputerBrand == null) ? 0 : flowComputerBrand.hashCode());
		result = prime * result + ((flowComputerModel == null) ? 0 : flowComputerModel.hashCode());
		result = prime * result + ((flowComputerSwVersion == null) ? 0 : flowComputerSwVersion.hashCode());
		result = prime * result + ((meterConfigPresent == null) ? 0 : meterConfigPresent.hashCode());
		result = prime * result + ((meterConfigStart == null) ? 0 : meterConfigStart.hashCode());
		result = prime * result + ((userDefinedAttributePresent == null) ? 0 : userDefinedAttributePresent.hashCode());
		result = prime * result + ((userDefinedAttributeStart == null) ? 0 : userDefinedAttributeStart.hashCode());
		result = prime * result + ((userDefinedCharacteristicsPresent == null) ? 0 : userDefinedCharacteristicsPresent.hashCode());
		result = prime * result + ((userDefinedCharacteristicsStart == null) ? 0 : userDefinedCharacteristicsStart.hashCode());
		result = prime * result + ((meterEventCount == null) ? 0 : meterEventCount.hashCode());
		result = prime * result + ((meterEventStart == null) ? 0 : meterEventStart.hashCode());
		result = prime * result + ((meterAlarmCount == null) ? 0 : meterAlarmCount.hashCode());
		result = prime * result + ((meterAlarmStart == null) ? 0 : meterAlarmStart.hashCode());
		result = prime * result + ((periodicHistoryCount == null) ? 0 : periodicHistoryCount.hashCode());
		result = prime * result + ((periodicHistoryStart == null) ? 0 : periodicHistoryStart.hashCode());
		result = prime * result + ((periodicHistoryType == null) ? 0 : periodicHistoryType.hashCode());
		result = prime * result + ((historyStartTime == null) ? 0 : historyStartTime.hashCode());
		result = prime * result + ((historyEndTime == null) ? 0 : historyEndTime.hashCode());
		result = prime * result + ((dailyHistoryCount == null) ? 0 : dailyHistoryCount.hashCode());
		result = prime * result + ((dailyHistoryStart == null) ? 0 : dailyHistoryStart.hashCode());
		result = prime * result + ((ultrasonicHistoryCount == null) ? 0 : ultrasonicHistoryCount.hashCode());
		result = prime * result + ((ultrasonicHistoryStart == null) ? 0 : ultrasonicHistoryStart.hashCode());
		result = prime * result + ((liquidProductCount == null) ? 0 : liquidProductCount.hashCode());
		result = prime * result + ((liquidProductStart == null) ? 0 : liquidProductStart.hashCode());
		result = prime * result + ((batchReportCount == null) ? 0 : batchReportCount.hashCode());
		result = prime * result + ((batchReportStart == null) ? 0 : batchReportStart.hashCode());
		result = prime * result + ((batchCustomDataCount == null) ? 0 : batchCustomDataCount.hashCode());
		result = prime * result + ((batchCustomDataStart == null) ? 0 : batchCustomDataStart.hashCode());
		result = prime * result + ((alternateHistoryCount == null) ? 0 : alternateHistoryCount.hashCode());
		result = prime * result + ((alternateHistoryStart == null) ? 0 : alternateHistoryStart.hashCode());
		result = prime * result + ((batchStringDataCount == null) ? 0 : batchStringDataCount.hashCode());
		result = prime * result + ((batchStringDataStart == null) ? 0 : batchStringDataStart.hashCode());
		result = prime * result + ((periodicHistoryLiquidVolumePresent == null) ? 0 : periodicHistoryLiquidVolumePresent.hashCode());
		result = prime * result + ((periodicHistoryLiquidMassPresent == null) ? 0 : periodicHistoryLiquidMassPresent.hashCode());
		result = prime * result + ((alternateHistoryLiquidVolumePresent == null) ? 0 : alternateHistoryLiquidVolumePresent.hashCode());
		result = prime * result + ((alternateHistoryLiquidMassPresent == null) ? 0 : alternateHistoryLiquidMassPresent.hashCode());
		result = prime * result + ((batchReportLiquidVolumePresent == null) ? 0 : batchReportLiquidVolumePresent.hashCode());
		result = prime * result + ((batchReportLiquidMassPresent == null) ? 0 : batchReportLiquidMassPresent.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Same reference short-circuits before any field is compared.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match rather than instanceof, so an instance of a subclass is never equal to
		// a plain CfxConfig even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		CfxConfig other = (CfxConfig) obj;
		// The primitive meter number is compared first since it is cheap and rejects most
		// mismatches before the long chain of field comparisons.
		if (meterNumber != other.meterNumber)
			return false;
		// Every listed field must match for the objects to be equal. Every comparison goes through
		// Objects.equals, so an unset (null) field matches only another null field.
		if (Objects.equals(hostId, other.hostId) && Objects.equals(hostTag, other.hostTag) && Objects.equals(flowComputerBrand, other.flowComputerBrand) &&
				Objects.equals(flowComputerModel, other.flowComputerModel) && Objects.equals(flowComputerSwVersion, other.flowComputerSwVersion) &&
				Objects.equals(meterConfigPresent, other.meterConfigPresent) && Objects.equals(meterConfigStart, other.meterConfigStart) &&
				Objects.equals(userDefinedAttributePresent, other.userDefinedAttributePresent) && Objects.equals(userDefinedAttributeStart, other.userDefinedAttributeStart) &&
				Objects.equals(userDefinedCharacteristicsPresent, other.userDefinedCharacteristicsPresent) && Objects.equals(userDefinedCharacteristicsStart, other.userDefinedCharacteristicsStart) &&
				Objects.equals(meterEventCount, other.meterEventCount) && Objects.equals(meterEventStart, other.meterEventStart) &&
				Objects.equals(meterAlarmCount, other.meterAlarmCount) && Objects.equals(meterAlarmStart, other.meterAlarmStart) &&
				Objects.equals(periodicHistoryCount, other.periodicHistoryCount) && Objects.equals(periodicHistoryStart, other.periodicHistoryStart) &&
				Objects.equals(periodicHistoryType, other.periodicHistoryType) && Objects.equals(historyStartTime, other.historyStartTime) &&
				Objects.equals(historyEndTime, other.historyEndTime) &&
				Objects.equals(dailyHistoryCount, other.dailyHistoryCount) && Objects.equals(dailyHistoryStart, other.dailyHistoryStart) &&
				Objects.equals(ultrasonicHistoryCount, other.ultrasonicHistoryCount) && Objects.equals(ultrasonicHistoryStart, other.ultrasonicHistoryStart) &&
				Objects.equals(liquidProductCount, other.liquidProductCount) && Objects.equals(liquidProductStart, other.liquidProductStart) &&
				Objects.equals(batchReportCount, other.batchReportCount) && Objects.equals(batchReportStart, other.batchReportStart) &&
				Objects.equals(batchCustomDataCount, other.batchCustomDataCount) && Objects.equals(batchCustomDataStart, other.batchCustomDataStart) &&
				Objects.equals(alternateHistoryCount, other.alternateHistoryCount) && Objects.equals(alternateHistoryStart, other.alternateHistoryStart) &&
				Objects.equals(batchStringDataCount, other.batchStringDataCount) && Objects.equals(batchStringDataStart, other.batchStringDataStart) &&
				Objects.equals(periodicHistoryLiquidVolumePresent, other.periodicHistoryLiquidVolumePresent) && Objects.equals(periodicHistoryLiquidMassPresent, other.periodicHistoryLiquidMassPresent) &&
				Objects.equals(alternateHistoryLiquidVolumePresent, other.alternateHistoryLiquidVolumePresent) && Objects.equals(alternateHistoryLiquidMassPresent, other.alternateHistoryLiquidMassPresent) &&
				Objects.equals(batchReportLiquidVolumePresent, other.batchReportLiquidVolumePresent) && Objects.equals(batchReportLiquidMassPresent, other.batchReportLiquidMassPresent)) {
			// Reached only when every compared field matched, including matching nulls.
			return true;
		}
		return false;
	}

	/**
	 * Only three constants of CfxMeterConfigField map to fields here; any other constant falls to
	 * default and returns null, which callers cannot tell apart from a field that is simply unset.
	 * A null argument throws NullPointerException because Java switches on an enum call ordinal()
	 * on it.
	 */
	public Object getCfxConfigEntry(CfxMeterConfigField cfxMeterConfigField) {
		Object ret = null;
		switch (cfxMeterConfigField) {
		case FLOW_COMPUTER_BRAND:
			ret = this.flowComputerBrand;
			break;

		case FLOW_COMPUTER_MODEL:
			ret = this.flowComputerModel;
			break;

		case FLOW_COMPUTER_SOFTWARE_VERSION:
			ret = this.flowComputerSwVersion;
			break;

		default:
			break;

		}

		return ret;
	}

	/**
	 * Casts value to String for the three flow computer fields, so any other type throws
	 * ClassCastException. Unlike setFlowComputerBrand and its siblings, this path does not
	 * truncate to getSize() and does store a null value, overwriting what was there.
	 */
	public void setCfxConfigEntry(Object value, CfxMeterConfigField cfxMeterConfigField) {
		switch (cfxMeterConfigField) {
		case FLOW_COMPUTER_BRAND:
			this.flowComputerBrand = (String)value;
			
			break;

		case FLOW_COMPUTER_MODEL:
			this.flowComputerModel = (String)value;
			
			break;

		case FLOW_COMPUTER_SOFTWARE_VERSION:
			this.flowComputerSwVersion = (String)value;
			
			break;

		default:
			break;

		}
	}

	/**
	 * Returns the field named by the terminator constant as Object; the caller must cast to the
	 * type the field holds: String for host id/tag, Boolean for the presence flags, Short for the
	 * periodic history type, Integer for the rest. Unmapped constants return null via default, and
	 * a null constant throws NullPointerException at the switch.
	 */
	public Object getCfxConfigEntry(CfxTerminatorField cfxTerminatorField) {
		Object ret = null;
		switch (cfxTerminatorField) {
		case HOST_ID:
			ret = this.hostId;
			break;

		case HOST_TAG:
			ret = this.hostTag;
			break;

		case METER_CONFIG_PRESENT:
			ret = this.meterConfigPresent;
			break;

		case METER_CONFIG_START:
			ret = this.meterConfigStart;
			break;

		case USER_DEFINED_ATTR_PRESENT:
			ret = this.userDefinedAttributePresent;
			break;

		case USER_DEFINED_ATTR_START:
			ret = this.userDefinedAttributeStart;
			break;

		case USER_DEFINED_CHARACTERISTICS_PRESENT:
			ret = this.userDefinedCharacteristicsPresent;
			break;

		case USER_DEFINED_CHARACTERISTICS_START:
			ret = this.userDefinedCharacteristicsStart;
			break;

		case METER_EVENT_COUNT:
			ret = this.meterEventCount;
			break;

		case METER_EVENT_START:
			ret = this.meterEventStart;
			break;

		case METER_ALARM_COUNT:
			ret = this.meterAlarmCount;
			break;

		case METER_ALARM_START:
			ret = this.meterAlarmStart;
			break;

		case PERIODIC_HISTORY_COUNT:
			ret = this.periodicHistoryCount;
			break;

		case PERIODIC_HISTORY_START:
			ret = this.periodicHistoryStart;
			break;

		case PERIODIC_HISTORY_TYPE:
			ret = this.periodicHistoryType;
			break;

		case HISTORY_START_TIME:
			ret = this.historyStartTime;
			break;

		case HISTORY_END_TIME:
			ret = this.historyEndTime;
			break;

		case DAILY_HISTORY_COUNT:
			ret = this.dailyHistoryCount;
			break;

		case DAILY_HISTORY_START:
			ret = this.dailyHistoryStart;
			break;

		case ULTRASONIC_HISTORY_COUNT:
			ret = this.ultrasonicHistoryCount;
			break;

		case ULTRASONIC_HISTORY_START:
			ret = this.ultrasonicHistoryStart;
			break;

		case LIQUID_PRODUCT_COUNT:
			ret = this.liquidProductCount;
			break;

		case LIQUID_PRODUCT_START:
			ret = this.liquidProductStart;
			break;

		case BATCH_REPORT_COUNT:
			ret = this.batchReportCount;
			break;

		case BATCH_REPORT_START:
			ret = this.batchReportStart;
			break;

		case BATCH_CUSTOM_DATA_COUNT:
			ret = this.batchCustomDataCount;
			break;

		case BATCH_CUSTOM_DATA_START:
			ret = this.batchCustomDataStart;
			break;

		case ALTERNATE_HISTORY_COUNT:
			ret = this.alternateHistoryCount;
			break;

		case ALTERNATE_HISTORY_START:
			ret = this.alternateHistoryStart;
			break;

		case BATCH_STRING_DATA_COUNT:
			ret = this.batchStringDataCount;
			break;

		case BATCH_STRING_DATA_START:
			ret = this.batchStringDataStart;
			break;

		case PERIODIC_HISTORY_LIQUID_VOLUME_PRESENT:
			ret = this.periodicHistoryLiquidVolumePresent;
			break;

		case PERIODIC_HISTORY_LIQUID_MASS_PRESENT:
			ret = this.periodicHistoryLiquidMassPresent;
			break;

		case ALTERNATE_HISTORY_LIQUID_VOLUME_PRESENT:
			ret = this.alternateHistoryLiquidVolumePresent;
			break;

		case ALTERNATE_HISTORY_LIQUID_MASS_PRESENT:
			ret = this.alternateHistoryLiquidMassPresent;
			break;

		case BATCH_REPORT_LIQUID_VOLUME_PRESENT:
			ret = this.batchReportLiquidVolumePresent;
			break;

		case BATCH_REPORT_LIQUID_MASS_PRESENT:
			ret = this.batchReportLiquidMassPresent;
			break;

		default:
			break;

		}

		return ret;
	}

	/**
	 * Stores value into the field named by the terminator constant without any range or length
	 * checks. Host id and tag are not truncated here as they are in setHostId/setHostTag. Integer
	 * fields need an Integer, and a Long or String fails the cast with ClassCastException. A null
	 * value passes every cast and clears the field.
	 */
	public void setCfxConfigEntry(Object value, CfxTerminatorField cfxTerminatorField) {
		switch (cfxTerminatorField) {
		case HOST_ID:
			this.hostId = (String)value;
			
			break;

		case HOST_TAG:
			this.hostTag = (String)value;
			
			break;

		case METER_CONFIG_PRESENT:
			// Presence flags accept either a Boolean or a String: "Y" gives true and any other
			// string, including "y", "N" or "", gives false. A null value is not a String, so it
			// goes through the Boolean cast and leaves the flag null.
			this.meterConfigPresent = (value instanceof String) ? "Y".equals((String)value) : (Boolean)value;
			
			break;

		case METER_CONFIG_START:
			// Count and start values are stored as given; nothing checks that they are
			// non-negative or that a start fits its count.
			this.meterConfigStart = (Integer)value;
			
			break;

		case USER_DEFINED_ATTR_PRESENT:
			this.userDefinedAttributePresent = (value instanceof String) ? "Y".equals((String)value) : (Boolean)value;
			
			break;

		case USER_DEFINED_ATTR_START:
			this.userDefinedAttributeStart = (Integer)value;
			
			break;

		case USER_DEFINED_CHARACTERISTICS_PRESENT:
			this.userDefinedCharacteristicsPresent = (value instanceof String) ? "Y".equals((String)value) : (Boolean)value;
			
			break;

		case USER_DEFINED_CHARACTERISTICS_START:
			this.userDefinedCharacteristicsStart = (Integer)value;
			
			break;

		case METER_EVENT_COUNT:
			this.meterEventCount = (Integer)value;
			
			break;

		case METER_EVENT_START:
			this.meterEventStart = (Integer)value;
			
			break;

		case METER_ALARM_COUNT:
			this.meterAlarmCount = (Integer)value;
			
			break;

		case METER_ALARM_START:
			this.meterAlarmStart = (Integer)value;
			
			break;

		case PERIODIC_HISTORY_COUNT:
			this.periodicHistoryCount = (Integer)value;
			
			break;

		case PERIODIC_HISTORY_START:
			this.periodicHistoryStart = (Integer)value;
			
			break;

		case PERIODIC_HISTORY_TYPE:
			// Only this field takes a Short cast; the value must already be boxed as Short.
			this.periodicHistoryType = (Short)value;
			
			break;

		case HISTORY_START_TIME:
			// Stored as a raw Integer; nothing here checks its order against historyEndTime.
			this.historyStartTime = (Integer)value;
			
			break;

		case HISTORY_END_TIME:
			this.historyEndTime = (Integer)value;
			
			break;

		case DAILY_HISTORY_COUNT:
			this.dailyHistoryCount = (Integer)value;
			
			break;

		case DAILY_HISTORY_START:
			this.dailyHistoryStart = (Integer)value;
			
			break;

		case ULTRASONIC_HISTORY_COUNT:
			this.ultrasonicHistoryCount = (Integer)value;
			
			break;

		case ULTRASONIC_HISTORY_START:
			this.ultrasonicHistoryStart = (Integer)value;
			
			break;

		case LIQUID_PRODUCT_COUNT:
			this.liquidProductCount = (Integer)value;
			
			break;

		case LIQUID_PRODUCT_START:
			this.liquidProductStart = (Integer)value;
			
			break;

		case BATCH_REPORT_COUNT:
			this.batchReportCount = (Integer)value;
			
			break;

		case BATCH_REPORT_START:
			this.batchReportStart = (Integer)value;
			
			break;

		case BATCH_CUSTOM_DATA_COUNT:
			this.batchCustomDataCount = (Integer)value;
			
			break;

		case BATCH_CUSTOM_DATA_START:
			this.batchCustomDataStart = (Integer)value;
			
			break;

		case ALTERNATE_HISTORY_COUNT:
			this.alternateHistoryCount = (Integer)value;
			
			break;

		case ALTERNATE_HISTORY_START:
			this.alternateHistoryStart = (Integer)value;
			
			break;

		case BATCH_STRING_DATA_COUNT:
			this.batchStringDataCount = (Integer)value;
			
			break;

		case BATCH_STRING_DATA_START:
			this.batchStringDataStart = (Integer)value;
			
			break;

		case PERIODIC_HISTORY_LIQUID_VOLUME_PRESENT:
			// Same "Y"-or-Boolean rule as the other presence flags: for example, "Y" becomes true,
			// "N" becomes false, Boolean.FALSE stays false and null stays null.
			this.periodicHistoryLiquidVolumePresent = (value instanceof String) ? "Y".equals((String)value) : (Boolean)value;
			
			break;

		case PERIODIC_HISTORY_LIQUID_MASS_PRESENT:
			this.periodicHistoryLiquidMassPresent = (value instanceof String) ? "Y".equals((String)value) : (Boolean)value;
			
			break;

		case ALTERNATE_HISTORY_LIQUID_VOLUME_PRESENT:
			this.alternateHistoryLiquidVolumePresent = (value instanceof String) ? "Y".equals((String)value) : (Boolean)value;
			
			break;

		case ALTERNATE_HISTORY_LIQUID_MASS_PRESENT:
			this.alternateHistoryLiquidMassPresent = (value instanceof String) ? "Y".equals((String)value) : (Boolean)value;
			
			break;

		case BATCH_REPORT_LIQUID_VOLUME_PRESENT:
			this.batchReportLiquidVolumePresent = (value instanceof String) ? "Y".equals((String)value) : (Boolean)value;
			
			break;

		case BATCH_REPORT_LIQUID_MASS_PRESENT:
			this.batchReportLiquidMassPresent = (value instanceof String) ? "Y".equals((String)value) : (Boolean)value;
			
			break;

		// Constants without a field here are ignored silently, so a misrouted constant leaves the
		// object unchanged.
		default:
			break;

		}
	}

	/**
	 * Meter number has no setter because it is final; a different meter needs a new instance.
	 */
	public int getMeterNumber() {
		return this.meterNumber;
	}

	public String getHostId() {
		return this.hostId;
	}

	public void setHostId(String hostId) {
		// Truncates to the HOST_ID field size: with a size of 4, "ABCDEFG" would be stored as
		// "ABCD", and a shorter string is kept as is. A null argument throws NullPointerException
		// at length().
		this.hostId = hostId.length() > CfxTerminatorField.HOST_ID.getSize() ? hostId.substring(0, CfxTerminatorField.HOST_ID.getSize()) : hostId;
	}

	public String getHostTag() {
		return this.hostTag;
	}

	public void setHostTag(String hostTag) {
		// Same truncation rule as setHostId, using the HOST_TAG size; null also throws
		// NullPointerException here.
		this.hostTag = hostTag.length() > CfxTerminatorField.HOST_TAG.getSize() ? hostTag.substring(0, CfxTerminatorField.HOST_TAG.getSize()) : hostTag;
	}

	public String getFlowComputerBrand() {
		return this.flowComputerBrand;
	}

	public void setFlowComputerBrand(String flowComputerBrand) {
		// A null argument is ignored and the previous value is kept, so this setter cannot clear
		// the field; clearing needs setCfxConfigEntry with a null value.
		if (flowComputerBrand != null) {
			// Cut to the FLOW_COMPUTER_BRAND size from CfxMeterConfigField; strings at or under
			// that length are stored unchanged.
			this.flowComputerBrand = flowComputerBrand.length() > CfxMeterConfigField.FLOW_COMPUTER_BRAND.getSize() ?
					flowComputerBrand.substring(0, CfxMeterConfigField.FLOW_COMPUTER_BRAND.getSize()) :
						flowComputerBrand;
		}
	}

	public String getFlowComputerModel() {
		return this.flowComputerModel;
	}

	public void setFlowComputerModel(String flowComputerModel) {
		if (flowComputerModel != null) {
			// Cut to the FLOW_COMPUTER_MODEL size; a null argument leaves the old value in place.
			this.flowComputerModel = flowComputerModel.length() > CfxMeterConfigField.FLOW_COMPUTER_MODEL.getSize() ?
					flowComputerModel.substring(0, CfxMeterConfigField.FLOW_COMPUTER_MODEL.getSize()) :
						flowComputerModel;
		}
	}

	public String getFlowComputerSwVersion() {
		return this.flowComputerSwVersion;
	}

	public void setFlowComputerSwVersion(String flowComputerSwVersion) {
		if (flowComputerSwVersion != null) {
			// Cut to the FLOW_COMPUTER_SOFTWARE_VERSION size; a null argument leaves the old value
			// in place.
			this.flowComputerSwVersion = flowComputerSwVersion.length() > CfxMeterConfigField.FLOW_COMPUTER_SOFTWARE_VERSION.getSize() ?
					flowComputerSwVersion.substring(0, CfxMeterConfigField.FLOW_COMPUTER_SOFTWARE_VERSION.getSize()) :
						flowComputerSwVersion;
		}
	}

	/**
	 * Returns the boxed flag, which is null when unset; writing "if (isMeterConfigPresent())"
	 * unboxes it and throws NullPointerException in that case.
	 */
	public Boolean isMeterConfigPresent() {
		return this.meterConfigPresent;
	}

	public void setMeterConfigPresent(Boolean meterConfigPresent) {
		// Stores the Boolean directly; "Y"/"N" string conversion happens only in
		// setCfxConfigEntry.
		this.meterConfigPresent = meterConfigPresent;
	}

	public Integer getMeterConfigStart() {
		return this.meterConfigStart;
	}

	public void setMeterConfigStart(Integer meterConfigStart) {
		this.meterConfigStart = meterConfigStart;
	}

	public Boolean isUserDefinedAttributePresent() {
		return this.userDefinedAttributePresent;
	}

	public void setUserDefinedAttributePresent(Boolean userDefinedAttributePresent) {
		this.userDefinedAttributePresent = userDefinedAttributePresent;
	}

	public Integer getUserDefinedAttributeStart() {
		return this.userDefinedAttributeStart;
	}

	public void setUserDefinedAttributeStart(Integer userDefinedAttributeStart) {
		this.userDefinedAttributeStart = userDefinedAttributeStart;
	}

	public Boolean isUserDefinedCharacteristicsPresent() {
		return this.userDefinedCharacteristicsPresent;
	}

	public void setUserDefinedCharacteristicsPresent(Boolean userDefinedCharacteristicsPresent) {
		this.userDefinedCharacteristicsPresent = userDefinedCharacteristicsPresent;
	}

	public Integer getUserDefinedCharacteristicsStart() {
		return this.userDefinedCharacteristicsStart;
	}

	public void setUserDefinedCharacteristicsStart(Integer userDefinedCharacteristicsStart) {
		this.userDefinedCharacteristicsStart = userDefinedCharacteristicsStart;
	}

	public Integer getMeterEventCount() {
		return this.meterEventCount;
	}

	/**
	 * Count setters accept any Integer including null or negatives; values are not checked against
	 * their matching start field.
	 */
	public void setMeterEventCount(Integer meterEventCount) {
		this.meterEventCount = meterEventCount;
	}

	public Integer getMeterEventStart() {
		return this.meterEventStart;
	}

	public void setMeterEventStart(Integer meterEventStart) {
		this.meterEventStart = meterEventStart;
	}

	public Integer getMeterAlarmCount() {
		return this.meterAlarmCount;
	}

	public void setMeterAlarmCount(Integer meterAlarmCount) {
		this.meterAlarmCount = meterAlarmCount;
	}

	public Integer getMeterAlarmStart() {
		return this.meterAlarmStart;
	}

	public void setMeterAlarmStart(Integer meterAlarmStart) {
		this.meterAlarmStart = meterAlarmStart;
	}

	public Integer getPeriodicHistoryCount() {
		return this.periodicHistoryCount;
	}

	public void setPeriodicHistoryCount(Integer periodicHistoryCount) {
		this.periodicHistoryCount = periodicHistoryCount;
	}

	public Integer getPeriodicHistoryStart() {
		return this.periodicHistoryStart;
	}

	public void setPeriodicHistoryStart(Integer periodicHistoryStart) {
		this.periodicHistoryStart = periodicHistoryStart;
	}

	public Short getPeriodicHistoryType() {
		return this.periodicHistoryType;
	}

	public void setPeriodicHistoryType(Short periodicHistoryType) {
		// Accepts null, which leaves the type unset the same way a new instance does.
		this.periodicHistoryType = periodicHistoryType;
	}

	public Integer getHistoryStartTime() {
		return this.historyStartTime;
	}

	public void setHistoryStartTime(Integer historyStartTime) {
		this.historyStartTime = historyStartTime;
	}

	public Integer getHistoryEndTime() {
		return this.historyEndTime;
	}

	public void setHistoryEndTime(Integer historyEndTime) {
		// Not compared with historyStartTime, so an end before the start is stored without
		// complaint.
		this.historyEndTime = historyEndTime;
	}

	public Integer getDailyHistoryCount() {
		return this.dailyHistoryCount;
	}

	public void setDailyHistoryCount(Integer dailyHistoryCount) {
		this.dailyHistoryCount = dailyHistoryCount;
	}

	public Integer getDailyHistoryStart() {
		return this.dailyHistoryStart;
	}

	public void setDailyHistoryStart(Integer dailyHistoryStart) {
		this.dailyHistoryStart = dailyHistoryStart;
	}

	public Integer getUltrasonicHistoryCount() {
		return this.ultrasonicHistoryCount;
	}

	public void setUltrasonicHistoryCount(Integer ultrasonicHistoryCount) {
		this.ultrasonicHistoryCount = ultrasonicHistoryCount;
	}

	public Integer getUltrasonicHistoryStart() {
		return this.ultrasonicHistoryStart;
	}

	public void setUltrasonicHistoryStart(Integer ultrasonicHistoryStart) {
		// Plain store; the generic setter reaches the same field through ULTRASONIC_HISTORY_START.
		this.ultrasonicHistoryStart = ultrasonicHistoryStart;
	}

	public Integer getLiquidProductCount() {
		return this.liquidProductCount;
	}

	public void setLiquidProductCount(Integer liquidProductCount) {
		this.liquidProductCount = liquidProductCount;
	}

	public Integer getLiquidProductStart() {
		return this.liquidProductStart;
	}

	public void setLiquidProductStart(Integer liquidProductStart) {
		this.liquidProductStart = liquidProductStart;
	}

	public Integer getBatchReportCount() {
		return this.batchReportCount;
	}

	public void setBatchReportCount(Integer batchReportCount) {
		this.batchReportCount = batchReportCount;
	}

	public Integer getBatchReportStart() {
		return this.batchReportStart;
	}

	public void setBatchReportStart(Integer batchReportStart) {
		this.batchReportStart = batchReportStart;
	}

	public Integer getBatchCustomDataCount() {
		return this.batchCustomDataCount;
	}

	public void setBatchCustomDataCount(Integer batchCustomDataCount) {
		this.batchCustomDataCount = batchCustomDataCount;
	}

	public Integer getBatchCustomDataStart() {
		return this.batchCustomDataStart;
	}

	public void setBatchCustomDataStart(Integer batchCustomDataStart) {
		// Plain store, with no relation enforced to batchCustomDataCount.
		this.batchCustomDataStart = batchCustomDataStart;
	}

	public Integer getAlternateHistoryCount() {
		return this.alternateHistoryCount;
	}

	public void setAlternateHistoryCount(Integer alternateHistoryCount) {
		this.alternateHistoryCount = alternateHistoryCount;
	}

	public Integer getAlternateHistoryStart() {
		return this.alternateHistoryStart;
	}

	public void setAlternateHistoryStart(Integer alternateHistoryStart) {
		this.alternateHistoryStart = alternateHistoryStart;
	}

	public Integer getBatchStringDataCount() {
		return this.batchStringDataCount;
	}

	public void setBatchStringDataCount(Integer batchStringDataCount) {
		this.batchStringDataCount = batchStringDataCount;
	}

	public Integer getBatchStringDataStart() {
		return this.batchStringDataStart;
	}

	public void setBatchStringDataStart(Integer batchStringDataStart) {
		this.batchStringDataStart = batchStringDataStart;
	}

	/**
	 * Like the other is-prefixed getters here, this returns Boolean rather than boolean, so null
	 * means the flag was never set.
	 */
	public Boolean isPeriodicHistoryLiquidVolumePresent() {
		return this.periodicHistoryLiquidVolumePresent;
	}

	public void setPeriodicHistoryLiquidVolumePresent(Boolean periodicHistoryLiquidVolumePresent) {
		this.periodicHistoryLiquidVolumePresent = periodicHistoryLiquidVolumePresent;
	}

	public Boolean isPeriodicHistoryLiquidMassPresent() {
		return this.periodicHistoryLiquidMassPresent;
	}

	public void setPeriodicHistoryLiquidMassPresent(Boolean periodicHistoryLiquidMassPresent) {
		// Accepts null to clear the flag; equals then matches it only against another null flag.
		this.periodicHistoryLiquidMassPresent = periodicHistoryLiquidMassPresent;
	}

	public Boolean isAlternateHistoryLiquidVolumePresent() {
		return this.alternateHistoryLiquidVolumePresent;
	}

	public void setAlternateHistoryLiquidVolumePresent(Boolean alternateHistoryLiquidVolumePresent) {
		this.alternateHistoryLiquidVolumePresent = alternateHistoryLiquidVolumePresent;
	}

	public Boolean isAlternateHistoryLiquidMassPresent() {
		return this.alternateHistoryLiquidMassPresent;
	}

	public void setAlternateHistoryLiquidMassPresent(Boolean alternateHistoryLiquidMassPresent) {
		this.alternateHistoryLiquidMassPresent = alternateHistoryLiquidMassPresent;
	}

	public Boolean isBatchReportLiquidVolumePresent() {
		return this.batchReportLiquidVolumePresent;
	}

	public void setBatchReportLiquidVolumePresent(Boolean batchReportLiquidVolumePresent) {
		this.batchReportLiquidVolumePresent = batchReportLiquidVolumePresent;
	}

	public Boolean isBatchReportLiquidMassPresent() {
		return this.batchReportLiquidMassPresent;
	}

	public void setBatchReportLiquidMassPresent(Boolean batchReportLiquidMassPresent) {
		// Plain store of the last flag; this field is also the last one folded into hashCode and
		// compared in equals.
		this.batchReportLiquidMassPresent = batchReportLiquidMassPresent;
	}	
}

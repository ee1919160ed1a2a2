package com.valsaria.common.flowcal.cfx;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.flowcal.FlowcalConstants;
import com.valsaria.common.flowcal.cfx.alarm.CfxAlarmCode;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Value;
import com.valsaria.common.util.StringUtils;
import com.inductiveautomation.ignition.common.modules.ModuleInfo;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The utility class that has the common cfx-related methods.
 */
public class CfxUtil {
	
	// Logger
	private static Logger logger = LoggerFactory.getLogger(CfxUtil.class.getName());

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private CfxUtil() {}

	/**
	 * The meter name is cleaned before use, so "Meter A#1" in "/data" gives "/data" + separator +
	 * "Meter_A1.cfx".
	 */
	public static String formCfxFilePath(String meterName, String directory) {
		return StringUtils.join(new String[] { directory, File.separator, CfxUtil.meterNameToPath(meterName), ".cfx" });
	}
	
	public static String meterNameToPath(String meterName) {
		// Runs of spaces become a single underscore before other characters are stripped; a name
		// made only of stripped characters gives an empty base name.
		return meterName.trim().replaceAll(" +", "_").replaceAll("[^a-zA-Z0-9_-]", "");
	}
	
	/**
	 * Inserts "bk." before the file name, so "/data/M1.cfx" gives "/data/bk.M1.cfx".
	 */
	public static String formCfxBackupFilePath(String cfxFilePath) {
		String path = null;
		int ind = cfxFilePath.lastIndexOf(File.separator) + 1;
		// lastIndexOf gives -1 when there is no separator, so ind is 0 and the method returns
		// null.
		if (ind > 0) {
			String folder = cfxFilePath.substring(0, ind);
			String filename = cfxFilePath.substring(ind);
			path = StringUtils.join(new String[] { folder, "bk.", filename });
		}
		return path;
	}
	
	/**
	 * Returns the event item that must be saved in the cfx event record.
	 * @param eventName The name of the event associated with the given value.
	 * @return Returns the event item that must be saved in the cfx event record.
	 */
	public static int getEventItem(String eventName) {
		// -1 is returned when the name matches no column or the column has no event id.
		int eventItem = -1;
		
		// Unlike getEventTable and getAlarmCode, the name is passed on without a null or empty
		// check.
		EfmRecordColumn efmRecordColumn = EfmRecordColumn.getInstance(eventName);
		if ((efmRecordColumn != null) && FlowcalConstants.getColumnEventIdMap().containsKey(efmRecordColumn)) {
			FlowcalConstants.TransactionId transactionId = FlowcalConstants.getColumnEventIdMap().get(efmRecordColumn);
			eventItem = transactionId.getId();
		}
		
		return eventItem;
	}
	
	/**
	 * Returns the event table that must be saved in the cfx event record.
	 * @param eventName The name of the event associated with the given value.
	 * @return Returns the event table that must be saved in the cfx event record.
	 */
	public static int getEventTable(String eventName) {
		// -1 is returned for a null or empty name, an unknown column, or a column with no meter
		// config field.
		int eventTable = -1;
		
		if ((eventName != null) && !eventName.isEmpty()) {
			EfmRecordColumn efmRecordColumn = EfmRecordColumn.getInstance(eventName);
			if (efmRecordColumn != null) {
				CfxMeterConfigField cfxMeterConfigField = CfxMeterConfigField.getInstance(efmRecordColumn);
				if (cfxMeterConfigField != null) {
					eventTable = cfxMeterConfigField.getEventTable();
				}
			}
		}
		
		return eventTable;
	}
	
	/**
	 * Returns the alarm code that must be saved in the cfx alarm record.
	 * @param eventName The name of the event associated with the given value.
	 * @return Returns the alarm code that must be saved in the cfx alarm record.
	 * @see com.valsaria.common.flowcal.cfx.alarm.CfxAlarmRecord
	 */
	public static CfxAlarmCode getAlarmCode(String eventName) {
		// Null here makes CfxAlarmRecord.getInstance fall back to the string form with code
		// NINETY_NINE.
		CfxAlarmCode alarmCode = null;
		
		if ((eventName != null) && !eventName.isEmpty()) {
			EfmRecordColumn efmRecordColumn = EfmRecordColumn.getInstance(eventName);
			if ((efmRecordColumn != null) && FlowcalConstants.getColumnAlarmIdMap().containsKey(efmRecordColumn)) {
				FlowcalConstants.TransactionId transactionId = FlowcalConstants.getColumnAlarmIdMap().get(efmRecordColumn);
				alarmCode = CfxAlarmCode.getInstance(transactionId.getId());
			}
		}
		
		return alarmCode;
	}
	
	/**
	 * Returns the value of the field that its name is equal to the name of the given enum object.
	 * @param efmRecordColumn The enum object. It's used as the indicator of the field to be searched.
	 * @param rec The packet.
	 * @return Returns the value of the field that its name is equal to the name of the given enum object. If the packet doesn't contain a field with such a name,
	 * then the returning value is null.
	 */
	public static Object getRecordFieldValue(EfmRecordColumn efmRecordColumn, com.valsaria.common.sparkplug.model.record.Record rec) {
		Object ret = null;
		// Fields are looked up by the column's name; a missing field or missing value gives null.
		Field field = rec.getFieldMap().get(efmRecordColumn.getName());
		if (field != null) {
			Value value = field.getValue();
			if (value != null) {
				ret = value.getValue();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the type of the field that its name is equal to the name of the given enum object.
	 * @param efmRecordColumn The enum object. It's used as the indicator of the field to be searched.
	 * @param rec The packet.
	 * @return Returns the type of the field that its name is equal to the name of the given enum object. If the packet doesn't contain a field with such a type,
	 * then the returning value is null.
	 * @see com.valsaria.common.sparkplug.model.record.BasicType
	 */
	public static BasicType getRecordFieldType(EfmRecordColumn efmRecordColumn, com.valsaria.common.sparkplug.model.record.Record rec) {
		BasicType ret = null;
		Field field = rec.getFieldMap().get(efmRecordColumn.getName());
		if (field != null) {
			Value value = field.getValue();
			if (value != null) {
				ret = value.getType();
			}
		}
		return ret;
	}
	
    /**
      * Converts the timestamp in milliseconds that relative to midnight January 1, 1970 UTC (the standard UNIX time) to the CFX format 
      * (whole seconds shifted by a fixed offset of 6 hours). 
      * @param timestamp the timestamp in milliseconds that relative to midnight January 1, 1970 UTC (the standard UNIX time)
      * @return the converted timestamp in seconds
      */
    public static int unixMillisecondsToCfxTimestamp(long timestamp) {
        // Milliseconds are truncated to whole seconds before the 21600-second (6 h) shift; 1000 ms
        // gives 1 + 21600 = 21601.
        return (int) (timestamp / 1000) + 21600;
    }
    
    /**
      * Converts the timestamp in seconds relative to midnight January 1, 1970 UTC (the standard UNIX time) to the CFX format 
      * (seconds shifted by a fixed offset of 6 hours). 
      * @param timestamp the timestamp in seconds that relative to midnight January 1, 1970 UTC (the standard UNIX time)
      * @return the converted timestamp in seconds
      */
    public static int unixSecondsToCfxTimestamp(int timestamp) {
        // Same 21600-second shift as the millisecond variant, with the input already in seconds.
        return timestamp + 21600;
    }
    
    /**
     * Checks if the MQTT Transmission module is installed 
     * @param gatewayContext the gateway context
     * @return true if the MQTT Transmission module is installed, otherwise false
     */
    public static boolean isMqttTransmissionInstalled(GatewayContext gatewayContext) {
    	boolean mqttTransmissionModuleInstalled = false;
		for (GatewayModule gatewayModule : gatewayContext.getModuleManager().getGatewayModules()) {
			// Matched by the module's display name, so installed modules are found whether or not
			// they are running.
			if ("MQTT Transmission".equals(gatewayModule.getInfo().getName())) {
				mqttTransmissionModuleInstalled = true;
				break;
			}
		}
		logger.debug("MQTT Transmission module installed? {}", mqttTransmissionModuleInstalled);
		return mqttTransmissionModuleInstalled;
    }
    
    /**
     * Checks if the MQTT Transmission module is active
     * @param gatewayContext the gateway context
     * @return true if the MQTT Transmission module is active, otherwise false
     */
    public static boolean isMqttTransmissionActive(GatewayContext gatewayContext) {
    	boolean mqttTransmissionModuleActive = false;
		// Only running modules are listed here, so an installed but stopped module gives false.
		for (ModuleInfo moduleInfo : gatewayContext.getModuleManager().getActiveModules()) {
			if ("MQTT Transmission".equals(moduleInfo.getName())) {
				mqttTransmissionModuleActive = true;
				break;
			}
		}
		logger.debug("MQTT Transmission module is active? {}", mqttTransmissionModuleActive);
		return mqttTransmissionModuleActive;
    }

}

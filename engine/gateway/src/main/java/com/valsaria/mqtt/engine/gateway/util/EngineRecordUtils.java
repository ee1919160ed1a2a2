/*
 * Removes the stored character-conversion records that belong to one custom namespace. All
 * conversion records are loaded and filtered in memory by namespace id, and each match is deleted
 * one at a time. Any failure is logged and swallowed, so the caller cannot tell whether the
 * deletion finished.
 */
package com.valsaria.mqtt.engine.gateway.util;

import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceConvertRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;

public class EngineRecordUtils {
	private static Logger logger = LoggerFactory.getLogger(EngineRecordUtils.class.getName());
	
	public static void deleteCustomNamespaceRelatedRecords(PersistenceSession persistenceSession, Long customNamespaceRecordId) {

		
		logger.debug("Deleting related records of {}", customNamespaceRecordId);

		SQuery<CustomNamespaceConvertRecord> serversQuery = new SQuery<CustomNamespaceConvertRecord>(CustomNamespaceConvertRecord.META);
		try {
			List<CustomNamespaceConvertRecord> customNamespaceConvertRecords = persistenceSession.query(serversQuery);
			if (customNamespaceConvertRecords != null && !customNamespaceConvertRecords.isEmpty()) {
				for (CustomNamespaceConvertRecord customNamespaceConvertRecord : customNamespaceConvertRecords) {
					
					// Comparing from the given id means a null id throws here, which the catch
					// below turns into a log entry.
					if (customNamespaceRecordId.equals(customNamespaceConvertRecord.getCustomNamespaceId())) {
						logger.debug("\tDeleting {} -> {}", customNamespaceConvertRecord.getSource(), customNamespaceConvertRecord.getReplacement());
						customNamespaceConvertRecord.deleteRecord();
					} 
				}
			}
			
			
		} catch (Exception e) {
			logger.error("Failed to delete the records associuated with Custom Namespace '{}'", customNamespaceRecordId);
		} 
	}
	
}

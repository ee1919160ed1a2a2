/*
 * Create, read, update and delete helpers that exchange ScriptableRecord contents as maps of field
 * name to value. Creation checks the new map against existing config maps by field name before
 * calling createConfig. Reads turn records into maps through readConfig. Updates and deletes find
 * records by id in the gateway's persistence interface, and deletes also announce the removal
 * through saveAndNotifyDeleted. Most refusals are reported by throwing, but a missing record or an
 * unknown policy is only logged or returned as false.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;

public class RpcUtils {

    private static Logger logger = LoggerFactory.getLogger((RpcUtils.class.getName()));

	/** Creates the record unless it duplicates one of the existing configs, which throws **/
    public static <R extends ScriptableRecord> void createRecord(String type, List<Map<String, Object>> existingConfigs, Map<String, Object> props, R record) throws Exception {
        //Verify that fields marked as unique are not duplicated
        if (!isDuplicateRecord(record, type, existingConfigs, props)) {
            // The record supplies the unique-field metadata and createConfig, while the values
            // compared for duplicates come from props and existingConfigs.
            record.createConfig(type, props);
		} else {
            // A failed check, including one that threw internally, surfaces as ALREADY_EXISTS.
            throw new CirrusException(CirrusErrorCode.ALREADY_EXISTS, "Failed to create new " + type + " record because it is a duplicate");
		}
    }

    public static <R extends PersistentRecord & ScriptableRecord> List<Map<String, Object>> readRecord(PersistenceInterface database, RecordMeta<R> meta) throws Exception {
        List<Map<String, Object>> config = new ArrayList<Map<String, Object>>();
        List<R> generalRecords = database.query(new SQuery<R>(meta));
        if (generalRecords != null && !generalRecords.isEmpty()) {
            // Only the first query result is read, so the list holds zero or one map and any extra
            // rows are ignored.
            R generalRecord =  generalRecords.get(0);
            config.add(generalRecord.readConfig());
        }
        return config;
    }

    public static <R extends PersistentRecord & ScriptableRecord> List<Map<String, Object>> readRecords(PersistenceInterface database, RecordMeta<R> meta) throws Exception {
        List<Map<String, Object>> config = new ArrayList<Map<String, Object>>();
        List<R> records = database.query(new SQuery<R>(meta));
        if (records != null && !records.isEmpty()) {
            for (R record: records) {
                // One map per record, in query order; an empty table gives an empty list rather
                // than null.
                config.add(record.readConfig());
            }
        }

        return config;
    }
    
    public static <R extends PersistentRecord & ScriptableRecord> void updateRecordSingleton(GatewayContext gatewayContext, RecordMeta<R> meta, Long id, String collisionPolicy, Map<String, Object> props) throws Exception {
		// Policy names are matched exactly and with case. Any other value, including null, falls
		// to the last branch and changes nothing.
		if ("Overwrite".equals(collisionPolicy)) {
			logger.debug("Deleting the old record {} with id={}", meta, id);
			R record = gatewayContext.getPersistenceInterface().find(meta, id);
			if (record != null) {
				// The KeyValue is taken while the record is still intact, and it is passed along
				// with the record to saveAndNotifyDeleted.
				KeyValue keyValue = new KeyValue(record);
				record.deleteRecord();
				PersistenceUtils.saveAndNotifyDeleted(record, meta, keyValue, gatewayContext);
			}
            //R extends PersistentRecord so it is safe to call createNew
			R newRecord = gatewayContext.getPersistenceInterface().createNew(meta);
            //R extends ScriptableRecord so it is safe to call setId and updateConfig
            newRecord.setId(id);
            // The replacement is a fresh record under the same id. Values of the deleted record
            // are not copied; only what updateConfig applies from props is set.
            newRecord.updateConfig(newRecord, props);
		} else if ("MergeOverwrite".equals(collisionPolicy)) {
			// Props are applied to the existing record in place, with no delete or recreate.
			logger.debug("Merging the new props with the original record {} with id={}", meta, id);
            R record = gatewayContext.getPersistenceInterface().find(meta, id);
			//R extends ScriptableRecord so it is safe to call updateConfig
			record.updateConfig(record, props);
		} else {
			// Only logged; the caller gets no exception.
			logger.error("Invalid call on updateConfig type={} and collisionPolicy={}", meta, collisionPolicy);
		}
	}

    public static <R extends PersistentRecord & ScriptableRecord> void updateRecordMergeOverwrite(PersistenceInterface database, RecordMeta<R> meta, Long id, Map<String, Object> props) throws Exception {
        R record = database.find(meta, id);
        // An id with no record is a silent no-op.
        if (record != null) {
            logger.debug("Updating Engine Cert File Record with ID={}", id);
			record.updateConfig(record, props);
        }
    }

    /** return true if the records is found and deleted, else false **/
    public static <R extends PersistentRecord & ScriptableRecord> boolean deleteRecord(GatewayContext gatewayContext, RecordMeta<R> meta, Long id) throws Exception {
        // Every record is loaded and compared by id. The first match is deleted, saved and
        // announced, and the search stops there.
        List<R> records = gatewayContext.getPersistenceInterface().query(new SQuery<R>(meta));
        if (records != null && !records.isEmpty()) {
            for (R record : records) {
                if (record.getId().equals(id)) {
                    KeyValue keyValue = new KeyValue(record);
                    record.deleteRecord();
                    PersistenceUtils.saveAndNotifyDeleted(record, meta, keyValue, gatewayContext);
                    return true;
                }
            }
        }
        // Returned when no record has that id or the table is empty.
        return false;
    }



    /** Compare new config props with the existing config props **/
    private static boolean isDuplicateRecord(ScriptableRecord record, String type, List<Map<String, Object>> existingConfigProps, Map<String, Object> newConfigProps) {
        //Verify that fields marked as unique are not duplicated
        try {
            // Follows the same pair rules as the record-based check, but reads values from maps
            // keyed by each field's name. No id comparison is made, so every existing map takes
            // part. For example, with left A and right B, an existing {A:1, B:"x"} and a new {A:1,
            // B:"x"} collide, but a new {A:2, B:"x"} does not.
            List<Pair<SFieldMeta, SFieldMeta>> requiredFilteredUniqueFields = record.getRequiredFilteredUniqueFields();
            if (requiredFilteredUniqueFields != null && !requiredFilteredUniqueFields.isEmpty()) {
                if (existingConfigProps != null && !existingConfigProps.isEmpty()) {
                    for (Map<String, Object> existingConfigProp : existingConfigProps) {
                        for (Pair<SFieldMeta, SFieldMeta> requiredUniqueFieldPair : requiredFilteredUniqueFields) {
                            Object existingRequiredFilterValue = existingConfigProp.get(requiredUniqueFieldPair.getLeft().getFieldName());
                            Object newRequiredFilterValue = newConfigProps.get(requiredUniqueFieldPair.getLeft().getFieldName());
                            if (existingRequiredFilterValue != null && newRequiredFilterValue != null && existingRequiredFilterValue.equals(newRequiredFilterValue)) {
                                Object existingRequiredUniqueValue = existingConfigProp.get(requiredUniqueFieldPair.getRight().getFieldName());
                                Object newRequiredUniqueValue = newConfigProps.get(requiredUniqueFieldPair.getRight().getFieldName());
                                if (existingRequiredUniqueValue != null && newRequiredUniqueValue != null && existingRequiredUniqueValue.equals(newRequiredUniqueValue)) {
                                    logger.error("Failed to create new {} record because it is a duplicate where existingRecord {}={} {}={} and newRecord {}={} {}={}",
                                            type,
                                            requiredUniqueFieldPair.getLeft(), existingRequiredFilterValue,
                                            requiredUniqueFieldPair.getRight(), existingRequiredUniqueValue,
                                            requiredUniqueFieldPair.getLeft(), newRequiredFilterValue,
                                            requiredUniqueFieldPair.getRight(), newRequiredUniqueValue);
                                    return true;
                                }
                            }

                        }
                    }
                }
            }
            // Reached only when no pair matched. Here one equal non-null value in any listed field
            // marks a duplicate.
            List<SFieldMeta> requiredUniqueFields = record.getRequiredUniqueFields();
            if (requiredUniqueFields != null && !requiredUniqueFields.isEmpty()) {
                if (existingConfigProps != null && !existingConfigProps.isEmpty()) {
                    for (Map<String, Object> existingConfigProp : existingConfigProps) {
                        for (SFieldMeta requiredUniqueField : requiredUniqueFields) {
                            Object existingRequiredUniqueValue = existingConfigProp.get(requiredUniqueField.getFieldName());
                            Object newRequiredUniqueValue = newConfigProps.get(requiredUniqueField.getFieldName());
                            if (existingRequiredUniqueValue != null && newRequiredUniqueValue != null && existingRequiredUniqueValue.equals(newRequiredUniqueValue)) {
                                logger.error("Failed to create new {} record because it is a duplicate", type);
                                return true;
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null newConfigProps, is treated as a duplicate, so
            // createRecord refuses creation.
            logger.error("Failed to check if this record is a duplicate for {} and {}", type, newConfigProps);
            return true;
        }

        // Returned when nothing matched or there was nothing to compare against.
        return false;
    }

}

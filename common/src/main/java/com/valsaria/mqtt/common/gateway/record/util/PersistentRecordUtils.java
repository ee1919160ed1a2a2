/*
 * Checks a candidate record before it is created: its mandatory fields must be set, and the fields
 * it declares unique must not collide with existing records. validateFields runs the mandatory
 * check first and throws on the first problem; only after that does it look for duplicates, which
 * also ends in a throw. A record passes only if it implements both ManditoryFieldsRecord and
 * ScriptableRecord, because the checks reach these through a type test and casts.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SRecordInstance;

public class PersistentRecordUtils {
	private static Logger logger = LoggerFactory.getLogger((PersistentRecordUtils.class.getName()));
	public static final SFieldFlags[] DESC_FLAGS = new SFieldFlags[] {SFieldFlags.SDESCRIPTIVE};

	/**
	 * Returns the varargs array itself, giving a compact way to declare field lists.
	 */
	public static SFieldMeta[] buildCategoryFields(SFieldMeta... fields) {
		return fields;
	}	
	
	public static SFieldScalar[] buildSFieldScalar(SFieldScalar... fieldScalars) {
		return fieldScalars;
	}
	
	/** Validate fields before creating a record.
	 * Check that any fields that were marked as manditory are not null.
	 * Check that any fields that are marked as unique are not creating a duplicate. 
	 * */
	public static <R extends SRecordInstance & ScriptableRecord>  void validateFields(
            SRecordInstance potentialNewRecord, List<R> existingRecords
    ) throws Exception {	
        //Verify that if the fields are marked as manditory they are not null
        validateManditoryFields(potentialNewRecord);
        //Verify that fields marked as unique are not duplicated
        if (isDuplicateRecord(potentialNewRecord, potentialNewRecord.getMeta().getTableName(), existingRecords)) {
            // Reported as FORBIDDEN. The message does not say which field collided; that detail
            // only goes to the error log.
            CirrusException e = new CirrusException(CirrusErrorCode.FORBIDDEN, "The new record has an invalid duplicate field");
            throw e;
        }
    }

    private static void validateManditoryFields(SRecordInstance potentialNewRecord) throws Exception {
        // A record that does not implement ManditoryFieldsRecord is rejected outright rather than
        // skipped.
        if (ManditoryFieldsRecord.class.isAssignableFrom(potentialNewRecord.getClass())){
            List<SFieldMeta> manditoryFields = ((ManditoryFieldsRecord) potentialNewRecord).getManditoryFields();
            // A null list means there are no mandatory fields; otherwise the loop throws on the
            // first null field and names it.
            if (manditoryFields != null) {
                for (SFieldMeta field : manditoryFields) {
                    if (potentialNewRecord.isNull(field))
                        throw new Exception(StringUtils.join(new String[] {"The configuration must not have a null value for ", field.getFieldName()}));
                }
            }
        } else {
            throw new Exception("Internal error in validating record");
        }
    }

    /** Check if the new record duplicates any of the existing records **/
    private static <R extends SRecordInstance & ScriptableRecord> boolean isDuplicateRecord(SRecordInstance potentialNewRecord, String type, List<R> existingRecords) {
        //Verify that fields marked as unique are not duplicated
        try {
            // Each pair is read with a filter field on the left and a unique field on the right,
            // and two records collide only when both fields are non-null and equal. For example,
            // with left A and right B, an existing (1, "x") and a new (1, "x") collide, but a new
            // (2, "x") does not.
            List<Pair<SFieldMeta, SFieldMeta>> requiredFilteredUniqueFields = ((ScriptableRecord)potentialNewRecord).getRequiredFilteredUniqueFields();
            if (requiredFilteredUniqueFields != null && !requiredFilteredUniqueFields.isEmpty()) {
                if (existingRecords != null && !existingRecords.isEmpty()) {
                    for (SRecordInstance existingRecord : existingRecords) {
                        //Excluded the record if the id fields are the same (i.e. its just the update case of the same object)
                        if (((ScriptableRecord) existingRecord).getId().equals(((ScriptableRecord) potentialNewRecord).getId()))
                            continue;
                        // Any pair match ends the search at once; later pairs and records are not
                        // checked.
                        for (Pair<SFieldMeta, SFieldMeta> requiredUniqueFieldPair : requiredFilteredUniqueFields) {
                            Object existingRequiredFilterValue = existingRecord.getObject(requiredUniqueFieldPair.getLeft());
                            Object newRequiredFilterValue = potentialNewRecord.getObject(requiredUniqueFieldPair.getLeft());
                            if (existingRequiredFilterValue != null && newRequiredFilterValue != null && existingRequiredFilterValue.equals(newRequiredFilterValue)) {
                                Object existingRequiredUniqueValue = existingRecord.getObject(requiredUniqueFieldPair.getRight());
                                Object newRequiredUniqueValue = potentialNewRecord.getObject(requiredUniqueFieldPair.getRight());
                                // A null on either side never counts as a match, so records
                                // missing the filter or the unique value can coexist.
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
            // This second pass is reached only when no pair matched. Here one equal non-null value
            // in any listed field is enough to make a duplicate.
            List<SFieldMeta> requiredUniqueFields = ((ScriptableRecord)potentialNewRecord).getRequiredUniqueFields();
            if (requiredUniqueFields != null && !requiredUniqueFields.isEmpty()) {
                if (existingRecords != null && !existingRecords.isEmpty()) {
                    for (SRecordInstance existingRecord : existingRecords) {
                        //Excluded the record if the id fields are the same (i.e. its just the update case of the same object)
                        if (((ScriptableRecord) existingRecord).getId().equals(((ScriptableRecord) potentialNewRecord).getId()))
                            continue;
                        for (SFieldMeta requiredUniqueField : requiredUniqueFields) {
                            Object existingRequiredUniqueValue = existingRecord.getObject(requiredUniqueField);
                            Object newRequiredUniqueValue = potentialNewRecord.getObject(requiredUniqueField);
                            if (existingRequiredUniqueValue != null && newRequiredUniqueValue != null && existingRequiredUniqueValue.equals(newRequiredUniqueValue)) {
                                logger.error("Failed to create new {} record because it is a duplicate", type);
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception counts as a duplicate, including a failed cast to ScriptableRecord or
            // a null id in the comparison, so a failed check blocks creation.
            logger.error("Failed to check if this record is a duplicate for {} and {}", type, potentialNewRecord);
            return true;
        }

        // Reached when both lists are null or empty, when there are no existing records, or when
        // nothing matched.
        return false;
    }
}

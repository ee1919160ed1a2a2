/*
 * Prepares file-transmission records for migration by making their names unique and filling a
 * missing scan-rate time unit before the inherited encoder runs. Names seen so far live in
 * recordSet on the delegate instance. Uniqueness therefore only holds among records encoded
 * through the same instance, and each create() call starts with an empty set. The Builder adds no
 * field rules here and takes its reference-name lookup from DefaultRecordEncodingDelegate.
 */
package com.valsaria.mqtt.transmission.gateway.record.migration;

import com.valsaria.mqtt.transmission.gateway.record.TransmissionFilesRecord;
import com.valsaria.mqtt.transmission.gateway.record.TimeUnitWrapper;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.inductiveautomation.ignition.gateway.config.migration.RecordEncodingContext;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

public class TransmissionFilesRecordEncodingDelegate extends DefaultRecordEncodingDelegate {
	
	private static final Logger logger = org.slf4j.LoggerFactory.getLogger(TransmissionFilesRecordEncodingDelegate.class.getName());
	
	/**
	 * This holds the names already accepted by this instance. Replacement names generated below
	 * are not added to it.
	 */
	private final Set<String> recordSet = new HashSet<>();
	
	public TransmissionFilesRecordEncodingDelegate(Map<SFieldMeta, String> fieldCustomNames, 
			Set<SFieldMeta> includedFields, 
			Set<SFieldMeta> ignoredFields,
			Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders, 
			Function<SRecordInstance, String> getReferenceName) {
		super(fieldCustomNames, includedFields, ignoredFields, fieldEncoders, getReferenceName);

	}
	
	@Override
	public JsonElement encodeRecord(RecordEncodingContext context) {
		
		TransmissionFilesRecord record = (TransmissionFilesRecord) context.getPersistentRecord();
		// The name is logged as read, before any rename, so the log shows the original, possibly
		// duplicate, name.
		logger.info("Migrating TransmissionFilesRecord with name {}", record.getName());
		// Set.add returns false when the name was seen before. For example, a second record named
		// "files" gets the first 12 characters of a random UUID, such as "1b4e28ba-2fa1" from
		// "1b4e28ba-2fa1-11d2-883f-0016d3cca427". That is 8 hex digits, a hyphen and 3 hex digits.
		// HashSet accepts one null, so a second record with a null name is also renamed.
		if(!recordSet.add(record.getName()))
			record.setName(UUID.randomUUID().toString().substring(0, 12));
		// Only a null unit is replaced, with SECONDS. Any unit already set is kept.
		if(record.getFileScanRateTimeUnit() == null)
			record.setFileScanRateTimeUnit(TimeUnitWrapper.SECONDS);
		
		return super.encodeRecord(context);
	}
	
	public static TransmissionFilesRecordEncodingDelegate create() {
		// No ignored fields or custom names are configured. Each call returns a fresh delegate
		// whose recordSet is empty.
		return new Builder().build();
	}
	
	public static class Builder {
		
		private final Set<SFieldMeta> includedFields;
		private final Set<SFieldMeta> ignoredFields;
		private final Map<SFieldMeta, String> fieldCustomNames;
		private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders;
		private Function<SRecordInstance, String> getReferenceName;
		
		private Builder() {
			this.includedFields = new HashSet<>();
			this.ignoredFields = new HashSet<>();
			this.fieldCustomNames = new HashMap<>();
			this.fieldEncoders = new HashMap<>();
			// The default lookup is the superclass's static getReferenceName, not one defined in
			// this class.
			this.getReferenceName = DefaultRecordEncodingDelegate::getReferenceName;
		}
		
		public Builder includeField(SFieldMeta... field) {
			this.includedFields.addAll(Arrays.asList(field));
			return this;
		}
		
		public Builder ignoreField(SFieldMeta... field) {
			this.ignoredFields.addAll(Arrays.asList(field));
			return this;
		}
		
		public Builder withCustomFieldName(SFieldMeta field, String customName) {
			this.fieldCustomNames.put(field, customName);
			return this;
		}
		
		public Builder withFieldEncoder(SFieldMeta field, BiConsumer<PersistentRecord, JsonObject> encoder) {
			this.fieldEncoders.put(field, encoder);
			return this;
		}
		
		public Builder withReferenceNameLookupFunction(Function<SRecordInstance, String> getReferenceName) {
			this.getReferenceName = getReferenceName;
			return this;
		}
		
		public TransmissionFilesRecordEncodingDelegate build() {
			return new TransmissionFilesRecordEncodingDelegate(
					this.fieldCustomNames, 
					this.includedFields, 
					this.ignoredFields, 
					this.fieldEncoders, 
					this.getReferenceName);
		}
	}
}

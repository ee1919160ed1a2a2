/*
 * Encodes general transmission settings records for migration, leaving the AuditProfileRecordId
 * field out of the output. encodeRecord only casts the record and defers to the superclass, so its
 * one effect is to reject other record types. The constructor is package-private, so code outside
 * this package obtains instances through create(). Builder's constructor is private, so only this
 * class can start a Builder.
 */
package com.valsaria.mqtt.transmission.gateway.record.migration;

import com.valsaria.mqtt.transmission.gateway.record.TransmissionGeneralRecord;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.inductiveautomation.ignition.gateway.config.migration.RecordEncodingContext;
import com.inductiveautomation.ignition.gateway.config.migration.RecordUtils;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldString;
import simpleorm.dataset.SRecordInstance;

public class TransmissionGeneralRecordEncodingDelegate extends DefaultRecordEncodingDelegate {
	
	private static final Logger logger = org.slf4j.LoggerFactory.getLogger(TransmissionGeneralRecordEncodingDelegate.class.getName());
	
	/**
	 * Package-private: only classes in this migration package can call it directly.
	 */
	TransmissionGeneralRecordEncodingDelegate(Map<SFieldMeta, String> fieldCustomNames, 
			Set<SFieldMeta> includedFields, 
			Set<SFieldMeta> ignoredFields,
			Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders, 
			Function<SRecordInstance, String> getReferenceName) {
		super(fieldCustomNames, includedFields, ignoredFields, fieldEncoders, getReferenceName);

	}
	
	@Override
	public JsonElement encodeRecord(RecordEncodingContext context) {
		
		// The cast throws ClassCastException when the context holds another record type, before
		// the superclass encodes anything.
		TransmissionGeneralRecord record = (TransmissionGeneralRecord) context.getPersistentRecord();

		return super.encodeRecord(context);
	}
	
	/**
	 * Attempts to return a string identifier for a record, using the record's name field.
	 * Returns null if the record has no name field.
	 */
	public static String getReferenceName(SRecordInstance record) {
		// findNameField inspects the record's metadata. When a name field exists,
		// record::getString reads that field from the same record.
		Optional<SFieldString> field = RecordUtils.findNameField(record.getMeta());
		return field.map(record::getString).orElse(null);
	}
	
	public static TransmissionGeneralRecordEncodingDelegate create() {
		// AuditProfileRecordId is the only field excluded, and no custom names or encoders are
		// set.
		return new Builder()
				.ignoreField(TransmissionGeneralRecord.AuditProfileRecordId)
				.build();
	}
	
	/**
	 * This Builder collects field sets, custom names, per-field encoders and the reference-name
	 * function. Each method returns this so calls chain.
	 */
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
			// By default, reference names come from this class's getReferenceName, which reads the
			// record's name field.
			this.getReferenceName = TransmissionGeneralRecordEncodingDelegate::getReferenceName;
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
		
		/**
		 * Encoders are keyed by field, so registering a second encoder for the same field replaces
		 * the first.
		 */
		public Builder withFieldEncoder(SFieldMeta field, BiConsumer<PersistentRecord, JsonObject> encoder) {
			this.fieldEncoders.put(field, encoder);
			return this;
		}
		
		public Builder withReferenceNameLookupFunction(Function<SRecordInstance, String> getReferenceName) {
			this.getReferenceName = getReferenceName;
			return this;
		}
		
		/**
		 * The builder's own sets and maps are passed into the delegate as they are.
		 */
		public TransmissionGeneralRecordEncodingDelegate build() {
			return new TransmissionGeneralRecordEncodingDelegate(
					this.fieldCustomNames, 
					this.includedFields, 
					this.ignoredFields, 
					this.fieldEncoders, 
					this.getReferenceName);
		}
	}
}

/*
 * Exports record-generator configuration records for migration. It writes the encoded signature
 * password into the record first, then lets the inherited encoder produce the JSON. create()
 * configures the delegate through the nested Builder. The raw SignaturePassword field is ignored,
 * and the EncodedSignaturePassword field is exported under the key "signaturePassword".
 * encodeRecord runs MigrationUtils.setEncodedPasswordField on the same record object the
 * superclass then encodes, so whatever that helper stores is part of the output.
 */
package com.valsaria.mqtt.transmission.gateway.record.migration;

import com.valsaria.mqtt.common.gateway.record.util.MigrationUtils;
import com.valsaria.mqtt.transmission.gateway.record.RecordGeneratorRecord;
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

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldString;
import simpleorm.dataset.SRecordInstance;

public class RecordGeneratorRecordEncodingDelegate extends DefaultRecordEncodingDelegate {

	public RecordGeneratorRecordEncodingDelegate(Map<SFieldMeta, String> fieldCustomNames, 
			Set<SFieldMeta> includedFields, 
			Set<SFieldMeta> ignoredFields,
			Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders, 
			Function<SRecordInstance, String> getReferenceName) {
		super(fieldCustomNames, includedFields, ignoredFields, fieldEncoders, getReferenceName);

	}
	
	@Override
	public JsonElement encodeRecord(RecordEncodingContext context) {
		// The cast assumes the context holds a RecordGeneratorRecord. Any other record type throws
		// ClassCastException here, before anything is encoded.
		RecordGeneratorRecord record = (RecordGeneratorRecord) context.getPersistentRecord();
		// This must run before super.encodeRecord so the encoded field already holds its value
		// when the record is turned into JSON. The raw field is the source and the encoded field
		// is the target.
		MigrationUtils.setEncodedPasswordField(record, RecordGeneratorRecord.SignaturePassword, RecordGeneratorRecord.EncodedSignaturePassword);

		return super.encodeRecord(context);
	}
	
	public static RecordGeneratorRecordEncodingDelegate create() {
		// Ignoring the raw field and renaming the encoded one means the output has a
		// "signaturePassword" key carrying the encoded field's value, never the raw field's.
		return new RecordGeneratorRecordEncodingDelegate.Builder()
				.ignoreField(RecordGeneratorRecord.SignaturePassword)
				.withCustomFieldName(RecordGeneratorRecord.EncodedSignaturePassword, "signaturePassword")
				.build();
	}
	
	/**
	 * Every method adds to or replaces builder state and returns this, so calls can be chained.
	 * build() hands these same collection objects to the constructor.
	 */
	public static class Builder {
		
		private final Set<SFieldMeta> includedFields;
		private final Set<SFieldMeta> ignoredFields;
		private final Map<SFieldMeta, String> fieldCustomNames;
		private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders;
		private Function<SRecordInstance, String> getReferenceName;
		
		/**
		 * The constructor is private, so only code inside the enclosing class, such as create(),
		 * can start a Builder. Reference names default to this class's name-field lookup.
		 */
		private Builder() {
			this.includedFields = new HashSet<>();
			this.ignoredFields = new HashSet<>();
			this.fieldCustomNames = new HashMap<>();
			this.fieldEncoders = new HashMap<>();
			this.getReferenceName = RecordGeneratorRecordEncodingDelegate::getReferenceName;
		}
		
		/**
		 * These are varargs, so a call with no arguments adds nothing. Repeating a field has no
		 * extra effect because the target is a HashSet.
		 */
		public Builder includeField(SFieldMeta... field) {
			this.includedFields.addAll(Arrays.asList(field));
			return this;
		}
		
		public Builder ignoreField(SFieldMeta... field) {
			this.ignoredFields.addAll(Arrays.asList(field));
			return this;
		}
		
		/**
		 * A second call for the same field replaces the earlier name, because this is a HashMap
		 * put.
		 */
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
		
		public RecordGeneratorRecordEncodingDelegate build() {
			return new RecordGeneratorRecordEncodingDelegate(
					this.fieldCustomNames, 
					this.includedFields, 
					this.ignoredFields, 
					this.fieldEncoders, 
					this.getReferenceName);
		}
	}
	
	/**
	 * Attempts to return a string identifier for a record, using the record's name field.
	 * Returns null if the record has no name field.
	 */
	public static String getReferenceName(SRecordInstance record) {
		java.util.Optional<SFieldString> field = RecordUtils.findNameField(record.getMeta());
		return field.map(record::getString).orElse(null);
	}
}

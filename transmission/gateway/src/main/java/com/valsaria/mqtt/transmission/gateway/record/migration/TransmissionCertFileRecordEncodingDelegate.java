/*
 * Exports certificate-file records for migration, carrying file contents in their encoded form.
 * encodeRecord passes FileContents as the source and EncodedFileContents as the target to
 * MigrationUtils.setEncodedPasswordField, then hands the same context to the superclass. create()
 * ignores FileContents and FileUpload and renames EncodedFileContents to "fileContents". In the
 * output, the file data therefore appears only under that key. The nested Builder gathers included
 * and ignored fields, custom names, per-field encoders and the reference-name function, and passes
 * them unchanged to the public constructor.
 */
package com.valsaria.mqtt.transmission.gateway.record.migration;

import com.valsaria.mqtt.common.gateway.record.util.MigrationUtils;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionCertFileRecord;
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

public class TransmissionCertFileRecordEncodingDelegate extends DefaultRecordEncodingDelegate {
	
	private static final Logger logger = org.slf4j.LoggerFactory.getLogger(TransmissionCertFileRecordEncodingDelegate.class.getName());
	
	public TransmissionCertFileRecordEncodingDelegate(Map<SFieldMeta, String> fieldCustomNames, 
			Set<SFieldMeta> includedFields, 
			Set<SFieldMeta> ignoredFields,
			Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders, 
			Function<SRecordInstance, String> getReferenceName) {
		super(fieldCustomNames, includedFields, ignoredFields, fieldEncoders, getReferenceName);

	}
	
	/**
	 * Stores the encoded file contents in the encoded contents field before the record is exported.
	 */
	@Override
	public JsonElement encodeRecord(RecordEncodingContext context) {
		// The cast throws ClassCastException when the context holds any record other than a
		// TransmissionCertFileRecord.
		TransmissionCertFileRecord record = (TransmissionCertFileRecord) context.getPersistentRecord();		
		// This runs before super.encodeRecord so that the encoded field is populated on the record
		// at the moment it is serialized. Reversing the two steps would encode the record before
		// the helper writes to it.
		MigrationUtils.setEncodedPasswordField(record, TransmissionCertFileRecord.FileContents, TransmissionCertFileRecord.EncodedFileContents);
		
		return super.encodeRecord(context);
	}
	
	/**
	 * Attempts to return a string identifier for a record, using the record's name field.
	 * Returns null if the record has no name field.
	 */
	public static String getReferenceName(SRecordInstance record) {
		Optional<SFieldString> field = RecordUtils.findNameField(record.getMeta());
		return field.map(record::getString).orElse(null);
	}
	
	public static TransmissionCertFileRecordEncodingDelegate create() {
		// Both raw fields are passed in one varargs call. Neither raw field is exported, and the
		// encoded contents are emitted under the "fileContents" key.
		return new Builder()
				.ignoreField(TransmissionCertFileRecord.FileContents, TransmissionCertFileRecord.FileUpload)
				.withCustomFieldName(TransmissionCertFileRecord.EncodedFileContents, "fileContents")
				.build();
	}
	
	/**
	 * This Builder holds the five constructor arguments. Each with/include/ignore call mutates
	 * this builder and returns it for chaining.
	 */
	public static class Builder {
		
		private final Set<SFieldMeta> includedFields;
		private final Set<SFieldMeta> ignoredFields;
		private final Map<SFieldMeta, String> fieldCustomNames;
		private final Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders;
		private Function<SRecordInstance, String> getReferenceName;
		
		/**
		 * The constructor is private, so a Builder can only be started from inside the enclosing
		 * class. By default, reference names come from this class's own getReferenceName.
		 */
		private Builder() {
			this.includedFields = new HashSet<>();
			this.ignoredFields = new HashSet<>();
			this.fieldCustomNames = new HashMap<>();
			this.fieldEncoders = new HashMap<>();
			this.getReferenceName = TransmissionCertFileRecordEncodingDelegate::getReferenceName;
		}
		
		public Builder includeField(SFieldMeta... field) {
			this.includedFields.addAll(Arrays.asList(field));
			return this;
		}
		
		/**
		 * Fields accumulate in a HashSet across calls, so repeated or overlapping calls simply
		 * union the sets.
		 */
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
		
		/**
		 * This replaces the default name-field lookup. The last call before build() wins.
		 */
		public Builder withReferenceNameLookupFunction(Function<SRecordInstance, String> getReferenceName) {
			this.getReferenceName = getReferenceName;
			return this;
		}
		
		/**
		 * The builder's own sets and maps are passed straight into the new delegate.
		 */
		public TransmissionCertFileRecordEncodingDelegate build() {
			return new TransmissionCertFileRecordEncodingDelegate(
					this.fieldCustomNames, 
					this.includedFields, 
					this.ignoredFields, 
					this.fieldEncoders, 
					this.getReferenceName);
		}
	}
}

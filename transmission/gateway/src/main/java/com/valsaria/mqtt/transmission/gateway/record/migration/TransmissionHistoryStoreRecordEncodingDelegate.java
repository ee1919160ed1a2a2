/*
 * Normalizes history-store records, then hands them to the inherited encoder for migration export.
 * encodeRecord fills a missing H2 directory from the gateway's system manager, then raises
 * rolling-history settings and the query timeout to fixed minimums. Only after that does it call
 * super, so the exported JSON carries the adjusted values. Every adjustment changes the record
 * object in place. Each raised numeric value logs a warning, while the directory default is
 * applied silently. create() builds the delegate with no field rules and the superclass's
 * reference-name lookup.
 */
package com.valsaria.mqtt.transmission.gateway.record.migration;

import com.valsaria.common.util.OsUtils;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionHistoryStoreRecord;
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
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SRecordInstance;

public class TransmissionHistoryStoreRecordEncodingDelegate extends DefaultRecordEncodingDelegate {
	
	private static final Logger logger = org.slf4j.LoggerFactory.getLogger(TransmissionHistoryStoreRecordEncodingDelegate.class.getName());
	
	TransmissionHistoryStoreRecordEncodingDelegate(Map<SFieldMeta, String> fieldCustomNames, 
			Set<SFieldMeta> includedFields, 
			Set<SFieldMeta> ignoredFields,
			Map<SFieldMeta, BiConsumer<PersistentRecord, JsonObject>> fieldEncoders, 
			Function<SRecordInstance, String> getReferenceName) {
		super(fieldCustomNames, includedFields, ignoredFields, fieldEncoders, getReferenceName);

	}
	
	@Override
	public JsonElement encodeRecord(RecordEncodingContext context) {
		TransmissionHistoryStoreRecord record = (TransmissionHistoryStoreRecord) context.getPersistentRecord();
		
		// Only a null directory triggers the default; any value already set is left unchanged.
		if(record.getH2dbDirectory() == null) {
			// On Windows this uses the user lib directory, and on other systems the data
			// directory. Both are absolute paths taken from the migration context's system
			// manager.
			String h2dbDirectory = OsUtils.isWindows()
					// get user lib dir for windows
					? context.getMigrationContext().getSystemManager().getUserLibDir().getAbsolutePath()
					// get data dir otherwise
					: context.getMigrationContext().getSystemManager().getDataDir().getAbsolutePath();
				record.setH2dbDirectory(h2dbDirectory);
		}
		// Both checks run after the directory default and before super.encodeRecord. They touch
		// different fields, so their relative order does not matter.
		checkRollingHistoryStoreFields(record);
		migrateHistoryStoreQueryTimeout(record);

		return super.encodeRecord(context);
	}
	
	public static TransmissionHistoryStoreRecordEncodingDelegate create() {
		return new Builder().build();
	}
	
	
	/**
	 * Raises any query timeout below 600 seconds (10 minutes) to 600 seconds.
	 */
	private void migrateHistoryStoreQueryTimeout(TransmissionHistoryStoreRecord record) {
		// For example, a timeout of 300 becomes 600 and logs a warning with the record's name. A
		// timeout of 600 or 900 is left as it is.
		int minQueryTimeout = 600; // minimum timeout: 10 minutes
		if(record.getQueryTimeout() < minQueryTimeout) {
			logger.warn("Updating query timeout to 600s for TransmissionHistoryStore, {}", record.getName());
			record.setQueryTimeout(minQueryTimeout);
		}
	}
	
	/**
	 * There are three independent clamps. A max age below 10 becomes 10, a prune interval below 10
	 * becomes 10, and a prune quantity below 1 becomes 1, so a quantity of 0 or -5 ends up as 1.
	 * These warnings name the minimum but not the record.
	 */
	private void checkRollingHistoryStoreFields(TransmissionHistoryStoreRecord record) {
		// Check that all numeric fields for rolling history are above minimum thresholds
		int minRollingHistoryMaxAge = 10;
		if(record.getRollingHistoryMaxAge() < minRollingHistoryMaxAge) {
			logger.warn("Migrated Rolling History Store Max Age below minimum ({}), setting to minimum", minRollingHistoryMaxAge);
			record.setRollingHistoryMaxAge(minRollingHistoryMaxAge);
		}
		
		long minRollingHistoryPruneInterval = 10;
		if(record.getRollingHistoryPruneInterval() < minRollingHistoryPruneInterval) {
			logger.warn("Migrated Rolling History Store Prune Interval below minimum ({}), setting to minimum", minRollingHistoryPruneInterval);
			record.setRollingHistoryPruneInterval(minRollingHistoryPruneInterval);
		}
		
		int minRollingHistoryPruneQuantity = 1;
		if(record.getRollingHistoryPruneQuantity() < minRollingHistoryPruneQuantity) {
			logger.warn("Migrated Rolling History Store Prune Quantity below minimum ({}), setting to minimum", minRollingHistoryPruneQuantity);
			record.setRollingHistoryPruneQuantity(minRollingHistoryPruneQuantity);
		}
	}
	
	
	/**
	 * This Builder holds the five constructor arguments. Each configuring method mutates it and
	 * returns this for chaining.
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
			// The default lookup is the superclass's static getReferenceName.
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
		
		/**
		 * The builder's own sets and maps are passed into the delegate's package-private
		 * constructor.
		 */
		public TransmissionHistoryStoreRecordEncodingDelegate build() {
			return new TransmissionHistoryStoreRecordEncodingDelegate(
					this.fieldCustomNames, 
					this.includedFields, 
					this.ignoredFields, 
					this.fieldEncoders, 
					this.getReferenceName);
		}
	}
}

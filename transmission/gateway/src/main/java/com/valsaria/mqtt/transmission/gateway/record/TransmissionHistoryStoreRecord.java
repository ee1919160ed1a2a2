/*
 * Persists the settings of one transmission history store and exposes them to scripting as a flat
 * map. These settings cover its store type, partition period, size and age limits, flush
 * thresholds, H2dbDirectory and H2dbPort, and rolling-buffer pruning. createConfig and
 * updateConfig both pass a property map to updateProps, which applies each known key to the record
 * and saves it. Each method then notifies with ADD or UPDATE respectively and returns readConfig's
 * map. Name is the only field declared unique, and getManditoryFields names the fields that must
 * be present. An unknown key stops the call with a CirrusException before anything is saved.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.history.TransmissionHistoryStoreType;
import com.valsaria.mqtt.transmission.gateway.resource.PartitionPeriodWrapper;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EnumField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IntField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.LongField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;

public class TransmissionHistoryStoreRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(TransmissionHistoryStoreRecord.class.getName());

	public static final RecordMeta<TransmissionHistoryStoreRecord> META = new RecordMeta<TransmissionHistoryStoreRecord>(
			TransmissionHistoryStoreRecord.class, "TransmissionHistoryStoreRecord");

	public RecordMeta<TransmissionHistoryStoreRecord> getRecordMeta() {
		return META;
	}

	private static final String INVALID_ENTRY_MSG = "Invalid entry for ";
	private static final String POSITIVE_NUMBER_EXPECTED_MSG = "A positive number is expected.";
	private static final String INVALID_TCP_PORT_MSG = StringUtils.join(new String[] {INVALID_ENTRY_MSG, "'TCP Port'. ",
			POSITIVE_NUMBER_EXPECTED_MSG});

	/**
	 * Default for the H2dbPort field below.
	 */
	private static final int DFLT_H2DB_PORT = 9093;

	public static final IdentityField Id = new IdentityField(META);
	/**
	 * Unique name with a placeholder default; getRequiredUniqueFields also reports it as the
	 * uniqueness key.
	 */
	public static final StringField Name = new StringField(META, "Name", PersistentRecordUtils.DESC_FLAGS).setUnique(true).setDefault("New History Store");
	public static final BooleanField Enabled = new BooleanField(META, "Enabled", PersistentRecordUtils.DESC_FLAGS).setDefault(true);
	/**
	 * Declared without a default, like H2dbDirectory, and both are among the fields
	 * getManditoryFields returns.
	 */
	public static final EnumField<TransmissionHistoryStoreType> TransmissionHistoryStoreTypeField = new EnumField<TransmissionHistoryStoreType>(META, "TransmissionHistoryStoreType", TransmissionHistoryStoreType.class, PersistentRecordUtils.DESC_FLAGS);
	/**
	 * Defaults to HOUR; scripting reads and writes it under the key PartitionPeriod rather than
	 * the field name.
	 */
	public static final EnumField<PartitionPeriodWrapper> PartitionPeriodWrapperField = new EnumField<PartitionPeriodWrapper>(META, "PartitionPeriodWrapper", PartitionPeriodWrapper.class).setDefault(PartitionPeriodWrapper.HOUR);
	public static final IntField HistoryMaxSize = new IntField(META, "HistoryMaxSize", PersistentRecordUtils.DESC_FLAGS).setDefault(500);
	public static final IntField TrimmerTaskPeriodMultiplier = new IntField(META, "TrimmerTaskPeriodMultiplier").setDefault(4);
	public static final IntField HistoryMaxAge = new IntField(META, "HistoryMaxAge", PersistentRecordUtils.DESC_FLAGS).setDefault(44640);
	public static final IntField QueryTimeout = new IntField(META, "QueryTimeout").setDefault(60);
	public static final IntField FlushQuantity = new IntField(META, "FlushQuantity", PersistentRecordUtils.DESC_FLAGS).setDefault(40000);
	public static final LongField FlushPeriod = new LongField(META, "FlushPeriod", PersistentRecordUtils.DESC_FLAGS).setDefault(200L);
	public static final StringField H2dbDirectory = new StringField(META, "H2dbDirectory");
	/**
	 * Flagged SMANDATORY on the field itself as well as appearing in getManditoryFields.
	 */
	public static final IntField H2dbPort = new IntField(META, "H2dbPort", SFieldFlags.SMANDATORY).setDefault(DFLT_H2DB_PORT);
	public static final BooleanField RollingHistoryBufferEnabled = new BooleanField(META, "RollingHistoryBufferEnabled").setDefault(false);
	public static final LongField RollingHistoryPruneInterval = new LongField(META, "RollingHistoryPruneInterval").setDefault(60L);
	public static final IntField RollingHistoryMaxAge = new IntField(META, "RollingHistoryMaxAge").setDefault(60);
	public static final IntField RollingHistoryPruneQuantity = new IntField(META, "RollingHistoryPruneQuantity").setDefault(1000);
	
	/**
	 * Lists eleven fields. HistoryMaxSize, TrimmerTaskPeriodMultiplier,
	 * RollingHistoryPruneInterval, RollingHistoryMaxAge and RollingHistoryPruneQuantity are not in
	 * the list.
	 */
	@Override
	public List<SFieldMeta> getManditoryFields() {
		List<SFieldMeta> fields = Arrays.asList(
			Name,
			Enabled,
			TransmissionHistoryStoreTypeField,
			H2dbDirectory,
			H2dbPort,
			PartitionPeriodWrapperField,
			HistoryMaxAge,
			QueryTimeout,
			FlushQuantity,
			FlushPeriod,
			RollingHistoryBufferEnabled
		);
		return fields;
	}

	/**
	 * Name alone must be unique across store records; List.of yields an immutable list.
	 */
	@Override
	public List<SFieldMeta> getRequiredUniqueFields() {
		List<SFieldMeta> fields = List.of(
			Name
		);
		return fields;
	}

	@Override
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
		return Collections.emptyList();
	}

	/**
	 * Creates a blank record through the gateway persistence interface, fills and saves it through
	 * updateProps, then notifies with ADD. The name argument appears only in the failure log; the
	 * record's Name is set only from the Name entry in properties.
	 */
	@Override
	public Map<String, Object> createConfig(String name, Map<String, Object> properties) throws Exception {
		try {
			TransmissionHistoryStoreRecord newRecord = (TransmissionHistoryStoreRecord) TransmissionSettings.getInstance().getContext().getPersistenceInterface().createNew(META);
			updateProps(newRecord, properties);
			
			// Runs after updateProps has already saved, so the notification always follows the
			// stored state.
			PersistenceUtils.notify(newRecord, RecordOperation.ADD, TransmissionSettings.getInstance().getContext());
			
			return readConfig(newRecord);
		} catch (Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", name, properties, e);
			throw e;
		} 
	}

	@Override
	public Map<String, Object> readConfig() throws Exception {
		return readConfig(this);
	}

	/**
	 * Emits 17 keys, the same ones updateProps accepts, so the map can be edited and passed back.
	 * Both enums are written with name() so they round-trip through valueOf. The keys
	 * PartitionPeriod and lowercase h2dbDirectory differ from the field names.
	 */
	public Map<String, Object> readConfig(TransmissionHistoryStoreRecord rec) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("Id", rec.getId());
		map.put("Name", rec.getName());
		map.put("Enabled", rec.getEnabled());
		map.put("TransmissionHistoryStoreType", rec.getTransmissionHistoryStoreType().name());
		map.put("PartitionPeriod", rec.getPartitionPeriodWrapper().name());
		map.put("HistoryMaxSize", rec.getHistoryMaxSize());
		map.put("TrimmerTaskPeriodMultiplier", rec.getTrimmerTaskPeriodMultiplier());
		map.put("HistoryMaxAge", rec.getHistoryMaxAge());
		map.put("QueryTimeout", rec.getQueryTimeout());
		map.put("FlushQuantity", rec.getFlushQuantity());
		map.put("FlushPeriod", rec.getFlushPeriod());
		map.put("h2dbDirectory", rec.getH2dbDirectory());
		map.put("H2dbPort", rec.getH2dbPort());
		map.put("RollingHistoryBufferEnabled", rec.getRollingHistoryBufferEnabled());
		map.put("RollingHistoryPruneInterval", rec.getRollingHistoryPruneInterval());
		map.put("RollingHistoryMaxAge", rec.getRollingHistoryMaxAge());
		map.put("RollingHistoryPruneQuantity", rec.getRollingHistoryPruneQuantity());
		
		return map;
	}

	/**
	 * Same flow as createConfig, but on an existing record and notifying with UPDATE.
	 */
	@Override
	public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
		try {
			TransmissionHistoryStoreRecord rec = (TransmissionHistoryStoreRecord) scriptableRecord;
			updateProps(rec, props);
	
			PersistenceUtils.notify(rec, RecordOperation.UPDATE, TransmissionSettings.getInstance().getContext());
			
			return readConfig(rec);
		} catch (Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props, e);
			throw e;
		} 
	}
	
	/**
	 * Applies props to rec one key at a time and saves once at the end. Long fields pass through
	 * RecordUtils.toLong, but int fields use a direct Integer cast. A Long or Double value for
	 * HistoryMaxSize, for example, therefore throws ClassCastException, and a null fails when
	 * unboxed into the int setter.
	 */
	private void updateProps(TransmissionHistoryStoreRecord rec, Map<String, Object> props) throws Exception {
		for(Map.Entry<String, Object> entry : props.entrySet()) {
			logger.trace("Handling entry: {}", entry);
			
			// Unlike the general record, the Id here is taken from props as given.
			if ("Id".equals(entry.getKey())) {
				rec.setId(RecordUtils.toLong(entry.getValue()));
			} else if ("Name".equals(entry.getKey())) {
				rec.setName((String)entry.getValue());
			} else if ("Enabled".equals(entry.getKey())) {
				rec.setEnabled((Boolean)entry.getValue());
			} else if ("TransmissionHistoryStoreType".equals(entry.getKey()) ) {
				// valueOf needs the exact constant name and throws IllegalArgumentException for
				// anything else.
				rec.setTransmissionHistoryStoreType(TransmissionHistoryStoreType.valueOf((String)entry.getValue()));
			} else if ("PartitionPeriod".equals(entry.getKey()) ) {
				rec.setPartitionPeriodWrapper(PartitionPeriodWrapper.valueOf((String)entry.getValue()));
			} else if ("HistoryMaxSize".equals(entry.getKey())) {
				rec.setHistoryMaxSize((Integer)entry.getValue());
			} else if ("TrimmerTaskPeriodMultiplier".equals(entry.getKey())) {
				rec.setTrimmerTaskPeriodMultiplier((Integer)entry.getValue());
			} else if ("HistoryMaxAge".equals(entry.getKey())) {
				rec.setHistoryMaxAge((Integer)entry.getValue());
			} else if ("QueryTimeout".equals(entry.getKey())) {
				rec.setQueryTimeout((Integer)entry.getValue());
			} else if ("FlushQuantity".equals(entry.getKey())) {
				rec.setFlushQuantity((Integer)entry.getValue());
			} else if ("FlushPeriod".equals(entry.getKey())) {
				rec.setFlushPeriod(RecordUtils.toLong(entry.getValue()));
			} else if ("h2dbDirectory".equals(entry.getKey())) {
				rec.setH2dbDirectory((String)entry.getValue());
			} else if ("H2dbPort".equals(entry.getKey())) {
				rec.setH2dbPort((Integer)entry.getValue());
			} else if ("RollingHistoryBufferEnabled".equals(entry.getKey())) {
				rec.setRollingHistoryBufferEnabled((Boolean)entry.getValue());
			} else if ("RollingHistoryPruneInterval".equals(entry.getKey())) {
				rec.setRollingHistoryPruneInterval(RecordUtils.toLong(entry.getValue()));
			} else if ("RollingHistoryMaxAge".equals(entry.getKey())) {
				rec.setRollingHistoryMaxAge((Integer)entry.getValue());
			} else if ("RollingHistoryPruneQuantity".equals(entry.getKey())) {
				rec.setRollingHistoryPruneQuantity((Integer)entry.getValue());
			} else {
				logger.error("Invalid configuration key of '{}' for HistoryStoreRecord", entry.getKey());
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");			
			}
		}

		logger.info("Saving Record: {}", rec);
		// Shared save step for both the create and update paths; each caller sends its
		// notification after this returns.
		PersistenceUtils.save(rec, TransmissionSettings.getInstance().getContext());
	}

	public TransmissionHistoryStoreRecord(){
		super();
	}

	public void setId(Long value) {
		setLong(Id, value);
	}

	public Long getId() {
		return getLong(Id);
	}

	/**
	 * Returns the same META as getRecordMeta.
	 */
	@Override
	public RecordMeta<TransmissionHistoryStoreRecord> getMeta() {
		return META;
	}

	public String getName() {
		return getString(Name);
	}

	public void setName(String value) {
		setString(Name, value);
	}

	public Boolean getEnabled() {
		return getBoolean(Enabled);
	}

	public void setEnabled(Boolean value) {
		setBoolean(Enabled, value);
	}

	/**
	 * Returned as the generic Enum type, which readConfig turns into its constant name.
	 */
	public Enum<TransmissionHistoryStoreType> getTransmissionHistoryStoreType() {
		return getEnum(TransmissionHistoryStoreTypeField);
	}

	public void setTransmissionHistoryStoreType(Enum<TransmissionHistoryStoreType> value) {
		setEnum(TransmissionHistoryStoreTypeField, value);
	}

	public Enum<PartitionPeriodWrapper> getPartitionPeriodWrapper() {
		return getEnum(PartitionPeriodWrapperField);
	}

	public void setPartitionPeriodWrapper(Enum<PartitionPeriodWrapper> value) {
		setEnum(PartitionPeriodWrapperField, value);
	}

	/**
	 * Defaults to 500, per the HistoryMaxSize declaration.
	 */
	public int getHistoryMaxSize() {
		return getInt(HistoryMaxSize);
	}

	public void setHistoryMaxSize(int value) {
		setInt(HistoryMaxSize, value);
	}

	public int getTrimmerTaskPeriodMultiplier() {
		return getInt(TrimmerTaskPeriodMultiplier);
	}

	public void setTrimmerTaskPeriodMultiplier(int value) {
		setInt(TrimmerTaskPeriodMultiplier, value);
	}

	public int getHistoryMaxAge() {
		return getInt(HistoryMaxAge);
	}

	public void setHistoryMaxAge(int value) {
		setInt(HistoryMaxAge, value);
	}

	public int getQueryTimeout() {
		return getInt(QueryTimeout);
	}

	public void setQueryTimeout(int queryTimeout) {
		setInt(QueryTimeout, queryTimeout);
	}

	public int getFlushQuantity() {
		return getInt(FlushQuantity);
	}

	public void setFlushQuantity(int flushQuantity) {
		setInt(FlushQuantity, flushQuantity);
	}

	/**
	 * Stored as a long, so scripting values for it go through RecordUtils.toLong rather than an
	 * Integer cast.
	 */
	public long getFlushPeriod() {
		return getLong(FlushPeriod);
	}

	public void setFlushPeriod(long flushPeriod) {
		setLong(FlushPeriod, flushPeriod);
	}

	public String getH2dbDirectory() {
		return getString(H2dbDirectory);
	}

	public void setH2dbDirectory(String directory) {
		setString(H2dbDirectory, directory);
	}

	/**
	 * Defaults to DFLT_H2DB_PORT, 9093.
	 */
	public int getH2dbPort() {
		return getInt(H2dbPort);
	}

	public void setH2dbPort(int port) {
		setInt(H2dbPort, port);
	}

	/**
	 * Defaults to false. The three rolling settings below default to 60, 60 and 1000, and none of
	 * the three is in getManditoryFields.
	 */
	public Boolean getRollingHistoryBufferEnabled() {
		return getBoolean(RollingHistoryBufferEnabled);
	}

	public void setRollingHistoryBufferEnabled(Boolean enabled) {
		setBoolean(RollingHistoryBufferEnabled, enabled);
	}

	/**
	 * Stored as a long like FlushPeriod, so updateProps converts it with RecordUtils.toLong.
	 */
	public long getRollingHistoryPruneInterval() {
		return getLong(RollingHistoryPruneInterval);
	}

	public void setRollingHistoryPruneInterval(long rollingHistoryPruneInterval) {
		setLong(RollingHistoryPruneInterval, rollingHistoryPruneInterval);
	}

	public int getRollingHistoryMaxAge() {
		return getInt(RollingHistoryMaxAge);
	}

	public void setRollingHistoryMaxAge(int rollingHistoryMaxAge) {
		setInt(RollingHistoryMaxAge, rollingHistoryMaxAge);
	}

	/**
	 * Read and written under the RollingHistoryPruneQuantity key, which must hold an Integer when
	 * set from scripting.
	 */
	public int getRollingHistoryPruneQuantity() {
		return getInt(RollingHistoryPruneQuantity);
	}

	public void setRollingHistoryPruneQuantity(int rollingHistoryPruneQuantity) {
		setInt(RollingHistoryPruneQuantity, rollingHistoryPruneQuantity);
	}
}

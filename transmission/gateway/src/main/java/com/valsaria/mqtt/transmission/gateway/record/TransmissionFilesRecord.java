/*
 * Stores one file-transmission configuration as a row in the gateway's local database and exposes
 * it to scripting as a plain map. Each static field below declares one column against META, and
 * the typed getters and setters wrap PersistentRecord's generic get/set calls for that column. For
 * scripting, createConfig and updateConfig pass a map of properties to updateProps, which applies
 * each key through a setter and saves the record. They then fire an ADD or UPDATE notification and
 * return the stored values through readConfig. readConfig and updateProps share the same key
 * names, so a map that is read can be edited and passed back in.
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
import com.valsaria.mqtt.transmission.gateway.record.TimeUnitWrapper;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EnumField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IntField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;

/**
 * The persistent record for a TransmissionFilesRecord.
 */
public class TransmissionFilesRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(TransmissionFilesRecord.class.getName());

	/**
	 * Table name and localization keys for the record; every column field below is registered
	 * against this META, and both getMeta and getRecordMeta return it.
	 */
	public static final RecordMeta<TransmissionFilesRecord> META = new RecordMeta<>(TransmissionFilesRecord.class,
			"TransmissionFilesRecord").setNounKey("TransmissionFilesRecord.Noun")
					.setNounPluralKey("TransmissionFilesRecord.Noun.Plural");

	@Override
	public RecordMeta<TransmissionFilesRecord> getRecordMeta() {
		return META;
	}

	/**
	 * Column default for EnableAutoPublishing.
	 */
	private static final boolean DFLT_ENABLE_AUTO_PUBLISHING = false;

	/**
	 * Exposed only through getMinFileScanRate; no setter in this class checks against it.
	 */
	private static final int MIN_FILE_SCAN_RATE = 100;
	/**
	 * Read together with the unit on the next line: 60 with SECONDS gives one scan per minute by
	 * default.
	 */
	private static final int DFLT_FILE_SCAN_RATE = 60; // 60 seconds
	private static final TimeUnitWrapper DFLT_FILE_SCAN_RATE_TIME_UNIT = TimeUnitWrapper.SECONDS;

	private static final int MIN_MESSAGE_SIZE = 100; // 100 bytes
	private static final int MAX_MESSAGE_SIZE = 250000000; // 250 MB
	private static final int DFLT_MESSAGE_SIZE = 1000; // 1KB
	/**
	 * Joined once at class load, giving "Invalid message size. Expected range: [100,...,250000000]
	 * bytes."
	 */
	private static final String INVALID_MESSAGE_MSG = StringUtils.join("Invalid message size. Expected range: [",
			MIN_MESSAGE_SIZE, ",...,", MAX_MESSAGE_SIZE, "] bytes.");

	/**
	 * Pacing values are in milliseconds, so the default of 1000 is one second between messages.
	 */
	private static final int MIN_PACING_PERIOD = 100; // 100 milliseconds
	private static final int DFLT_PACING_PERIOD = 1000; // 1 second
	private static final String INVALID_PACING_PERIOD_MSG = StringUtils.join(
			"Invalid pacing period. Expected to be greater than or equal to ", MIN_PACING_PERIOD, " milliseconds.");

	/**
	 * Acknowledgement timeouts are in seconds, unlike the pacing period above.
	 */
	private static final int MIN_ACK_TOUT = 1; // 1 second
	private static final int DFLT_ACK_TOUT = 10; // 10 seconds
	private static final String INVALID_ACK_TOUT_MSG = StringUtils.join(
			"Invalid sequence ACK timeout. Expected to be greater than or equal to ", MIN_ACK_TOUT, " seconds.");

	/**
	 * A minimum of zero allows a configuration with no retries at all.
	 */
	private static final int MIN_NUMBER_RETRIES = 0; // No retries
	private static final int DFLT_NUMBER_RETRIES = 3; // 3 retries
	private static final String INVALID_NUMBER_RETRIES_MSG = StringUtils.join(
			"Invalid number of retries. Expected to be greater than or equal to ", MIN_NUMBER_RETRIES, ".");

	/**
	 * Primary key; readConfig reports it as "Id", and updateProps can overwrite it.
	 */
	public static final IdentityField Id = new IdentityField(META);
	/**
	 * Name is the only column listed in getRequiredUniqueFields. Its default is the first 12
	 * characters of a random UUID string, which are 8 hex digits, a dash and 3 more hex digits.
	 */
	public static final StringField Name = new StringField(META, "Name", PersistentRecordUtils.DESC_FLAGS)
			.setDefault(UUID.randomUUID().toString().substring(0, 12)).setUnique(true);
	public static final BooleanField Enabled = new BooleanField(META, "Enabled", PersistentRecordUtils.DESC_FLAGS)
			.setDefault(true);
	/**
	 * The default is literal placeholder text, not a real provider name.
	 */
	public static final StringField TagProvider = new StringField(META, "TagProvider",
			new SFieldFlags[] { SFieldFlags.SDESCRIPTIVE }).setDefault("Tag Provider");
	public static final StringField TagFolderPath = new StringField(META, "TagFolderPath",
			new SFieldFlags[] { SFieldFlags.SDESCRIPTIVE }).setDefault("Tag Folder Path");
	/**
	 * An empty flag array declares the column without the SDESCRIPTIVE flag used on the text
	 * columns.
	 */
	public static final BooleanField EnableAutoPublishing = new BooleanField(META, "EnableAutoPublishing",
			new SFieldFlags[0]).setDefault(DFLT_ENABLE_AUTO_PUBLISHING);
	/**
	 * The number alone has no unit; it is interpreted with FileScanRateTimeUnit.
	 */
	public static final IntField FileScanRate = new IntField(META, "FileScanRate", new SFieldFlags[0])
			.setDefault(DFLT_FILE_SCAN_RATE);
	/**
	 * Stored as a TimeUnitWrapper enum value; readConfig emits its name() and updateProps accepts
	 * that name back as a String.
	 */
	public static final EnumField<TimeUnitWrapper> FileScanRateTimeUnit = new EnumField<>(META, "FileScanRateTimeUnit",
			TimeUnitWrapper.class, new SFieldFlags[0]).setDefault(DFLT_FILE_SCAN_RATE_TIME_UNIT);
	public static final StringField GroupID = new StringField(META, "GroupID",
			new SFieldFlags[] { SFieldFlags.SDESCRIPTIVE }).setDefault("Group ID");
	public static final StringField EdgeNodeID = new StringField(META, "EdgeNodeID",
			new SFieldFlags[] { SFieldFlags.SDESCRIPTIVE }).setDefault("Edge Node ID");
	/**
	 * Has no default and is not a mandatory field, so DeviceID can stay null.
	 */
	public static final StringField DeviceID = new StringField(META, "DeviceID",
			new SFieldFlags[] { SFieldFlags.SDESCRIPTIVE });
	public static final IntField MessageSize = new IntField(META, "MessageSize", new SFieldFlags[0])
			.setDefault(DFLT_MESSAGE_SIZE);
	public static final IntField MessagePacingPeriod = new IntField(META, "MessagePacingPeriod", new SFieldFlags[0])
			.setDefault(DFLT_PACING_PERIOD);
	public static final IntField MessageAckTimeout = new IntField(META, "MessageAckTimeout", new SFieldFlags[0])
			.setDefault(DFLT_ACK_TOUT);
	public static final IntField NumberRetries = new IntField(META, "NumberRetries", new SFieldFlags[0])
			.setDefault(DFLT_NUMBER_RETRIES);
	/**
	 * Has no default; getSubmitBasicFileAttributes reads a missing value as false.
	 */
	public static final BooleanField SubmitBasicFileAttributes = new BooleanField(META, "SubmitBasicFileAttributes",
			new SFieldFlags[0]);

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

	/**
	 * Six columns are mandatory; DeviceID, the auto-publishing flag and all numeric message and
	 * scan settings are not.
	 */
	@Override
	public List<SFieldMeta> getManditoryFields() {
		return Arrays.asList(Name, Enabled, TagProvider, TagFolderPath, GroupID, EdgeNodeID);
	}

	@Override
	public List<SFieldMeta> getRequiredUniqueFields() {
		return List.of(Name);
	}

	/**
	 * No pair of columns has to be unique together.
	 */
	@Override
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
		return Collections.emptyList();
	}

	/**
	 * Creates an empty record, lets updateProps apply the properties and save it, then sends the
	 * ADD notification. The notification is sent only after the save. The type argument is used
	 * only in the error log, and any failure is logged and rethrown unchanged.
	 */
	@Override
	public Map<String, Object> createConfig(String type, Map<String, Object> props) throws Exception {
		try {
			TransmissionFilesRecord record = TransmissionSettings.getInstance().getContext().getPersistenceInterface()
					.createNew(TransmissionFilesRecord.META);
			updateProps(record, props);
			PersistenceUtils.notify(record, RecordOperation.ADD, TransmissionSettings.getInstance().getContext());
			return readConfig(record);
		} catch (Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", type, props, e);
			throw e;
		}
	}

	@Override
	public Map<String, Object> readConfig() throws Exception {
		return readConfig(this);
	}

	/**
	 * Builds a map that mirrors the keys updateProps accepts. Note the ID keys are "GroupId",
	 * "EdgeNodeId" and "DeviceId", not the column names "GroupID", "EdgeNodeID" and "DeviceID".
	 * Renaming a key here without changing updateProps breaks the read, edit and write-back round
	 * trip.
	 */
	public Map<String, Object> readConfig(TransmissionFilesRecord record) throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put("Id", record.getId());
		config.put("Name", record.getName());
		config.put("Enabled", record.isEnabled());
		config.put("TagProvider", record.getTagProvider());
		config.put("TagFolderPath", record.getTagFolderPath());
		config.put("EnableAutoPublishing", record.getEnableAutoPublishing());
		config.put("FileScanRate", record.getFileScanRate());
		config.put("FileScanRateTimeUnit", record.getFileScanRateTimeUnit().name());
		config.put("GroupId", record.getGroupID());
		config.put("EdgeNodeId", record.getEdgeNodeID());
		config.put("DeviceId", record.getDeviceID());
		config.put("MessageSize", record.getMessageSize());
		config.put("MessagePacingPeriod", record.getMessagePacingPeriod());
		config.put("MessageAckTimeout", record.getMessageAckTimeout());
		config.put("NumberRetries", record.getNumberRetries());
		config.put("SubmitBasicFileAttributes", record.getSubmitBasicFileAttributes());
		return config;
	}

	/**
	 * Casts the argument, so passing a ScriptableRecord of another type throws ClassCastException
	 * before any property is applied. Sends UPDATE instead of ADD, and otherwise follows the same
	 * path as createConfig.
	 */
	@Override
	public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props)
			throws Exception {
		try {
			TransmissionFilesRecord record = (TransmissionFilesRecord) scriptableRecord;
			updateProps(record, props);
			PersistenceUtils.notify(record, RecordOperation.UPDATE, TransmissionSettings.getInstance().getContext());
			return readConfig(record);
		} catch (Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props, e);
			throw e;
		}
	}

	/**
	 * Applies entries in the map's iteration order and saves once, after the loop. An empty map
	 * just saves the record unchanged. Values are cast to the type each setter expects, so a wrong
	 * type throws ClassCastException. A null Integer throws NullPointerException when it is
	 * unboxed into an int setter. Either exception, or an unknown key, leaves the entries already
	 * applied set on the in-memory record without saving it.
	 */
	private void updateProps(TransmissionFilesRecord record, Map<String, Object> props) throws Exception {
		for (Map.Entry<String, Object> entry : props.entrySet()) {
			logger.trace("Handling entry: {}", entry);
			if ("Id".equals(entry.getKey())) {
				// The Id value is converted with RecordUtils.toLong rather than cast, unlike every
				// other key.
				record.setId(RecordUtils.toLong(entry.getValue()));
			} else if ("Name".equals(entry.getKey())) {
				record.setName((String) entry.getValue());
			} else if ("Enabled".equals(entry.getKey())) {
				// A null value here reaches setBoolean as null, while getEnableAutoPublishing
				// unboxes to a primitive boolean and would throw when it reads a null back.
				record.setEnabled((Boolean) entry.getValue());
			} else if ("TagProvider".equals(entry.getKey())) {
				record.setTagProvider((String) entry.getValue());
			} else if ("TagFolderPath".equals(entry.getKey())) {
				record.setTagFolderPath((String) entry.getValue());
			} else if ("EnableAutoPublishing".equals(entry.getKey())) {
				record.setEnableAutoPublishing((Boolean) entry.getValue());
			} else if ("FileScanRate".equals(entry.getKey())) {
				// The Integer cast is unboxed into the int parameter, so a null value fails here.
				// The same holds for the other integer keys below.
				record.setFileScanRate((Integer) entry.getValue());
			} else if ("FileScanRateTimeUnit".equals(entry.getKey())) {
				// The unit arrives as a String and is resolved through TimeUnitWrapper.getInstance
				// by the String overload of the setter.
				record.setFileScanRateTimeUnit((String) entry.getValue());
			} else if ("GroupId".equals(entry.getKey())) {
				record.setGroupID((String) entry.getValue());
			} else if ("EdgeNodeId".equals(entry.getKey())) {
				record.setEdgeNodeID((String) entry.getValue());
			} else if ("DeviceId".equals(entry.getKey())) {
				record.setDeviceID((String) entry.getValue());
			} else if ("MessageSize".equals(entry.getKey())) {
				record.setMessageSize((Integer) entry.getValue());
			} else if ("MessagePacingPeriod".equals(entry.getKey())) {
				record.setMessagePacingPeriod((Integer) entry.getValue());
			} else if ("MessageAckTimeout".equals(entry.getKey())) {
				record.setMessageAckTimeout((Integer) entry.getValue());
			} else if ("NumberRetries".equals(entry.getKey())) {
				record.setNumberRetries((Integer) entry.getValue());
			} else if ("SubmitBasicFileAttributes".equals(entry.getKey())) {
				record.setSubmitBasicFileAttributes((Boolean) entry.getValue());
			} else {
				// An unrecognized key stops processing, so no later entry is applied and the save
				// below is never reached.
				logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getName());
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
			}
		}
		logger.info("Saving Record: {}", record);
		PersistenceUtils.save(record, TransmissionSettings.getInstance().getContext());
	}

	public void setName(String name) {
		setString(Name, name);
	}

	public String getName() {
		return getString(Name);
	}

	public void setEnabled(Boolean enabled) {
		setBoolean(Enabled, enabled);
	}

	/**
	 * Returns the boxed value, so callers can receive null.
	 */
	public Boolean isEnabled() {
		return getBoolean(Enabled);
	}

	/**
	 * This and the following is…Field methods compare a column's metadata against the static
	 * declarations. Callers can use them to tell which column an SFieldMeta refers to.
	 */
	public boolean isTagProviderField(SFieldMeta meta) {
		return meta.equals(TagProvider);
	}

	public boolean isTagFolderPathField(SFieldMeta meta) {
		return meta.equals(TagFolderPath);
	}

	public boolean isEnableAutoPublishingField(SFieldMeta meta) {
		return meta.equals(EnableAutoPublishing);
	}

	public boolean isFileScanRateField(SFieldMeta meta) {
		return meta.equals(FileScanRate);
	}

	public boolean isFileScanRateTimeUnitField(SFieldMeta meta) {
		return meta.equals(FileScanRateTimeUnit);
	}

	public boolean isGroupIdField(SFieldMeta meta) {
		return meta.equals(GroupID);
	}

	public boolean isEdgeNodeIdField(SFieldMeta meta) {
		return meta.equals(EdgeNodeID);
	}

	public boolean isDeviceIdField(SFieldMeta meta) {
		return meta.equals(DeviceID);
	}

	public boolean isMessageSizeField(SFieldMeta meta) {
		return meta.equals(MessageSize);
	}

	public boolean isMessagePacingPeriodField(SFieldMeta meta) {
		return meta.equals(MessagePacingPeriod);
	}

	public boolean isMessageAckTimeoutField(SFieldMeta meta) {
		return meta.equals(MessageAckTimeout);
	}

	public boolean isNumberRetriesField(SFieldMeta meta) {
		return meta.equals(NumberRetries);
	}

	public boolean isSubmitBasicFileAttributesField(SFieldMeta meta) {
		return meta.equals(SubmitBasicFileAttributes);
	}

	public Long getId() {
		return getLong(Id);
	}

	public void setId(Long id) {
		setLong(Id, id);
	}

	public String getTagProvider() {
		return getString(TagProvider);
	}

	public void setTagProvider(String name) {
		setString(TagProvider, name);
	}

	public String getTagFolderPath() {
		return getString(TagFolderPath);
	}

	public void setTagFolderPath(String name) {
		setString(TagFolderPath, name);
	}

	public void setEnableAutoPublishing(Boolean enableAutoPublishing) {
		setBoolean(EnableAutoPublishing, enableAutoPublishing);
	}

	/**
	 * Returns a primitive, so the stored Boolean is unboxed.
	 */
	public boolean getEnableAutoPublishing() {
		return getBoolean(EnableAutoPublishing);
	}

	public void setFileScanRate(int fileScanRate) {
		setInt(FileScanRate, fileScanRate);
	}

	public int getFileScanRate() {
		return getInt(FileScanRate);
	}

	/**
	 * Takes the enum value directly, whereas the String overload below first resolves the name.
	 */
	public void setFileScanRateTimeUnit(Enum<TimeUnitWrapper> fileScanRateTimeUnit) {
		setEnum(FileScanRateTimeUnit, fileScanRateTimeUnit);
	}

	public void setFileScanRateTimeUnit(String fileScanRateTimeUnit) {
		setEnum(FileScanRateTimeUnit, TimeUnitWrapper.getInstance(fileScanRateTimeUnit));
	}

	/**
	 * getEnum is untyped, so the result is cast back to TimeUnitWrapper.
	 */
	public TimeUnitWrapper getFileScanRateTimeUnit() {
		return (TimeUnitWrapper) getEnum(FileScanRateTimeUnit);
	}

	public String getGroupID() {
		return getString(GroupID);
	}

	public void setGroupID(String name) {
		setString(GroupID, name);
	}

	public String getEdgeNodeID() {
		return getString(EdgeNodeID);
	}

	public void setEdgeNodeID(String name) {
		setString(EdgeNodeID, name);
	}

	public String getDeviceID() {
		return getString(DeviceID);
	}

	public void setDeviceID(String name) {
		setString(DeviceID, name);
	}

	public void setMessageSize(int messageSize) {
		setInt(MessageSize, messageSize);
	}

	public int getMessageSize() {
		return getInt(MessageSize);
	}

	public void setMessagePacingPeriod(int messagePacingPeriod) {
		setInt(MessagePacingPeriod, messagePacingPeriod);
	}

	public int getMessagePacingPeriod() {
		return getInt(MessagePacingPeriod);
	}

	public void setMessageAckTimeout(int messageAckTimeout) {
		setInt(MessageAckTimeout, messageAckTimeout);
	}

	public int getMessageAckTimeout() {
		return getInt(MessageAckTimeout);
	}

	public void setNumberRetries(int numberRetries) {
		setInt(NumberRetries, numberRetries);
	}

	public int getNumberRetries() {
		return getInt(NumberRetries);
	}

	public void setSubmitBasicFileAttributes(Boolean submitBasicFileAttributes) {
		setBoolean(SubmitBasicFileAttributes, submitBasicFileAttributes);
	}

	/**
	 * Boolean.TRUE.equals maps both false and an unset (null) value to false, so this getter never
	 * unboxes a null.
	 */
	public boolean getSubmitBasicFileAttributes() {
		return Boolean.TRUE.equals(getBoolean(SubmitBasicFileAttributes));
	}

	/**
	 * Builds a 15-character name: "FT_" followed by the first 12 characters of a new random UUID,
	 * for example "FT_1b4e28ba-2fa". Each call generates a new UUID, unlike the Name column
	 * default, which is computed once.
	 */
	public static String formUniqueRecordName() {
		return StringUtils.join("FT_", UUID.randomUUID().toString().substring(0, 12));
	}

	/**
	 * Gives other code the lower bound for the file scan rate, since the constant itself is
	 * private.
	 */
	public static int getMinFileScanRate() {
		return MIN_FILE_SCAN_RATE;
	}
}

/*
 * Persists one transmitter configuration as a row in the gateway's local database and lets scripts
 * create, read and update it through string-keyed maps. The static field descriptors, all bound to
 * META, define the columns and their defaults, and the typed getters and setters read and write
 * those columns on one instance. A scripted write runs createConfig or updateConfig, then
 * updateProps, which applies each map entry through a setter and saves once. It then sends a
 * persistence notification and calls readConfig to return the resulting values. The
 * security-context hashing password is encrypted on the way in and decrypted on the way out, and
 * the class-wide BED_ENABLED switch decides whether two extra keys appear in readConfig output.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.common.crypto.PasswordCryptoService;
import com.valsaria.common.crypto.PasswordCryptoServiceException;
import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.AgentRecord;
import com.valsaria.mqtt.common.gateway.record.CompressionType;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.CompressionTypeWrapper;
import com.valsaria.mqtt.transmission.gateway.record.HashingAlgorithmRecordEnumWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterResource;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EncodedStringField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EnumField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IntField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.LongField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.ReferenceField;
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
import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SQueryMode;

/**
 * Meets ManditoryFieldsRecord through the three field-list methods below and ScriptableRecord
 * through createConfig, readConfig and updateConfig.
 */
public class TransmitterRecord extends AgentRecord implements ManditoryFieldsRecord, ScriptableRecord {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(TransmitterRecord.class.getName());
    /**
     * Starts false and changes only through setBedEnabled; it gates whether readConfig emits
     * PublishBed and HcpId, while updateProps accepts both keys whatever its value.
     */
    private static boolean BED_ENABLED = false;
    // The RecordMeta holds the configuration for the record: its name, the
    // i18n keys for it, and the fields it holds.
    public static final RecordMeta<TransmitterRecord> META = new RecordMeta<>(TransmitterRecord.class,
            "TransmitterRecord");
    static {
        // Runs once during class initialization, after META has been built, so the noun keys are
        // set before any record instance can be created.
        META.setNounKey("TransmitterRecord.Noun");
        META.setNounPluralKey("TransmitterRecord.Noun.Plural");
    }

    /**
     * Returns the same static META as getMeta, so every instance shares one descriptor.
     */
    public RecordMeta<TransmitterRecord> getRecordMeta() {
        return META;
    }

    /**
     * The default identity field for all persistent records. This field will be
     * managed for us by the persistence module and will be used as our primary
     * key in the database.
     */
    public static final IdentityField Id = new IdentityField(META);

    /**
     * Varargs pass-through: most fields below call it with no arguments and so get an empty flag
     * array, which gives those columns none of the flags in PersistentRecordUtils.DESC_FLAGS.
     */
    private static SFieldFlags[] buildSFieldFlags(SFieldFlags... flags) {
        return flags;
    }

    /**
     * Packs the local key column into the array a ReferenceField takes; both references in this
     * class pass exactly one Long column.
     */
    private static SFieldScalar[] buildSFieldScalar(SFieldScalar... fieldScalars) {
        return fieldScalars;
    }

    /**
     * Declared unique at the column level and also returned by getRequiredUniqueFields, so the
     * name is checked for uniqueness in both places.
     */
    public static final StringField Name = new StringField(META, "Name", PersistentRecordUtils.DESC_FLAGS).setUnique(true);
    public static final BooleanField Enabled = new BooleanField(META, "Enabled", PersistentRecordUtils.DESC_FLAGS).setDefault(true);
    public static final StringField TagProvider = new StringField(META, "TagProvider", PersistentRecordUtils.DESC_FLAGS);
    public static final StringField TagPath = new StringField(META, "TagPath", PersistentRecordUtils.DESC_FLAGS);
    public static final LongField TagPacingPeriod = new LongField(META, "TagPacingPeriod")
            .setDefault(TransmitterResource.DEFAULT_TAG_PACING_PERIOD);

    /**
     * Must stay above ServerSet because static initializers run in textual order; if it were moved
     * below, buildSFieldScalar(ServerSetId) would receive null. The default is 0.
     */
    public static final LongField ServerSetId = new LongField(META, "ServerSetId").setDefault(0L);
    /**
     * Links to a TransmissionServerSetRecord through the ServerSetId column; getServerSet follows
     * this link in read-only mode.
     */
    public static final ReferenceField<TransmissionServerSetRecord> ServerSet = new ReferenceField<TransmissionServerSetRecord>(
            META, TransmissionServerSetRecord.META, "ServerSet", buildSFieldScalar(ServerSetId))
                    .addFlag(SFieldFlags.SDESCRIPTIVE);
    public static final LongField DiscoveryDelay = new LongField(META, "DiscoveryDelay")
            .setDefault(TransmitterResource.DEFAULT_DISCOVERY_DELAY);

    /**
     * Like ServerSetId, it must precede the HistoryStore reference that names it as its key
     * column; unlike ServerSetId, it has no default.
     */
    public static final LongField HistoryStoreId = new LongField(META, "HistoryStoreId", buildSFieldFlags());
    public static final ReferenceField<TransmissionHistoryStoreRecord> HistoryStore = new ReferenceField<TransmissionHistoryStoreRecord>(
            META, TransmissionHistoryStoreRecord.META, "HistoryStore", buildSFieldScalar(HistoryStoreId))
                    .addFlag(SFieldFlags.SDESCRIPTIVE);
    public static final BooleanField EnableStoreForwardByDefault = new BooleanField(META, "EnableStoreForwardByDefault",
            buildSFieldFlags()).setDefault(TransmitterResource.DEFAULT_ENABLE_STORE_FORWARD_BY_DEFAULT);

    public static final BooleanField InOrderHistory = new BooleanField(META, "InOrderHistory", buildSFieldFlags())
            .setDefault(TransmitterResource.DEFAULT_IN_ORDER_HISTORY);
    public static final BooleanField AlarmEventEnable = new BooleanField(META, "AlarmEventEnable", buildSFieldFlags())
            .setDefault(TransmitterResource.DEFAULT_ALARM_EVENT_ENABLE);
    public static final BooleanField AliasedTags = new BooleanField(META, "AliasedTags").setDefault(TransmitterResource.DEFAULT_ALIASED_TAGS);

    /**
     * Still registered as a column with default NONE, but only the deprecated accessors touch it;
     * it is neither emitted by readConfig nor accepted by updateProps.
     */
    @Deprecated
    public static final EnumField<CompressionType> PayloadCompression = new EnumField<CompressionType>(META,
            "PayloadCompression", CompressionType.class, buildSFieldFlags()).setDefault(CompressionType.NONE);
    /**
     * The column name "CompressionTypeWrapper" differs from the Java field name, and the scripting
     * key uses the column name; its value travels as the enum constant's name.
     */
    public static final EnumField<CompressionTypeWrapper> CompressionTypeWrapperField = new EnumField<CompressionTypeWrapper>(
            META,
            "CompressionTypeWrapper",
            CompressionTypeWrapper.class,
            buildSFieldFlags())
                    .setDefault(TransmitterResource.DEFAULT_COMPRESSION_TYPE_WRAPPER);
    public static final BooleanField ConvertUdts = new BooleanField(META, "ConvertUdts", buildSFieldFlags())
            .setDefault(TransmitterResource.DEFAULT_CONVERT_UDTS);
    public static final BooleanField DeviceLevelUdtsAsDevices = new BooleanField(META, "DeviceLevelUdtsAsDevices",
            buildSFieldFlags()).setDefault(TransmitterResource.DEFAULT_DEVICE_LEVEL_UDTS_AS_DEVICES);
    public static final BooleanField PublishUdtDefinitions = new BooleanField(META, "PublishUdtDefinitions",
            buildSFieldFlags()).setDefault(TransmitterResource.DEFAULT_PUBLISH_UDT_DEFINITIONS);
    public static final BooleanField OptimizeUdts = new BooleanField(META, "OptimizeUdts", buildSFieldFlags())
            .setDefault(TransmitterResource.DEFAULT_OPTIMIZE_UDTS);
    /**
     * Default false; like PayloadCompression, it is reachable only through its deprecated
     * accessors and not through the scripting maps.
     */
    @Deprecated
    public static final BooleanField CacheBirthsEnabled = new BooleanField(META, "CacheBirthsEnabled", buildSFieldFlags())
            .setDefault(false);
    public static final BooleanField BlockCommands = new BooleanField(META, "BlockCommands", buildSFieldFlags())
            .setDefault(TransmitterResource.DEFAULT_BLOCK_COMMANDS);
    public static final BooleanField ValidateSecurityContext = new BooleanField(META, "ValidateSecurityContext")
            .setDefault(TransmitterResource.DEFAULT_VALIDATE_SECURITY_CONTEXT);
    public static final EnumField<HashingAlgorithmRecordEnumWrapper> SecurityContextHashingAlgorithm = new EnumField<HashingAlgorithmRecordEnumWrapper>(
            META,
            "SecurityContextHashingAlgorithm",
            HashingAlgorithmRecordEnumWrapper.class)
                    .setDefault(TransmitterResource.DEFAULT_HASHING_ALGORITHM);
    /**
     * Despite the deprecation mark, this is the column that setSecurityContextHashingPassword
     * writes and getSecurityContextHashingPassword reads; what it holds is the output of
     * PasswordCryptoService.encrypt.
     */
    @Deprecated
    public static final StringField SecurityContextHashingPassword = new StringField(META,
            "SecurityContextHashingPassword");

    /**
     * Pseudo Field for encoded SecurityContextHashingPassword
     */
    public static final EncodedStringField EncodedSecurityContextHashingPassword = new EncodedStringField(META,
            "EncodedSecurityContextHashingPassword");

    public static final BooleanField PublishBed = new BooleanField(META, "PublishBed", buildSFieldFlags())
            .setDefault(TransmitterResource.DEFAULT_PUBLISH_BED);
    /**
     * Has no default; readConfig emits it only while BED_ENABLED is true.
     */
    public static final StringField HcpId = new StringField(META, "HcpId", buildSFieldFlags());
    /**
     * An int column, unlike the long delay fields; it has accessors but no scripting key, so
     * updateProps rejects "EchoRequestTimeout".
     */
    public static final IntField EchoRequestTimeout = new IntField(META, "EchoRequestTimeout", buildSFieldFlags())
            .setDefault(TransmitterResource.DEFAULT_ECHO_REQUEST_TIMEOUT);
    public static final StringField GroupId = new StringField(META, "GroupId", buildSFieldFlags())
            .setDefault("My MQTT Group");
    public static final StringField EdgeNodeId = new StringField(META, "EdgeNodeId", buildSFieldFlags())
            .setDefault(TransmitterResource.INITIAL_EDGE_NODE_ID);
    public static final StringField DeviceId = new StringField(META, "DeviceId", buildSFieldFlags());
    /**
     * The default is a single semicolon-separated string of tag property names, stored and
     * returned unchanged; setFilteredProperties replaces the whole string rather than adding to
     * it.
     */
    public static final StringField FilteredProperties = new StringField(META, "FilteredProperties")
            .setDefault(
                    "accessRights;clampMode;deadband;deadbandMode;formatString;historicalDeadband;historicalDeadbandMode;historicalDeadbandStyle;historyEnabled;historyMaxAge;historyMaxAgeUnits;historyProvider;historySampleRate;historySampleRateUnits;historyTagGroup;historyTimeDeadband;historyTimeDeadbandUnits;opcItemPath;opcServer;permissionModel;rawHigh;rawLow;sampleMode;scaleFactor;scaleMode;scaledHigh;scaledLow;tagGroup;valueSource;expression;expressionType;ConfiguredTagPath;eventScripts;readPermissions;writePermissions;eventScripts;parentEnabled;sourceTagPath");

    public static final LongField RebirthDebounceDelay = new LongField(META, "RebirthDebounceDelay")
            .setDefault(TransmitterResource.DEFAULT_REBIRTH_DEBOUNCE_DELAY);
    /**
     * The default is written inline as 5 * 1000L = 5000 rather than taken from
     * TransmitterResource.
     */
    public static final LongField ReconciliationWindow = new LongField(META, "ReconciliationWindow").setDefault(5 * 1000L);
    public static final BooleanField IncludeSparkplugDataTypes = new BooleanField(META, "IncludeSparkplugDataTypes",
            buildSFieldFlags()).setDefault(TransmitterResource.DEFAULT_INCLUDE_SPARKPLUG_DATA_TYPES);
    public static final LongField BirthSettleDelay = new LongField(META, "BirthSettleDelay", buildSFieldFlags())
            .setDefault(TransmitterResource.DEFAULT_BIRTH_SETTLE_DELAY);
    /**
     * Carries DESC_FLAGS, yet readConfig never emits it and updateProps rejects its key, so only
     * setCalculatedSparkplugIds writes it.
     */
    public static final StringField CalculatedSparkplugIds = new StringField(META, "CalculatedSparkplugIds", PersistentRecordUtils.DESC_FLAGS);
    public static final BooleanField SendAllProps = new BooleanField(META, "SendAllProps", buildSFieldFlags())
            .setDefault(TransmitterResource.DEFAULT_SEND_ALL_PROPS);

    @Override
    public List<SFieldMeta> getManditoryFields() {
        // Lists ten fields; Arrays.asList returns a fixed-size list, so callers cannot add or
        // remove entries.
        return Arrays.asList(Name, Enabled, TagProvider, TagPacingPeriod,
                ServerSetId, ValidateSecurityContext, RebirthDebounceDelay,
                IncludeSparkplugDataTypes, BirthSettleDelay, SendAllProps);
    }

    @Override
    public List<SFieldMeta> getRequiredUniqueFields() {
        // List.of returns an immutable one-element list.
        return List.of(Name);
    }

    @Override
    public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
        // Returns the shared immutable empty list, so this record declares no filtered-unique
        // field pairs.
        return Collections.emptyList();
    }

    /**
     * For Scripting
     */
    @Override
    public Map<String, Object> createConfig(String type, Map<String, Object> props) throws Exception {
        try {
            // Asks the gateway persistence interface for a fresh record of this type; the cast
            // holds because META is typed to TransmitterRecord.
            final TransmitterRecord record = (TransmitterRecord) TransmissionSettings.getInstance().getContext()
                    .getPersistenceInterface()
                    .createNew(META);
            // updateProps saves the record itself, so the save comes before the ADD notification;
            // an unknown key throws here, before both the save and the notification.
            updateProps(record, props);
            PersistenceUtils.notify(record, RecordOperation.ADD,
                    TransmissionSettings.getInstance().getContext());
            // The result is read back from the record, so it also carries values for fields the
            // props did not mention.
            return readConfig(record);
        } catch (Exception e) {
            // The type argument is used only in this log line; the log records the props' keys but
            // not their values, and the exception is rethrown unchanged.
            logger.error("Failed to configure via Python scripting for {} with props {}}", type, props.keySet(), e);
            throw e;
        }
    }

    @Override
    public Map<String, Object> readConfig() throws Exception {
        // Delegates to the one-argument form with this instance.
        return readConfig(this);
    }

    /**
     * Builds a new HashMap whose keys match those updateProps accepts, so the output can be passed
     * back in as props; HashMap keeps no key order.
     */
    public Map<String, Object> readConfig(TransmitterRecord record) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("Id", record.getId());
        config.put("Name", record.getName());
        config.put("Enabled", record.isEnabled());
        config.put("TagProvider", record.getTagProvider());
        config.put("TagPath", record.getTagPathString());
        config.put("TagPacingPeriod", record.getTagPacingPeriod());
        config.put("ServerSetId", record.getSetId());
        config.put("DiscoveryDelay", record.getDiscoveryDelay());
        config.put("AliasedTags", record.getAliasedTags());
        // Enum values are written as constant names, and when the value is null the key is left
        // out instead of being mapped to null.
        if (record.getCompressionTypeWrapper() != null) {
            config.put("CompressionTypeWrapper", record.getCompressionTypeWrapper().name());
        }
        config.put("ConvertUdts", record.getConvertUdts());
        config.put("DeviceLevelUdtsAsDevices", record.isDeviceLevelUdtsAsDevices());
        config.put("PublishUdtDefinitions", record.getPublishUdtDefinitions());
        config.put("OptimizeUdts", record.getOptimizeUdts());
        config.put("BlockCommands", record.getBlockCommands());
        config.put("ValidateSecurityContext", record.getValidateSecurityContext());
        if (record.getSecurityContextHashingAlgorithm() != null) {
            config.put("SecurityContextHashingAlgorithm", record.getSecurityContextHashingAlgorithm().name());
        }
        // Holds whatever getSecurityContextHashingPassword returns, which is the decrypted text
        // when decryption succeeds; passing it back through updateProps encrypts it again.
        config.put("SecurityContextHashingPassword", record.getSecurityContextHashingPassword());
        config.put("HistoryStoreId", record.getHistoryStoreId());
        config.put("EnableStoreForwardByDefault", record.getEnableStoreForwardByDefault());
        config.put("InOrderHistory", record.getInOrderHistory());
        config.put("AlarmEventEnable", record.isAlarmEventEnabled());
        config.put("GroupId", record.getGroupId());
        config.put("EdgeNodeId", record.getEdgeNodeId());
        config.put("DeviceId", record.getDeviceId());
        config.put("FilteredProperties", record.getFilteredProperties());
        config.put("RebirthDebounceDelay", record.getRebirthDebounceDelay());
        config.put("ReconciliationWindow", record.getReconciliationWindow());
        config.put("IncludeSparkplugDataTypes", record.isIncludeSparkplugDataTypes());
        config.put("SendAllProps", record.isSendAllProps());
        config.put("BirthSettleDelay", record.getBirthSettleDelay());
        // The static flag is read on each call, so a later setBedEnabled call changes the output
        // of every instance from then on.
        if (BED_ENABLED) {
            config.put("PublishBed", record.getPublishBed());
            config.put("HcpId", record.getHcpId());
        }
        return config;
    }

    @Override
    public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props)
            throws Exception {
        try {
            // A ScriptableRecord of any other type fails this cast with a ClassCastException,
            // which the catch below logs and rethrows.
            final TransmitterRecord record = (TransmitterRecord) scriptableRecord;
            // Changes the given record in place; if an unknown key throws, the entries handled
            // before it stay applied to the in-memory object, while the save and the notification
            // are skipped.
            updateProps(record, props);

            // Sent only after updateProps has saved the record, and with UPDATE rather than the
            // ADD used by createConfig.
            PersistenceUtils.notify(record, RecordOperation.UPDATE,
                    TransmissionSettings.getInstance().getContext());

            return readConfig(record);
        } catch (Exception e) {
            logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props.keySet(), e);
            throw e;
        }
    }

    /**
     * Keys are matched by exact, case-sensitive equality, in the map's iteration order. Numeric
     * values go through RecordUtils.toLong, while boolean and string values are cast directly, so
     * a value of any other type throws ClassCastException. The record is saved once, after every
     * entry has been applied.
     */
    private void updateProps(TransmitterRecord record, Map<String, Object> props) throws Exception {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            logger.trace("Handling entry: {}", entry);
            if ("Id".equals(entry.getKey())) {
                // Id is accepted like any other key, so a script can overwrite the primary key
                // value on the record.
                record.setId(RecordUtils.toLong(entry.getValue()));
            } else if ("Name".equals(entry.getKey())) {
                record.setName((String) entry.getValue());
            } else if ("Enabled".equals(entry.getKey())) {
                record.setEnabled((Boolean) entry.getValue());
            } else if ("TagProvider".equals(entry.getKey())) {
                record.setTagProvider((String) entry.getValue());
            } else if ("TagPath".equals(entry.getKey())) {
                record.setTagPath((String) entry.getValue());
            } else if ("TagPacingPeriod".equals(entry.getKey())) {
                record.setTagPacingPeriod(RecordUtils.toLong(entry.getValue()));
            } else if ("ServerSetId".equals(entry.getKey())) {
                record.setSetId(RecordUtils.toLong(entry.getValue()));
            } else if ("DiscoveryDelay".equals(entry.getKey())) {
                record.setDiscoveryDelay(RecordUtils.toLong(entry.getValue()));
            } else if ("AliasedTags".equals(entry.getKey())) {
                record.setAliasedTags((Boolean) entry.getValue());
            } else if ("CompressionTypeWrapper".equals(entry.getKey())) {
                // Enum.valueOf needs the exact constant name: an unknown name throws
                // IllegalArgumentException and a null value throws NullPointerException.
                record.setCompressionTypeWrapper(CompressionTypeWrapper.valueOf((String) entry.getValue()));
            } else if ("ConvertUdts".equals(entry.getKey())) {
                record.setConvertUdts((Boolean) entry.getValue());
            } else if ("DeviceLevelUdtsAsDevices".equals(entry.getKey())) {
                record.setDeviceLevelUdtsAsDevices((Boolean) entry.getValue());
            } else if ("PublishUdtDefinitions".equals(entry.getKey())) {
                record.setPublishUdtDefinitions((Boolean) entry.getValue());
            } else if ("OptimizeUdts".equals(entry.getKey())) {
                record.setOptimizeUdts((Boolean) entry.getValue());
            } else if ("BlockCommands".equals(entry.getKey())) {
                record.setBlockCommands((Boolean) entry.getValue());
            } else if ("ValidateSecurityContext".equals(entry.getKey())) {
                record.setValidateSecurityContext((Boolean) entry.getValue());
            } else if ("SecurityContextHashingAlgorithm".equals(entry.getKey())) {
                // Goes through the wrapper's own instanceOf lookup rather than Enum.valueOf.
                record.setSecurityContextHashingAlgorithm(HashingAlgorithmRecordEnumWrapper.instanceOf((String) entry.getValue()));
            } else if ("SecurityContextHashingPassword".equals(entry.getKey())) {
                // The setter encrypts the plain text, and a PasswordCryptoServiceException from it
                // propagates out of updateProps and the scripting call.
                record.setSecurityContextHashingPassword((String) entry.getValue());
            } else if ("HistoryStoreId".equals(entry.getKey())) {
                record.setHistoryStoreId(RecordUtils.toLong(entry.getValue()));
            } else if ("EnableStoreForwardByDefault".equals(entry.getKey())) {
                record.setEnableStoreForwardByDefault((Boolean) entry.getValue());
            } else if ("InOrderHistory".equals(entry.getKey())) {
                record.setInOrderHistory((Boolean) entry.getValue());
            } else if ("AlarmEventEnable".equals(entry.getKey())) {
                record.setAlarmEventEnabled((Boolean) entry.getValue());
            } else if ("GroupId".equals(entry.getKey())) {
                record.setGroupId((String) entry.getValue());
            } else if ("EdgeNodeId".equals(entry.getKey())) {
                record.setEdgeNodeId((String) entry.getValue());
            } else if ("DeviceId".equals(entry.getKey())) {
                record.setDeviceId((String) entry.getValue());
            } else if ("FilteredProperties".equals(entry.getKey())) {
                record.setFilteredProperties((String) entry.getValue());
            } else if ("RebirthDebounceDelay".equals(entry.getKey())) {
                record.setRebirthDebounceDelay(RecordUtils.toLong(entry.getValue()));
            } else if ("ReconciliationWindow".equals(entry.getKey())) {
                record.setReconciliationWindow(RecordUtils.toLong(entry.getValue()));
            } else if ("IncludeSparkplugDataTypes".equals(entry.getKey())) {
                record.setIncludeSparkplugDataTypes((Boolean) entry.getValue());
            } else if ("SendAllProps".equals(entry.getKey())) {
                record.setSendAllProps((Boolean) entry.getValue());
            } else if ("BirthSettleDelay".equals(entry.getKey())) {
                record.setBirthSettleDelay(RecordUtils.toLong(entry.getValue()));
            } else if ("PublishBed".equals(entry.getKey())) {
                // PublishBed and HcpId are written here whether or not BED_ENABLED is set,
                // although readConfig hides them while it is false.
                record.setPublishBed((Boolean) entry.getValue());
            } else if ("HcpId".equals(entry.getKey())) {
                record.setHcpId((String) entry.getValue());
            } else {
                // Any other key reaches this branch, including keys named after real columns such
                // as EchoRequestTimeout or CalculatedSparkplugIds, and stops the loop with a
                // CirrusException coded INVALID_ARGUMENT.
                logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getName());
                throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT,
                        "Invalid configuration key");
            }
        }
        logger.info("Saving Record: {}", record);
        // Reached only when every entry has matched a known key, so one save covers the whole map.
        PersistenceUtils.save(record, TransmissionSettings.getInstance().getContext());
    }

    public void setId(Long id) {
        setLong(Id, id);
    }

    public Long getId() {
        return getLong(Id);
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

    public Boolean isEnabled() {
        return getBoolean(Enabled);
    }

    public void setTagProvider(String name) {
        setString(TagProvider, name);
    }

    public String getTagProvider() {
        return getString(TagProvider);
    }

    public void setTagPath(String path) {
        setString(TagPath, path);
    }

    /**
     * Returns the stored text as it is; a value set through the list overload stays one
     * comma-joined string.
     */
    public String getTagPathString() {
        return getString(TagPath);
    }

    /**
     * Appends each element followed by ", " and then cuts at the last comma to drop the trailing
     * separator. For example, ["a", "b"] builds "a, b, ", whose last comma is at index 4, giving
     * "a, b". An element that contains a comma still works, because the separator's comma always
     * comes last. An empty list leaves the builder empty, so lastIndexOf returns -1 and substring
     * throws StringIndexOutOfBoundsException; callers must pass at least one element.
     */
    public void setTagPath(List<String> lPath) {
        StringBuilder sb = new StringBuilder();
        lPath.forEach((path) -> {
            sb.append(path).append(", ");
        });
        setString(TagPath, sb.toString().substring(0, sb.toString().lastIndexOf(',')));
    }

    public void setGroupId(String id) {
        setString(GroupId, id);
    }

    public String getGroupId() {
        return getString(GroupId);
    }

    public void setEdgeNodeId(String id) {
        setString(EdgeNodeId, id);
    }

    public String getEdgeNodeId() {
        return getString(EdgeNodeId);
    }

    public void setDeviceId(String id) {
        setString(DeviceId, id);
    }

    public String getDeviceId() {
        return getString(DeviceId);
    }

    public void setFilteredProperties(String props) {
        setString(FilteredProperties, props);
    }

    public String getFilteredProperties() {
        return getString(FilteredProperties);
    }

    public void setRebirthDebounceDelay(Long rebirthDebounceDelay) {
        setLong(RebirthDebounceDelay, rebirthDebounceDelay);
    }

    public Long getRebirthDebounceDelay() {
        return getLong(RebirthDebounceDelay);
    }

    public void setReconciliationWindow(Long reconciliationWindow) {
        setLong(ReconciliationWindow, reconciliationWindow);
    }

    public Long getReconciliationWindow() {
        return getLong(ReconciliationWindow);
    }

    public Boolean isIncludeSparkplugDataTypes() {
        return getBoolean(IncludeSparkplugDataTypes);
    }

    public Boolean isSendAllProps() {
        return getBoolean(SendAllProps);
    }

    public void setIncludeSparkplugDataTypes(Boolean includeDataTypes) {
        setBoolean(IncludeSparkplugDataTypes, includeDataTypes);
    }

    public void setSendAllProps(Boolean sendAllProps) {
        setBoolean(SendAllProps, sendAllProps);
    }

    public Long getBirthSettleDelay() {
        return getLong(BirthSettleDelay);
    }

    /**
     * Despite the parameter name, the value goes into the BirthSettleDelay column.
     */
    public void setBirthSettleDelay(Long rebirthDebounceDelay) {
        setLong(BirthSettleDelay, rebirthDebounceDelay);
    }

    public void setCalculatedSparkplugIds(String ids) {
        setString(CalculatedSparkplugIds, ids);
    }

    public String getCalculatedSparkplugIds() {
        return getString(CalculatedSparkplugIds);
    }

    public void setTagPacingPeriod(long period) {
        setLong(TagPacingPeriod, period);
    }

    /**
     * Returns a primitive long, unlike the other delay getters, which return Long.
     */
    public long getTagPacingPeriod() {
        return getLong(TagPacingPeriod);
    }

    /**
     * These accessors carry the ServerSetId column under the shorter name SetId; the scripting key
     * remains "ServerSetId".
     */
    public Long getSetId() {
        return getLong(ServerSetId);
    }

    public void setSetId(Long id) {
        setLong(ServerSetId, id);
    }

    /**
     * Resolves the record that ServerSetId points to, using the read-only query mode.
     */
    public TransmissionServerSetRecord getServerSet() {
        return findReference(ServerSet, SQueryMode.SREAD_ONLY);
    }

    public Long getDiscoveryDelay() {
        return getLong(DiscoveryDelay);
    }

    public void setDiscoveryDelay(Long discoveryDelay) {
        setLong(DiscoveryDelay, discoveryDelay);
    }

    public Long getHistoryStoreId() {
        return getLong(HistoryStoreId);
    }

    public void setHistoryStoreId(Long id) {
        setLong(HistoryStoreId, id);
    }

    /**
     * Resolves the record that HistoryStoreId points to, using the same read-only mode as
     * getServerSet.
     */
    public TransmissionHistoryStoreRecord getHistoryStore() {
        return findReference(HistoryStore, SQueryMode.SREAD_ONLY);
    }

    public void setEnableStoreForwardByDefault(Boolean enableStoreForwardByDefault) {
        setBoolean(EnableStoreForwardByDefault, enableStoreForwardByDefault);
    }

    public Boolean getEnableStoreForwardByDefault() {
        return getBoolean(EnableStoreForwardByDefault);
    }

    public void setInOrderHistory(Boolean inOrderHistory) {
        setBoolean(InOrderHistory, inOrderHistory);
    }

    public Boolean getInOrderHistory() {
        return getBoolean(InOrderHistory);
    }

    public void setAlarmEventEnabled(Boolean alarmEventEnable) {
        setBoolean(AlarmEventEnable, alarmEventEnable);
    }

    public Boolean isAlarmEventEnabled() {
        return getBoolean(AlarmEventEnable);
    }

    public void setAliasedTags(Boolean aliasedTags) {
        setBoolean(AliasedTags, aliasedTags);
    }

    public Boolean getAliasedTags() {
        return getBoolean(AliasedTags);
    }

    @Deprecated
    public void setPayloadCompression(Enum<CompressionType> type) {
        setEnum(PayloadCompression, type);
    }

    @Deprecated
    public CompressionType getPayloadCompression() {
        // Casts the untyped getEnum result back to the legacy CompressionType.
        return (CompressionType) getEnum(PayloadCompression);
    }

    public void setCompressionTypeWrapper(Enum<CompressionTypeWrapper> compressionTypeWrapper) {
        setEnum(CompressionTypeWrapperField, compressionTypeWrapper);
    }

    public CompressionTypeWrapper getCompressionTypeWrapper() {
        // Casts the untyped getEnum result; readConfig checks it for null before calling name().
        return (CompressionTypeWrapper) getEnum(CompressionTypeWrapperField);
    }

    public void setBlockCommands(Boolean blockCommands) {
        setBoolean(BlockCommands, blockCommands);
    }

    public Boolean getBlockCommands() {
        return getBoolean(BlockCommands);
    }

    public void setValidateSecurityContext(Boolean validateSecurityContext) {
        setBoolean(ValidateSecurityContext, validateSecurityContext);
    }

    public Boolean getValidateSecurityContext() {
        return getBoolean(ValidateSecurityContext);
    }

    public void setSecurityContextHashingAlgorithm(Enum<HashingAlgorithmRecordEnumWrapper> hashingAlgorithm) {
        // The parameter is typed as Enum of the wrapper, so updateProps can pass the result of
        // instanceOf straight through.
        setEnum(SecurityContextHashingAlgorithm, hashingAlgorithm);
    }

    public HashingAlgorithmRecordEnumWrapper getSecurityContextHashingAlgorithm() {
        return (HashingAlgorithmRecordEnumWrapper) getEnum(SecurityContextHashingAlgorithm);
    }

    public void setSecurityContextHashingPassword(String securityContextHashingPassword)
            throws PasswordCryptoServiceException {
        // Stores only the encrypted form; the plain text is never written to the column.
        String ecryptedPassword = PasswordCryptoService.getInstance().encrypt(securityContextHashingPassword);
        setString(SecurityContextHashingPassword, ecryptedPassword);
    }

    public String getSecurityContextHashingPassword() {
        String password = getString(SecurityContextHashingPassword);
        // A null or empty value is returned unchanged without calling the crypto service.
        if (password == null || password.isEmpty()) {
            return password;
        }
        PasswordCryptoService cryptoService = PasswordCryptoService.getInstance();
        // A value the crypto service reports as not Base64 is returned as stored, without any
        // decrypt attempt.
        if (!cryptoService.isBase64Encoded(password)) {
            return password;
        }
        try {
            password = cryptoService.decrypt(password);
        } catch (PasswordCryptoServiceException e) {
            // On a decrypt failure the stored text is returned unchanged and only the exception
            // message is logged, so callers cannot tell this case from a successful decrypt.
            logger.warn("Failed to decrypt password: '{}', assuming it is not encrypted.", e.getMessage());
        }
        return password;
    }

    public Boolean getPublishBed() {
        return getBoolean(PublishBed);
    }

    public void setPublishBed(Boolean publishBed) {
        setBoolean(PublishBed, publishBed);
    }

    public String getHcpId() {
        return getString(HcpId);
    }

    public void setHcpId(String hcpId) {
        setString(HcpId, hcpId);
    }

    public int getEchoRequestTimeout() {
        // Returns a primitive int read from the int column.
        return getInt(EchoRequestTimeout);
    }

    public void setEchoRequestTimeout(int echoRequestTimeout) {
        setInt(EchoRequestTimeout, echoRequestTimeout);
    }

    public void setConvertUdts(Boolean convertUdts) {
        setBoolean(ConvertUdts, convertUdts);
    }

    public Boolean getConvertUdts() {
        return getBoolean(ConvertUdts);
    }

    public void setDeviceLevelUdtsAsDevices(Boolean deviceLevelUdtsAsDevices) {
        setBoolean(DeviceLevelUdtsAsDevices, deviceLevelUdtsAsDevices);
    }

    public Boolean isDeviceLevelUdtsAsDevices() {
        return getBoolean(DeviceLevelUdtsAsDevices);
    }

    public void setPublishUdtDefinitions(Boolean publishUdtDefinitions) {
        setBoolean(PublishUdtDefinitions, publishUdtDefinitions);
    }

    public Boolean getPublishUdtDefinitions() {
        return getBoolean(PublishUdtDefinitions);
    }

    public void setOptimizeUdts(Boolean optimizeUdts) {
        setBoolean(OptimizeUdts, optimizeUdts);
    }

    public Boolean getOptimizeUdts() {
        return getBoolean(OptimizeUdts);
    }

    @Deprecated
    public void setCacheBirthsEnabled(Boolean cacheBirthsEnabled) {
        setBoolean(CacheBirthsEnabled, cacheBirthsEnabled);
    }

    @Deprecated
    public Boolean getCacheBirthsEnabled() {
        return getBoolean(CacheBirthsEnabled);
    }

    @Override
    public RecordMeta<?> getMeta() {
        // Returns the same META as getRecordMeta.
        return META;
    }

    public boolean isEdgeNodeIdField(SFieldMeta meta) {
        // Compares the argument with this class's static descriptor through equals and ignores
        // instance state, so the answer depends only on the argument; the five checks below work
        // the same way.
        return meta.equals(EdgeNodeId);
    }

    public boolean isGroupIdField(SFieldMeta meta) {
        return meta.equals(GroupId);
    }

    public boolean isDeviceIdField(SFieldMeta meta) {
        return meta.equals(DeviceId);
    }

    public boolean isConvertUDTsCheckbox(SFieldMeta meta) {
        return meta.equals(ConvertUdts);
    }

    public boolean isPublishUdtDefinitionsCheckbox(SFieldMeta meta) {
        return meta.equals(PublishUdtDefinitions);
    }

    public boolean isOptimizeUDTsCheckbox(SFieldMeta meta) {
        return meta.equals(OptimizeUdts);
    }

    public static void setBedEnabled(boolean bedEnabled) {
        // Writes the class-wide flag that readConfig reads, so the change applies to existing and
        // future instances alike.
        BED_ENABLED = bedEnabled;
    }
}

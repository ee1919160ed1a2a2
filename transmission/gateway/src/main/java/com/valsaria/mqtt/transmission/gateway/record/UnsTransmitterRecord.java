/*
 * Defines the stored configuration of a UNS transmitter. Static field descriptors registered on
 * META declare each column and its default, and typed getters and setters read and write those
 * columns on a record instance. Scripting callers use createConfig or updateConfig. Both apply a
 * key/value map through updateProps, which also saves the record, then send an ADD or UPDATE
 * notification, then return the stored values as a map built by readConfig. getUnsPublishContext
 * bundles the QoS and retain settings for publishing. The group, edge node and device identifiers
 * are not stored: two are fixed strings and the edge node id is the record name.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.AgentRecord;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.UnsTransmitterResource;
import com.valsaria.mqtt.transmission.gateway.uns.model.UnsPublishContext;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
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

public class UnsTransmitterRecord extends AgentRecord
        implements ManditoryFieldsRecord, ScriptableRecord {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(UnsTransmitterRecord.class.getName());
    /**
     * Single metadata object that every field descriptor below registers against; the noun keys
     * are resource keys for the singular and plural display names of this record type.
     */
    public static final RecordMeta<UnsTransmitterRecord> META =
            new RecordMeta<UnsTransmitterRecord>(UnsTransmitterRecord.class, "UnsTransmitterRecord")
                                .setNounKey("UnsTransmitterRecord.Noun")
                                .setNounPluralKey("UnsTransmitterRecord.Noun.Plural");

    @Override
    public RecordMeta<UnsTransmitterRecord> getRecordMeta() {
        return META;
    }

    /**
     * Primary key of the record; read and written through getId and setId and reported as "Id" by
     * readConfig.
     */
    public static final IdentityField Id = new IdentityField(META);

    /**
     * Varargs helper that hands back its arguments as an array; the field declarations call it
     * with no arguments, so those fields get an empty flag array instead of
     * PersistentRecordUtils.DESC_FLAGS.
     */
    private static SFieldFlags[] buildSFieldFlags(SFieldFlags... flags) {
        return flags;
    }

    /**
     * Varargs helper used to pass the backing scalar column to a ReferenceField constructor as an
     * array.
     */
    private static SFieldScalar[] buildSFieldScalar(SFieldScalar... fieldScalars) {
        return fieldScalars;
    }

    /**
     * Declared unique here and also listed by getRequiredUniqueFields; the name doubles as the
     * edge node id returned by getEdgeNodeId.
     */
    public static final StringField Name = new StringField(META, "Name", PersistentRecordUtils.DESC_FLAGS)
            .setUnique(true);
    public static final BooleanField Enabled = new BooleanField(META, "Enabled", PersistentRecordUtils.DESC_FLAGS)
            .setDefault(true);

    public static final BooleanField SendAllProps = new BooleanField(META, "SendAllProps", PersistentRecordUtils.DESC_FLAGS)
            .setDefault(UnsTransmitterResource.DFLT_SEND_ALL_PROPS);

    /**
     * TagProvider is a mandatory field while TagPath is not, so a record may have a provider and
     * an empty path.
     */
    public static final StringField TagProvider =
            new StringField(META, "TagProvider", PersistentRecordUtils.DESC_FLAGS);
    public static final StringField TagPath = new StringField(META, "TagPath", PersistentRecordUtils.DESC_FLAGS);

    public static final LongField TagPacingPeriod =
            new LongField(META, "TagPacingPeriod").setDefault(UnsTransmitterResource.DFLT_TAG_PACING_PERIOD);

    /**
     * Raw id column of the referenced server set; defaults to 0 and is read and written through
     * getSetId and setSetId, reported as "ServerSetId".
     */
    public static final LongField ServerSetId =
            new LongField(META, "ServerSetId").setDefault(0L);
    /**
     * Reference to the server set record whose key is held in ServerSetId, marked descriptive; the
     * raw ReferenceField is cast to the typed one because the constructor is called without type
     * arguments.
     */
    public static final ReferenceField<TransmissionServerSetRecord> ServerSet =
            (ReferenceField) new ReferenceField(META, TransmissionServerSetRecord.META, "ServerSet",
                               buildSFieldScalar(ServerSetId)).addFlag(SFieldFlags.SDESCRIPTIVE);

    public static final LongField DiscoveryDelay =
            new LongField(META, "DiscoveryDelay").setDefault(UnsTransmitterResource.DFLT_DISCOVERY_DELAY);

    /**
     * QoS and retain settings come in two pairs, one for property messages and one for data
     * messages; getUnsPublishContext passes all four to UnsPublishContext.
     */
    public static final IntField PropsQos = new IntField(META, "PropsQos", buildSFieldFlags()).setDefault(
            UnsTransmitterResource.DFLT_PROPS_QOS);
    public static final BooleanField PropsRetain = new BooleanField(META, "PropsRetain", buildSFieldFlags()).setDefault(
            UnsTransmitterResource.DFLT_PROPS_RETAIN);
    public static final IntField DataQos = new IntField(META, "DataQos", buildSFieldFlags()).setDefault(UnsTransmitterResource.DFLT_DATA_QOS);
    public static final BooleanField DataRetain = new BooleanField(META, "DataRetain", buildSFieldFlags()).setDefault(
            UnsTransmitterResource.DFLT_DATA_RETAIN);

    /**
     * Has no default, unlike most fields here, so a new record holds no history store id until one
     * is set.
     */
    public static final LongField HistoryStoreId = new LongField(META, "HistoryStoreId", buildSFieldFlags());
    /**
     * Reference to the history store record keyed by HistoryStoreId, built the same way as
     * ServerSet.
     */
    public static final ReferenceField<TransmissionHistoryStoreRecord> HistoryStore =
            (ReferenceField) new ReferenceField(META, TransmissionHistoryStoreRecord.META, "HistoryStore",
                               buildSFieldScalar(HistoryStoreId)).addFlag(SFieldFlags.SDESCRIPTIVE);
    public static final BooleanField EnableStoreForwardByDefault =
            new BooleanField(META, "EnableStoreForwardByDefault", buildSFieldFlags()).setDefault(
                    UnsTransmitterResource.DFLT_ENABLE_STORE_FORWARD_BY_DEFAULT);

    /**
     * InOrderHistory and the UDT options below have getters and setters but are neither read by
     * readConfig nor accepted by updateProps, so scripting cannot see or change them.
     */
    public static final BooleanField InOrderHistory = new BooleanField(META, "InOrderHistory", buildSFieldFlags()).setDefault(
            UnsTransmitterResource.DFLT_IN_ORDER_HISTORY);

    public static final BooleanField ConvertUdts = new BooleanField(META, "ConvertUdts", buildSFieldFlags()).setDefault(
            UnsTransmitterResource.DFLT_CONVERT_UDTS);
    public static final BooleanField DeviceLevelUdtsAsDevices =
            new BooleanField(META, "DeviceLevelUdtsAsDevices", buildSFieldFlags()).setDefault(
                    UnsTransmitterResource.DFLT_DEVICE_LEVEL_UDTS_AS_DEVICES);
    public static final BooleanField PublishUdtDefinitions =
            new BooleanField(META, "PublishUdtDefinitions", buildSFieldFlags()).setDefault(
                    UnsTransmitterResource.DFLT_PUBLISH_UDT_DEFINITIONS);
    public static final BooleanField OptimizeUdts = new BooleanField(META, "OptimizeUdts", buildSFieldFlags()).setDefault(
            UnsTransmitterResource.DFLT_OPTIMIZE_UDTS);

    // Semicolon-separated tag property names that are filtered out by default
    public static final StringField FilteredProperties =
            new StringField(META, "FilteredProperties").setDefault(
                    "accessRights;"
                            + "clampMode;"
                            + "deadband;"
                            + "deadbandMode;"
                            + "formatString;"
                            + "historicalDeadband;"
                            + "historicalDeadbandMode;"
                            + "historicalDeadbandStyle;"
                            + "historyEnabled;"
                            + "historyMaxAge;"
                            + "historyMaxAgeUnits;"
                            + "historyProvider;"
                            + "historySampleRate;"
                            + "historySampleRateUnits;"
                            + "historyTagGroup;"
                            + "historyTimeDeadband;"
                            + "historyTimeDeadbandUnits;"
                            + "opcItemPath;"
                            + "opcServer;"
                            + "permissionModel;"
                            + "rawHigh;"
                            + "rawLow;"
                            + "sampleMode;"
                            + "scaleFactor;"
                            + "scaleMode;"
                            + "scaledHigh;"
                            + "scaledLow;"
                            + "tagGroup;"
                            + "valueSource;"
                            + "expression;"
                            + "expressionType;"
                            + "ConfiguredTagPath;"
                            + "eventScripts;"
                            + "readPermissions;"
                            + "writePermissions;"
                            + "eventScripts;"
                            + "parentEnabled;"
                            + "sourceTagPath");

    /**
     * Listed as mandatory but not handled by updateProps, so a scripted record keeps the default
     * value unless it is set some other way.
     */
    public static final BooleanField IncludeSparkplugDataTypes =
            new BooleanField(META, "IncludeSparkplugDataTypes").setDefault(UnsTransmitterResource.DFLT_INCLUDE_SPARKPLUG_DATA_TYPES);

    public static final LongField BirthSettleDelay =
            new LongField(META, "BirthSettleDelay", buildSFieldFlags()).setDefault(UnsTransmitterResource.DFLT_BIRTH_SETTLE_DELAY);

    public static final BooleanField UseTopicPrefixToken =
            new BooleanField(META, "UseTopicPrefixToken", buildSFieldFlags()).setDefault(
                    UnsTransmitterResource.DFLT_USE_TOPIC_PREFIX_TOKEN);

    /**
     * Fields that must hold a value: the two name and provider fields, the pacing period, the
     * server set id, all four QoS and retain settings, the Sparkplug data-type flag, the birth
     * settle delay and SendAllProps.
     */
    @Override
    public List<SFieldMeta> getManditoryFields() {
        return Arrays.asList(
                Name,
                Enabled,
                TagProvider,
                TagPacingPeriod,
                ServerSetId,
                PropsQos,
                PropsRetain,
                DataQos,
                DataRetain,
                IncludeSparkplugDataTypes,
                BirthSettleDelay,
                SendAllProps);
    }

    /**
     * Name is the only field that must be unique across records.
     */
    @Override
    public List<SFieldMeta> getRequiredUniqueFields() {
        return List.of(Name);
    }

    /**
     * No unique constraint here depends on a second field.
     */
    @Override
    public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Object> createConfig(String type, Map<String, Object> props) throws Exception {
        try {
            UnsTransmitterRecord record = (UnsTransmitterRecord) TransmissionSettings.getInstance().getContext().getPersistenceInterface().createNew(
                    META);
            updateProps(record, props);
            PersistenceUtils.notify(record, RecordOperation.ADD, TransmissionSettings.getInstance().getContext());
            return readConfig(record);
        } catch (Exception e) {
            logger.error("Failed to configure via Python scripting for {} with props {}}", type, props, e);
            throw e;
        }
    }

    @Override
    public Map<String, Object> readConfig() throws Exception {
        return readConfig(this);
    }

    /**
     * Builds a fresh map keyed by field name. GroupId, EdgeNodeId and DeviceId are computed values
     * that updateProps rejects, so the returned map cannot be fed back to updateConfig unchanged;
     * TagPath is the stored string form.
     */
    public Map<String, Object> readConfig(UnsTransmitterRecord record) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("Id", record.getId());
        config.put("Name", record.getName());
        config.put("Enabled", record.isEnabled());
        config.put("TagProvider", record.getTagProvider());
        config.put("TagPath", record.getTagPathString());
        config.put("TagPacingPeriod", record.getTagPacingPeriod());
        config.put("ServerSetId", record.getSetId());
        config.put("DiscoveryDelay", record.getDiscoveryDelay());
        config.put("SendAllProps", record.isSendAllProps());
        config.put("PropsQos", record.getPropsQos());
        config.put("PropsRetain", record.isPropsRetain());
        config.put("DataQos", record.getDataQos());
        config.put("DataRetain", record.isDataRetain());
        config.put("HistoryStoreId", record.getHistoryStoreId());
        config.put("EnableStoreForwardByDefault", record.getEnableStoreForwardByDefault());
        config.put("GroupId", record.getGroupId());
        config.put("EdgeNodeId", record.getEdgeNodeId());
        config.put("DeviceId", record.getDeviceId());
        config.put("FilteredProperties", record.getFilteredProperties());
        config.put("BirthSettleDelay", record.getBirthSettleDelay());
        config.put("UseTopicPrefixToken", record.isUseTopicPrefixToken());
        return config;
    }

    @Override
    public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
        try {
            UnsTransmitterRecord record = (UnsTransmitterRecord) scriptableRecord;
            updateProps(record, props);
            PersistenceUtils.notify(record, RecordOperation.UPDATE, TransmissionSettings.getInstance().getContext());
            return readConfig(record);
        } catch (Exception e) {
            logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props, e);
            throw e;
        }
    }

    /**
     * Applies each entry in the map's iteration order, then saves once at the end. An unknown key
     * throws CirrusException INVALID_ARGUMENT partway through the loop. The entries before it are
     * already set on the in-memory record, but the save is never reached.
     */
    private void updateProps(UnsTransmitterRecord record, Map<String, Object> props) throws Exception {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            logger.trace("Handling entry: {}", entry);
            // Long-valued keys go through RecordUtils.toLong, while QoS values are cast straight
            // to Integer and flags to Boolean. For example, a Long passed for "DataQos" throws
            // ClassCastException instead of being converted.
            if ("Id".equals(entry.getKey())) {
                record.setId(RecordUtils.toLong(entry.getValue()));
                continue;
            } else if ("Name".equals(entry.getKey())) {
                record.setName((String) entry.getValue());
                continue;
            } else if ("Enabled".equals(entry.getKey())) {
                record.setEnabled((Boolean) entry.getValue());
                continue;
            } else if ("TagProvider".equals(entry.getKey())) {
                record.setTagProvider((String) entry.getValue());
                continue;
            } else if ("TagPath".equals(entry.getKey())) {
                record.setTagPath((String) entry.getValue());
                continue;
            } else if ("TagPacingPeriod".equals(entry.getKey())) {
                record.setTagPacingPeriod(RecordUtils.toLong(entry.getValue()));
                continue;
            } else if ("ServerSetId".equals(entry.getKey())) {
                record.setSetId(RecordUtils.toLong(entry.getValue()));
                continue;
            } else if ("DiscoveryDelay".equals(entry.getKey())) {
                record.setDiscoveryDelay(RecordUtils.toLong(entry.getValue()));
                continue;
            } else if ("PropsQos".equals(entry.getKey())) {
                record.setPropsQos((Integer) entry.getValue());
                continue;
            } else if ("PropsRetain".equals(entry.getKey())) {
                record.setPropsRetain((Boolean) entry.getValue());
                continue;
            } else if ("DataQos".equals(entry.getKey())) {
                record.setDataQos((Integer) entry.getValue());
                continue;
            } else if ("DataRetain".equals(entry.getKey())) {
                record.setDataRetain((Boolean) entry.getValue());
                continue;
            } else if ("HistoryStoreId".equals(entry.getKey())) {
                record.setHistoryStoreId(RecordUtils.toLong(entry.getValue()));
                continue;
            } else if ("EnableStoreForwardByDefault".equals(entry.getKey())) {
                record.setEnableStoreForwardByDefault((Boolean) entry.getValue());
                continue;
            } else if ("FilteredProperties".equals(entry.getKey())) {
                record.setFilteredProperties((String) entry.getValue());
                continue;
            } else if ("BirthSettleDelay".equals(entry.getKey())) {
                record.setBirthSettleDelay(RecordUtils.toLong(entry.getValue()));
                continue;
            } else if ("SendAllProps".equals(entry.getKey())) {
                record.setSendAllProps((Boolean) entry.getValue());
                continue;
            } else if ("UseTopicPrefixToken".equals(entry.getKey())) {
                record.setUseTopicPrefixToken((Boolean) entry.getValue());
                continue;
            }
            // Reached only when no branch above matched, because every match ends with continue.
            logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getName());
            throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
        }
        logger.info("Saving Record: {}", record);
        // Persists the record; createConfig and updateConfig send their notification only after
        // this returns.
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

    public String getTagPathString() {
        return getString(TagPath);
    }

    /**
     * Joins the list with ", " and then cuts at the last comma to drop the trailing separator. For
     * example, ["a", "b"] builds "a, b, ", the last comma is at index 4, and the result is "a, b".
     * An empty list builds "", lastIndexOf returns -1, and substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public void setTagPath(List<String> lPath) {
        final StringBuilder sb = new StringBuilder();
        lPath.forEach(path -> sb.append(path).append(", "));
        setString(TagPath, sb.toString().substring(0, sb.toString().lastIndexOf(',')));
    }

    public void setFilteredProperties(String props) {
        setString(FilteredProperties, props);
    }

    public String getFilteredProperties() {
        return getString(FilteredProperties);
    }

    public void setIncludeSparkplugDataTypes(Boolean includeDataTypes) {
        setBoolean(IncludeSparkplugDataTypes, includeDataTypes);
    }

    public Boolean isIncludeSparkplugDataTypes() {
        return getBoolean(IncludeSparkplugDataTypes);
    }

    public Boolean isSendAllProps() {
        return getBoolean(SendAllProps);
    }

    public void setSendAllProps(Boolean sendAllProps) {
        setBoolean(SendAllProps, sendAllProps);
    }

    public void setUseTopicPrefixToken(Boolean useTopicPrefixToken) {
        setBoolean(UseTopicPrefixToken, useTopicPrefixToken);
    }

    public Boolean isUseTopicPrefixToken() {
        return getBoolean(UseTopicPrefixToken);
    }

    public Long getBirthSettleDelay() {
        return getLong(BirthSettleDelay);
    }

    public void setBirthSettleDelay(Long rebirthDebounceDelay) {
        setLong(BirthSettleDelay, rebirthDebounceDelay);
    }

    /**
     * Takes and returns a primitive long, unlike the other numeric accessors, which use Long.
     */
    public void setTagPacingPeriod(long period) {
        setLong(TagPacingPeriod, period);
    }

    public long getTagPacingPeriod() {
        return getLong(TagPacingPeriod);
    }

    /**
     * Accessors named "SetId" read and write the ServerSetId column, not the record id.
     */
    public Long getSetId() {
        return getLong(ServerSetId);
    }

    public void setSetId(Long id) {
        setLong(ServerSetId, id);
    }

    /**
     * Loads the referenced server set in read-only query mode using the id held in ServerSetId.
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
     * Loads the referenced history store in read-only query mode using HistoryStoreId.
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

    public void setConvertUdts(Boolean convertUdts) {
        setBoolean(ConvertUdts, convertUdts);
    }

    public Boolean getConvertUdts() {
        return getBoolean(ConvertUdts);
    }

    /**
     * Tells a caller holding a field descriptor whether it is the ConvertUdts field, by comparing
     * it with equals.
     */
    @Override
    public boolean isConvertUDTsCheckbox(SFieldMeta meta) {
        return meta.equals(ConvertUdts);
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

    public boolean isPublishUdtDefinitionsCheckbox(SFieldMeta meta) {
        return meta.equals(PublishUdtDefinitions);
    }

    public void setOptimizeUdts(Boolean optimizeUdts) {
        setBoolean(OptimizeUdts, optimizeUdts);
    }

    public Boolean getOptimizeUdts() {
        return getBoolean(OptimizeUdts);
    }

    public boolean isOptimizeUDTsCheckbox(SFieldMeta meta) {
        return meta.equals(OptimizeUdts);
    }

    public Integer getPropsQos() {
        return getInt(PropsQos);
    }

    public void setPropsQos(Integer propsQos) {
        setInt(PropsQos, propsQos);
    }

    public Boolean isPropsRetain() {
        return getBoolean(PropsRetain);
    }

    public void setPropsRetain(Boolean propsRetain) {
        setBoolean(PropsRetain, propsRetain);
    }

    public Integer getDataQos() {
        return getInt(DataQos);
    }

    public void setDataQos(Integer dataQos) {
        setInt(DataQos, dataQos);
    }

    public Boolean isDataRetain() {
        return getBoolean(DataRetain);
    }

    public void setDataRetain(Boolean dataRetain) {
        setBoolean(DataRetain, dataRetain);
    }

    /**
     * Builds a new context on every call from the current field values, in the order props QoS,
     * props retain, data QoS, data retain.
     */
    public UnsPublishContext getUnsPublishContext() {
        return new UnsPublishContext(
                getPropsQos(),
                isPropsRetain(),
                getDataQos(),
                isDataRetain());
    }

    /**
     * Returns the same META as getRecordMeta, only with a wildcard type.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * None of this record's fields supplies the group, edge node or device id; each of the three
     * checks returns false for every field.
     */
    @Override
    public boolean isGroupIdField(SFieldMeta meta) {
        return false;
    }

    @Override
    public boolean isEdgeNodeIdField(SFieldMeta meta) {
        return false;
    }

    @Override
    public boolean isDeviceIdField(SFieldMeta meta) {
        return false;
    }

    /**
     * Fixed group id shared by every record of this type.
     */
    @Override
    public String getGroupId() {
        return "CLS_UNS_GROUP";
    }

    /**
     * The edge node id is the record name, so renaming a record changes it, and uniqueness of Name
     * keeps it distinct between records.
     */
    @Override
    public String getEdgeNodeId() {
        return getName();
    }

    /**
     * Fixed device id shared by every record of this type.
     */
    @Override
    public String getDeviceId() {
        return "CLS_UNS_DEVICE";
    }
}

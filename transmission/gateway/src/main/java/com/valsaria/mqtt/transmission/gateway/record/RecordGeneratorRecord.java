/*
 * Stores one record-generator configuration as a gateway persistent row and lets scripts create,
 * read and update it through string-keyed maps. createConfig and updateConfig pass the map to
 * updateProps, which applies each entry to a setter and then saves the row. Only after a
 * successful save do they send an ADD or UPDATE notification through PersistenceUtils. Both then
 * return the map that readConfig builds. That map uses the same keys updateProps accepts, with the
 * signature password always masked, so a map read from a record can be passed back unchanged.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.HashingAlgorithmRecordEnumWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.RecordGeneratorResource;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EncodedStringField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EnumField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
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

/**
 * Acts both as the row type the persistence layer loads and saves and as the object scripts call;
 * getManditoryFields and the is...Field helpers describe its columns to shared record utilities.
 */
public class RecordGeneratorRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(RecordGeneratorRecord.class.getName());

    /**
     * Every field below registers against META while the class initializes, so META must stay
     * declared above them or they would receive null.
     */
    public static final RecordMeta<RecordGeneratorRecord> META = new RecordMeta<>(RecordGeneratorRecord.class, "RecordGeneratorRecord")
            .setNounKey("RecordGeneratorRecord.Noun")
            .setNounPluralKey("RecordGeneratorRecord.Noun.Plural");
    public RecordMeta<RecordGeneratorRecord> getRecordMeta() {
        return META;
    }

    public static final IdentityField Id = new IdentityField(META);
    /**
     * Unique per row, but readConfig and updateProps neither read nor write it.
     */
    public static final StringField Name = new StringField(META, "Name",
            PersistentRecordUtils.DESC_FLAGS).setUnique(true);
    /**
     * A new row starts with these literal label strings as values, e.g. TagProvider holds "Tag
     * Provider" until a script or editor sets it.
     */
    public static final StringField TagProvider = new StringField(META, "TagProvider",
                PersistentRecordUtils.DESC_FLAGS).setDefault("Tag Provider");
    public static final StringField TagFolderPath = new StringField(META, "TagFolderPath",
                PersistentRecordUtils.DESC_FLAGS).setDefault("Tag Folder Path");
    public static final StringField RecordType = new StringField(META, "RecordType",
                PersistentRecordUtils.DESC_FLAGS).setDefault("Record Type");
    public static final StringField GroupID = new StringField(META, "GroupID",
                PersistentRecordUtils.DESC_FLAGS).setDefault("Group ID");
    public static final StringField EdgeNodeID = new StringField(META, "EdgeNodeID",
                PersistentRecordUtils.DESC_FLAGS).setDefault("Edge Node ID");
    public static final StringField DeviceID = new StringField(META, "DeviceID",
                PersistentRecordUtils.DESC_FLAGS);
    /**
     * PublishTagPath below has no default, so it stays null until set.
     */
    public static final BooleanField OverridePublishTag = new BooleanField(META, "OverridePublishTag",
                PersistentRecordUtils.DESC_FLAGS).setDefault(RecordGeneratorResource.DFLT_OVERRIDE_PUBLISH_TAG);
    public static final StringField PublishTagPath = new StringField(META, "PublishTagPath",
                PersistentRecordUtils.DESC_FLAGS);
    /**
     * Flagged mandatory, so a row needs a value, which a new record takes from the default;
     * getEnableSignature unboxes it into a primitive.
     */
    public static final BooleanField EnableSignature = new BooleanField(META, "EnableSignature",
                SFieldFlags.SMANDATORY).setDefault(RecordGeneratorResource.DFLT_ENABLE_SIGNATURE);
    /**
     * Has no flags and takes its default from the resource class; readConfig leaves the key out
     * when this is null.
     */
    public static final EnumField<HashingAlgorithmRecordEnumWrapper> HashingAlgorithm = new EnumField<>(META, "HashingAlgorithm",
                HashingAlgorithmRecordEnumWrapper.class)
                .setDefault(RecordGeneratorResource.DFLT_HASHING_ALGORITHM);
    /**
     * Still read and written by getSignaturePassword and setSignaturePassword.
     */
    @Deprecated
    public static final StringField SignaturePassword = new StringField(META, "SignaturePassword");

    public static final EncodedStringField EncodedSignaturePassword = new EncodedStringField(META, "EncodedSignaturePassword");

    /**
     * Reports exactly five columns: Name, DeviceID, PublishTagPath and the signature columns are
     * not among them.
     */
    @Override
    public List<SFieldMeta> getManditoryFields() {
        return Arrays.asList(TagProvider, TagFolderPath, RecordType, GroupID, EdgeNodeID);
    }

    /**
     * Reports no uniqueness rules; Name's uniqueness comes only from setUnique on the field.
     */
    @Override
    public List<SFieldMeta> getRequiredUniqueFields() {
        return Collections.emptyList();
    }

    @Override
    public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Object> createConfig(String type, Map<String, Object> props) throws Exception {
        try {
            RecordGeneratorRecord record = (RecordGeneratorRecord) TransmissionSettings.getInstance().getContext()
                    .getPersistenceInterface().createNew(META);
            updateProps(record, props);
            PersistenceUtils.notify(record, RecordOperation.ADD, TransmissionSettings.getInstance().getContext());
            return readConfig(record);
        } catch (Exception e) {
            logger.error("Failed to configure via Python scripting for {} with props {}}",
                    type, props.keySet(), e);
            throw e;
        }
    }

    @Override
    public Map<String, Object> readConfig() throws Exception {
        return readConfig(this);
    }

    /**
     * Builds a new map on each call; the keys GroupId, EdgeNodeId and DeviceId differ in case from
     * the column names GroupID, EdgeNodeID and DeviceID, and updateProps expects the map spelling.
     */
    public Map<String, Object> readConfig(RecordGeneratorRecord record) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("Id", record.getId());
        config.put("TagProvider", record.getTagProvider());
        config.put("TagFolderPath", record.getTagFolderPath());
        config.put("RecordType", record.getRecordType());
        config.put("GroupId", record.getGroupID());
        config.put("EdgeNodeId", record.getEdgeNodeID());
        config.put("DeviceId", record.getDeviceID());
        // Unboxes the stored Boolean through getEnableSignature, so a null column value would
        // throw here.
        config.put("EnableSignature", record.getEnableSignature());
        if (record.getHashingAlgorithm() != null) {
            config.put("HashingAlgorithm", record.getHashingAlgorithm().name());
        }
        // The mask is written whatever the stored value is, including null, so scripts can never
        // read the password back.
        config.put("SignaturePassword", "******");
        config.put("OverridePublishTag", record.getOverridePublishTag());
        config.put("PublishTagPath", record.getPublishTagPath());
        return config;
    }

    @Override
    public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
        try {
            RecordGeneratorRecord record = (RecordGeneratorRecord) scriptableRecord;
            updateProps(record, props);
            PersistenceUtils.notify(record, RecordOperation.UPDATE, TransmissionSettings.getInstance().getContext());
            return readConfig(record);
        } catch (Exception e) {
            logger.error("Failed to configure via Python scripting for {} with props {}",
                    scriptableRecord, props.keySet(), e);
            throw e;
        }
    }

    /**
     * Values are cast, not converted, except Id. For example, {"EnableSignature": "true"} throws
     * ClassCastException because a String is not a Boolean. An unrecognised key throws
     * CirrusException. Either failure happens before save, but setters already applied to this
     * in-memory record keep their new values.
     */
    private void updateProps(RecordGeneratorRecord record, Map<String, Object> props) throws Exception {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            logger.trace("Handling entry: {}", entry);
            if ("Id".equals(entry.getKey())) {
                // Converted with RecordUtils.toLong instead of a cast, unlike every other entry.
                record.setId(RecordUtils.toLong(entry.getValue()));
            } else if ("TagProvider".equals(entry.getKey())) {
                record.setTagProvider((String) entry.getValue());
            } else if ("TagFolderPath".equals(entry.getKey())) {
                record.setTagFolderPath((String) entry.getValue());
            } else if ("RecordType".equals(entry.getKey())) {
                record.setRecordType((String) entry.getValue());
            } else if ("GroupId".equals(entry.getKey())) {
                record.setGroupID((String) entry.getValue());
            } else if ("EdgeNodeId".equals(entry.getKey())) {
                record.setEdgeNodeID((String) entry.getValue());
            } else if ("DeviceId".equals(entry.getKey())) {
                record.setDeviceID((String) entry.getValue());
            } else if ("EnableSignature".equals(entry.getKey())) {
                record.setEnableSignature((Boolean) entry.getValue());
            } else if ("HashingAlgorithm".equals(entry.getKey())) {
                // readConfig writes name() of the wrapper, so the string it returns can be fed
                // back here.
                record.setHashingAlgorithm(HashingAlgorithmRecordEnumWrapper.instanceOf((String) entry.getValue()));
            } else if ("SignaturePassword".equals(entry.getKey())) {
                // This writes the deprecated plain SignaturePassword column, not
                // EncodedSignaturePassword. The mask that readConfig hands out keeps the stored
                // password.
                if (!"******".equals(entry.getValue())) {
                    record.setSignaturePassword((String) entry.getValue());
                }
            } else if ("OverridePublishTag".equals(entry.getKey())) {
                record.setOverridePublishTag((Boolean) entry.getValue());
            } else if ("PublishTagPath".equals(entry.getKey())) {
                record.setPublishTagPath((String) entry.getValue());
            } else {
                logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getId());
                throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
            }
        }
        logger.info("Saving Record: {}", record);
        // Runs once after all entries are applied, so a map with any bad entry saves none of them.
        PersistenceUtils.save(record, TransmissionSettings.getInstance().getContext());
    }

    @Override
    public RecordMeta<RecordGeneratorRecord> getMeta() {
        return META;
    }

    /**
     * These compare against the static field metas, so callers can recognise a column without
     * referencing the statics directly.
     */
    public boolean isTagProviderField(SFieldMeta meta) {
        return meta.equals(TagProvider);
    }

    public boolean isTagFolderPathField(SFieldMeta meta) {
        return meta.equals(TagFolderPath);
    }

    public boolean isRecordTypeField(SFieldMeta meta) {
        return meta.equals(RecordType);
    }

    public boolean isGroupIdField(SFieldMeta meta) {
        return meta.equals(GroupID);
    }

    public boolean isEdgeNodeIdField(SFieldMeta meta) {
        return meta.equals(EdgeNodeID);
    }

    public boolean isDeviceIdField(SFieldMeta meta) { return meta.equals(DeviceID); }

    public Long getId() { return getLong(Id); }
    public void setId(Long id) { setLong(Id, id); }

    public String getTagProvider() {
        return getString(TagProvider);
    }
    public void setTagProvider(String name) {
        setString(TagProvider, name);
    }
    public String getTagFolderPath() { return getString(TagFolderPath); }
    public void setTagFolderPath(String name) {
        setString(TagFolderPath, name);
    }
    public String getRecordType() {
        return getString(RecordType);
    }
    public void setRecordType(String name) {
        setString(RecordType, name);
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
    public Boolean getOverridePublishTag() { return getBoolean(OverridePublishTag); }
    public void setOverridePublishTag(Boolean overridePublishTag) { setBoolean(OverridePublishTag, overridePublishTag); }
    public String getPublishTagPath() { return getString(PublishTagPath); }
    public void setPublishTagPath(String publishTagPath) { setString(PublishTagPath, publishTagPath); }
    public void setHashingAlgorithm(Enum<HashingAlgorithmRecordEnumWrapper> hashingAlgorithm) { setEnum(HashingAlgorithm, hashingAlgorithm); }
    public void setEnableSignature(Boolean enableSignature) { setBoolean(EnableSignature, enableSignature); }

    public boolean getEnableSignature() { return getBoolean(EnableSignature); }

    /**
     * Returns null when no algorithm is stored, which readConfig checks before calling name().
     */
    public HashingAlgorithmRecordEnumWrapper getHashingAlgorithm() { return getEnum(HashingAlgorithm); }

    public String getSignaturePassword() { return getString(SignaturePassword); }
    public void setSignaturePassword(String password) { setString(SignaturePassword, password); }
}

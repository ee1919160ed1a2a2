/*
 * Defines a persistent record that configures one transmission history store. Each column is a
 * static field registered against META, and the static block then sets defaults, a validator, form
 * description keys and visibility, and groups the columns into two form categories. As a
 * ScriptableRecord it can also be created, read and updated from a map of properties. createConfig
 * and updateConfig both pass the map to updateProps, which applies each entry and saves the
 * record. They then send an ADD or UPDATE notification and return the map that readConfig builds.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.record.util.TagPathTokenValidator;
import com.valsaria.mqtt.common.util.RecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.history.TransmissionHistoryStoreType;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.Category;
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

import simpleorm.dataset.SFieldMeta;

/**
 * The mandatory and unique field lists returned below come from ManditoryFieldsRecord, and the
 * map-based configuration methods come from ScriptableRecord.
 */
public class HistoryStoreRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(HistoryStoreRecord.class.getName());

    /**
     * Every column below is built against META, so META must be initialised first. Java runs
     * static initialisers in textual order, and META comes before Id and the static block.
     */
    public static final RecordMeta<HistoryStoreRecord> META = new RecordMeta<>(HistoryStoreRecord.class, "TransmissionHistoryStoreRecord");

    /**
     * Returns the same META as getMeta.
     */
    public RecordMeta<HistoryStoreRecord> getRecordMeta() {
        return META;
    }

    /**
     * Primary key column, read and written through getId and setId.
     */
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Name;
    public static final BooleanField Enabled;
    public static final EnumField<TransmissionHistoryStoreType> TransmissionHistoryStoreTypeField;
    public static final IntField EdgeNodeTagCapacity;
    public static final IntField DeviceTagCapacity;
    public static final IntField FlushQuantity;
    public static final LongField FlushPeriod;
    public static final BooleanField RollingHistoryBufferEnabled;
    public static final LongField RollingHistoryPruneInterval;
    public static final IntField RollingHistoryMaxAge;
    public static final IntField RollingHistoryPruneQuantity;

    /**
     * The form categories are built at the end of the static block, after every field they include
     * exists.
     */
    static final Category Main;
    static final Category Advanced;

    static {

        // Name must be unique and must pass the TagPathTokenValidator. New records get a default
        // name, so a second record left at that default would clash on uniqueness.
        Name = (StringField) new StringField(META, "Name", PersistentRecordUtils.DESC_FLAGS)
                .setUnique(true)
                .setDefault("New History Store")
                .addValidator(new TagPathTokenValidator("Name", false));

        // New stores are enabled by default.
        Enabled = new BooleanField(META, "Enabled", PersistentRecordUtils.DESC_FLAGS).setDefault(true);

        // No default is set here, so the store type may be unset until a value is assigned.
        TransmissionHistoryStoreTypeField = new EnumField<>(META, "TransmissionHistoryStoreType", TransmissionHistoryStoreType.class, PersistentRecordUtils.DESC_FLAGS);

        // The two capacity columns and the two flush columns that follow have no default.
        EdgeNodeTagCapacity = new IntField(META, "EdgeNodeTagCapacity", PersistentRecordUtils.DESC_FLAGS);

        DeviceTagCapacity = new IntField(META, "DeviceTagCapacity", PersistentRecordUtils.DESC_FLAGS);

        FlushQuantity = new IntField(META, "FlushQuantity", PersistentRecordUtils.DESC_FLAGS);

        FlushPeriod = new LongField(META, "FlushPeriod", PersistentRecordUtils.DESC_FLAGS);

        // The four rolling-history columns are built without DESC_FLAGS, unlike the columns above.
        RollingHistoryBufferEnabled = new BooleanField(META, "RollingHistoryBufferEnabled");

        RollingHistoryPruneInterval = new LongField(META, "RollingHistoryPruneInterval");

        RollingHistoryMaxAge = new IntField(META, "RollingHistoryMaxAge");

        RollingHistoryPruneQuantity = new IntField(META, "RollingHistoryPruneQuantity");

        // Fields
        Name.getFormMeta().setShowDefault(false);
        // Separate keys let the form show different help text when a record is added and when it
        // is edited.
        Name.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.Name.Desc");
        Name.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.Name.NewDesc");
        Name.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.Name.EditDesc");

        Enabled.getFormMeta().setShowDefault(false);
        Enabled.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.Enabled.Desc");
        Enabled.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.Enabled.NewDesc");
        Enabled.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.Enabled.EditDesc");

        TransmissionHistoryStoreTypeField.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.TransmissionHistoryStoreType.Desc");
        TransmissionHistoryStoreTypeField.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.TransmissionHistoryStoreType.NewDesc");
        TransmissionHistoryStoreTypeField.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.TransmissionHistoryStoreType.EditDesc");

        EdgeNodeTagCapacity.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.EdgeNodeTagCapacity.Desc");
        EdgeNodeTagCapacity.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.EdgeNodeTagCapacity.NewDesc");
        EdgeNodeTagCapacity.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.EdgeNodeTagCapacity.EditDesc");

        DeviceTagCapacity.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.DeviceTagCapacity.Desc");
        DeviceTagCapacity.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.DeviceTagCapacity.NewDesc");
        DeviceTagCapacity.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.DeviceTagCapacity.EditDesc");

        FlushQuantity.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.FlushQuantity.Desc");
        FlushQuantity.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.FlushQuantity.NewDesc");
        FlushQuantity.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.FlushQuantity.EditDesc");

        FlushPeriod.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.FlushPeriod.Desc");
        FlushPeriod.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.FlushPeriod.NewDesc");
        FlushPeriod.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.FlushPeriod.EditDesc");

        // Rolling history fields are hidden from the form

        RollingHistoryBufferEnabled.getFormMeta().setVisible(false);
        // Hidden columns still take part in persistence; RollingHistoryBufferEnabled even appears
        // in the mandatory field list.
        RollingHistoryPruneInterval.getFormMeta().setVisible(false);
        RollingHistoryMaxAge.getFormMeta().setVisible(false);
        RollingHistoryPruneQuantity.getFormMeta().setVisible(false);

        // Rolling history is off unless it is set explicitly.
        RollingHistoryBufferEnabled.setDefault(false);
        RollingHistoryBufferEnabled.getFormMeta().setShowDefault(false);
        RollingHistoryBufferEnabled.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.RollingHistoryBufferEnabled.Desc");
        // The rolling-history fields use one Desc key for the general, add and edit modes alike.
        RollingHistoryBufferEnabled.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.RollingHistoryBufferEnabled.Desc");
        RollingHistoryBufferEnabled.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.RollingHistoryBufferEnabled.Desc");

        RollingHistoryPruneInterval.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.RollingHistoryPruneInterval.Desc");
        RollingHistoryPruneInterval.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.RollingHistoryPruneInterval.Desc");
        RollingHistoryPruneInterval.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.RollingHistoryPruneInterval.Desc");

        RollingHistoryMaxAge.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.RollingHistoryMaxAge.Desc");
        RollingHistoryMaxAge.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.RollingHistoryMaxAge.Desc");
        RollingHistoryMaxAge.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.RollingHistoryMaxAge.Desc");

        RollingHistoryPruneQuantity.getFormMeta().setFieldDescriptionKey("HistoryStoreRecord.RollingHistoryPruneQuantity.Desc");
        RollingHistoryPruneQuantity.getFormMeta().setFieldDescriptionKeyAddMode("HistoryStoreRecord.RollingHistoryPruneQuantity.Desc");
        RollingHistoryPruneQuantity.getFormMeta().setFieldDescriptionKeyEditMode("HistoryStoreRecord.RollingHistoryPruneQuantity.Desc");


        // Categories
        Main = new Category("HistoryStoreRecord.Category.Settings.Main", 1000)
                .include(Name,
                        Enabled,
                        TransmissionHistoryStoreTypeField,
                        EdgeNodeTagCapacity,
                        DeviceTagCapacity,
                        FlushQuantity,
                        FlushPeriod);

        // Reuses the Main title key but takes order 1001, after Main's 1000, and includes only the
        // four hidden rolling-history fields.
        Advanced = new Category("HistoryStoreRecord.Category.Settings.Main", 1001, true)
                .include(RollingHistoryBufferEnabled,
                        RollingHistoryPruneInterval,
                        RollingHistoryMaxAge,
                        RollingHistoryPruneQuantity);

    }

    /**
     * Returns eight fields. Of the rolling-history columns, only RollingHistoryBufferEnabled is
     * mandatory; the prune interval, max age and prune quantity are not.
     */
    @Override
    public List<SFieldMeta> getManditoryFields() {
        return Arrays.asList(
                Name,
                Enabled,
                TransmissionHistoryStoreTypeField,
                EdgeNodeTagCapacity,
                DeviceTagCapacity,
                FlushQuantity,
                FlushPeriod,
                RollingHistoryBufferEnabled);
    }

    /**
     * Name is the only field that must be unique across records.
     */
    @Override
    public List<SFieldMeta> getRequiredUniqueFields() {
        return List.of(Name);
    }

    /**
     * No pairs of fields need uniqueness within a filter.
     */
    @Override
    public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
        return Collections.emptyList();
    }


    /**
     * The type argument is used only in the error log. If any step throws, the failure is logged
     * and null is returned, so callers must check for null.
     */
    @Override
    public Map<String, Object> createConfig(String type, Map<String, Object> props) {
        try {
            // Depends on TransmissionSettings already holding a gateway context.
            HistoryStoreRecord record = TransmissionSettings.getInstance().getContext().getPersistenceInterface().createNew(META);

            // Applies and saves the properties before listeners are told about the ADD.
            updateProps(record, props);
            // Runs only after updateProps returns, so a map with an unknown key never triggers the
            // ADD notification.
            PersistenceUtils.notify(record, RecordOperation.ADD, TransmissionSettings.getInstance().getContext());
            // Returns the record as stored, including the Id assigned to it.
            return record.readConfig();
        } catch (Exception e) {
            logger.error("Failed to configure via Python scripting for {} with props {}", type, props, e);
            return null;
        }
    }

    @Override
    public Map<String, Object> readConfig() {

        // Holds the Id and the seven visible settings; the four rolling-history fields are left
        // out. Every key here is accepted by updateProps, so the map can be passed straight back
        // to updateConfig.
        Map<String, Object> config = new HashMap<>();

        config.put("Id", this.getId());
        config.put("Name", this.getName());
        config.put("Enabled", this.getEnabled());
        // Requires a store type to be set. The constant name written here is turned back into the
        // enum by valueOf in updateProps.
        config.put("TransmissionHistoryStoreType", this.getHistoryStoreType().name());
        config.put("EdgeNodeTagCapacity", this.getEdgeNodeTagCapacity());
        config.put("DeviceTagCapacity", this.getDeviceTagCapacity());
        config.put("FlushQuantity", this.getFlushQuantity());
        config.put("FlushPeriod", this.getFlushPeriod());

        return config;
    }

    /**
     * Despite the throws clause, every exception is caught, logged and returned as null. That
     * includes a ClassCastException when the record passed in is not a HistoryStoreRecord.
     */
    @Override
    public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
        try {
            HistoryStoreRecord record = (HistoryStoreRecord) scriptableRecord;

            updateProps(record, props);

            // Listeners are told about the UPDATE only after updateProps has saved the record.
            PersistenceUtils.notify(record, RecordOperation.UPDATE, TransmissionSettings.getInstance().getContext());
            return record.readConfig();
        } catch (Exception e) {
            logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props, e);
            return null;
        }
    }

    /**
     * Only the keys the record knows are accepted. Entries are applied in the map's iteration
     * order, and the record is saved once after the loop. An unknown key, such as any
     * rolling-history name, throws before the save. An empty map saves the record unchanged.
     */
    private void updateProps(HistoryStoreRecord record, Map<String, Object> props) throws Exception {
        for (var entry : props.entrySet()) {
            logger.trace("Handling entry: {}", entry);
            if ("Id".equals(entry.getKey())) {
                // Id goes through RecordUtils.toLong, so an Integer or a Long is accepted.
                record.setId(RecordUtils.toLong(entry.getValue()));

            } else if ("Name".equals(entry.getKey())) {
                // Name and Enabled are cast directly, so the value must already be a String or a
                // Boolean. Any other type throws ClassCastException.
                record.setName((String) entry.getValue());

            } else if ("Enabled".equals(entry.getKey())) {
                record.setEnabled((Boolean) entry.getValue());

            } else if ("TransmissionHistoryStoreType".equals(entry.getKey())) {
                // The string must match a TransmissionHistoryStoreType constant name exactly;
                // otherwise valueOf throws IllegalArgumentException. For example, readConfig
                // writes name(), and passing that value back here round-trips.
                record.setHistoryStoreType(TransmissionHistoryStoreType.valueOf((String) entry.getValue()));

            } else if ("EdgeNodeTagCapacity".equals(entry.getKey())) {
                // Only an Integer is accepted here; a Long throws ClassCastException. A null value
                // fails when unboxed into the int setter. The same applies to DeviceTagCapacity
                // and FlushQuantity.
                record.setEdgeNodeTagCapacity((Integer) entry.getValue());

            } else if ("DeviceTagCapacity".equals(entry.getKey())) {
                record.setDeviceTagCapacity((Integer) entry.getValue());

            } else if ("FlushQuantity".equals(entry.getKey())) {
                record.setFlushQuantity((Integer) entry.getValue());

            } else if ("FlushPeriod".equals(entry.getKey())) {
                // FlushPeriod is stored as a long and goes through RecordUtils.toLong, so it can
                // arrive as an Integer or a Long.
                record.setFlushPeriod(RecordUtils.toLong(entry.getValue()));

            } else {
                // Logs the rejected key before throwing. Entries applied earlier stay set on the
                // record in memory but are not saved.
                logger.error( "Invalid configuration key of '{}' for HistoryStoreRecord", entry.getKey() );
                throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
            }
        }

        // Reached only after every entry has been applied without error.
        logger.info("Saving Record: {}", record);
        PersistenceUtils.save( record, TransmissionSettings.getInstance().getContext() );
    }


    /**
     * Stores the identity through the Id column; the scripting path reaches this through
     * updateProps.
     */
    public void setId(Long id) {
        setLong(Id, id);
    }

    public Long getId() {
        return getLong(Id);
    }

    @Override
    public RecordMeta<HistoryStoreRecord> getMeta() {
        return META;
    }

    public String getName() {
        return getString(Name);
    }

    public void setName(String name) {
        setString(Name, name);
    }

    public Boolean getEnabled() {
        return getBoolean(Enabled);
    }

    public void setEnabled(Boolean enabled) {
        setBoolean(Enabled, enabled);
    }

    /**
     * Returns the value typed as Enum<TransmissionHistoryStoreType> rather than as the concrete
     * enum, so callers comparing against a constant use the returned reference directly.
     */
    public Enum<TransmissionHistoryStoreType> getHistoryStoreType() {
        return getEnum(TransmissionHistoryStoreTypeField);
    }

    public void setHistoryStoreType(Enum<TransmissionHistoryStoreType> transmissionHistoryStoreType) {
        setEnum(TransmissionHistoryStoreTypeField, transmissionHistoryStoreType);
    }

    /**
     * The int and long accessors below return primitives, while the Boolean accessors return boxed
     * values.
     */
    public int getEdgeNodeTagCapacity() {
        return getInt(EdgeNodeTagCapacity);
    }

    public void setEdgeNodeTagCapacity(int edgeNodeTagCapacity) {
        setInt(EdgeNodeTagCapacity, edgeNodeTagCapacity);
    }

    public int getDeviceTagCapacity() {
        return getInt(DeviceTagCapacity);
    }

    public void setDeviceTagCapacity(int deviceTagCapacity) {
        setInt(DeviceTagCapacity, deviceTagCapacity);
    }

    public int getFlushQuantity() {
        return getInt(FlushQuantity);
    }

    public void setFlushQuantity(int flushQuantity) {
        setInt(FlushQuantity, flushQuantity);
    }

    public long getFlushPeriod() {
        return getLong(FlushPeriod);
    }

    public void setFlushPeriod(long flushPeriod) {
        setLong(FlushPeriod, flushPeriod);
    }

    /**
     * Used to read this hidden column, because readConfig leaves it out and updateProps rejects
     * it.
     */
    public Boolean getRollingHistoryBufferEnabled() {
        return getBoolean(RollingHistoryBufferEnabled);
    }

    public void setRollingHistoryBufferEnabled(Boolean rollingHistoryBufferEnabled) {
        setBoolean(RollingHistoryBufferEnabled, rollingHistoryBufferEnabled);
    }

    public long getRollingHistoryPruneInterval() {
        return getLong(RollingHistoryPruneInterval);
    }

    /**
     * Along with setRollingHistoryMaxAge and setRollingHistoryPruneQuantity, this is how the
     * hidden rolling-history columns are written, because updateProps accepts none of them.
     */
    public void setRollingHistoryPruneInterval(long rollingHistoryPruneInterval) {
        setLong(RollingHistoryPruneInterval, rollingHistoryPruneInterval);
    }

    public int getRollingHistoryMaxAge() {
        return getInt(RollingHistoryMaxAge);
    }

    public void setRollingHistoryMaxAge(int rollingHistoryMaxAge) {
        setInt(RollingHistoryMaxAge, rollingHistoryMaxAge);
    }

    public int getRollingHistoryPruneQuantity() {
        return getInt(RollingHistoryPruneQuantity);
    }

    public void setRollingHistoryPruneQuantity(int rollingHistoryPruneQuantity) {
        setInt(RollingHistoryPruneQuantity, rollingHistoryPruneQuantity);
    }

}

/*
 * Persists one text substitution entry owned by a namespace: a Source string, an optional
 * Replacement, a Regex flag and an OrderIndex, all tied to a CustomNamespaceRecord through
 * CustomNamespaceId. Script calls reach the record through createConfig and updateConfig. Both
 * pass a key/value map to updateProps, which applies every key, saves the record, and then lets
 * the caller send an ADD or UPDATE notice. readConfig returns the same keys, so its output has the
 * shape updateProps accepts. Source must be unique only among entries that share a
 * CustomNamespaceId.
 */
package com.valsaria.mqtt.engine.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.util.RecordUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.Category;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IntField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.LongField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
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
import simpleorm.dataset.SQuery;

public class CustomNamespaceConvertRecord extends PersistentRecord implements NamespaceConvertRecord, ManditoryFieldsRecord, ScriptableRecord {

    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(CustomNamespaceConvertRecord.class.getName());

    /**
     * Must be declared before the field constants below, because each of them registers against
     * META during static initialisation, which runs in textual order.
     */
    public static final RecordMeta<CustomNamespaceConvertRecord> META =
            new RecordMeta<>(CustomNamespaceConvertRecord.class, "CustomNamespaceConvertRecord");

    public RecordMeta<CustomNamespaceConvertRecord> getRecordMeta() {
        return META;
    }

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Raw id of the owning namespace; the CustomNamespace reference below is built from this
     * field's scalar, and getNamespace queries by this value.
     */
    public static final LongField CustomNamespaceId = new LongField(META, "CustomNamespaceId");

    public static final ReferenceField<CustomNamespaceRecord> CustomNamespace =
            new ReferenceField<>(META, CustomNamespaceRecord.META, "CustomNamespace",
                    PersistentRecordUtils.buildSFieldScalar(CustomNamespaceId));

    /**
     * Indexed and listed as mandatory, so every saved entry carries an ordering position.
     */
    public static final IntField OrderIndex =
            new IntField(META, "OrderIndex", PersistentRecordUtils.DESC_FLAGS).setIndexed(true);

    public static final StringField Source =
            new StringField(META, "Source", PersistentRecordUtils.DESC_FLAGS);

    public static final StringField Replacement =
            new StringField(META, "Replacement", PersistentRecordUtils.DESC_FLAGS);

    public static final BooleanField Regex =
            new BooleanField(META, "Regex", PersistentRecordUtils.DESC_FLAGS).setDefault(false);

    /**
     * Only these four fields appear in the editable category; the owning-namespace reference is
     * left out and is also hidden in the static block.
     */
    public static final Category Main = new Category("CustomNamespaceConvertRecord.Category.Main", 1000)
            .include(OrderIndex, Source, Replacement, Regex);

    static {

        // Keeps the parent reference off the form, so the owning namespace is set through
        // CustomNamespaceId rather than edited by hand.
        CustomNamespace.getFormMeta().setVisible(false);

        Regex.getFormMeta().setShowDefault(false);
    }

    /**
     * Replacement is absent here, so an entry may be saved without a replacement string.
     */
    @Override
    public List<SFieldMeta> getManditoryFields() {
        return Arrays.asList(
                CustomNamespaceId, OrderIndex, Source, Regex
        );
    }

    @Override
    public List<SFieldMeta> getRequiredUniqueFields() {
        return Collections.emptyList();
    }

    @Override
    public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
        // Declares Source unique within one CustomNamespaceId: two entries with Source "a" under
        // namespace 5 conflict, but one under 5 and one under 6 do not.
        return List.of(Pair.of(CustomNamespaceId, Source));
    }

    @Override
    public Map<String, Object> createConfig(String s, Map<String, Object> props) throws Exception {
        try {
            // The cast holds because META was built with this class.
            CustomNamespaceConvertRecord record = (CustomNamespaceConvertRecord) EngineSettings.getInstance().getContext().getPersistenceInterface().createNew(META);
            updateProps(record, props);

            // notify
            PersistenceUtils.notify(record, RecordOperation.ADD, EngineSettings.getInstance().getContext());
        } catch (Exception e) {
            // Failures are logged and rethrown, so a script caller gets the exception and nothing
            // is notified.
            logger.error("Failed to configure via Python scripting for {} with props {}", s, props, e);
            throw e;
        }
        return null;
    }

    @Override
    public Map<String,Object> readConfig() {
        // Keys here match the keys updateProps accepts; Id comes back as a Long, which updateProps
        // converts again through RecordUtils.toLong.
        Map<String,Object> config = new HashMap<>();

        config.put("Id", getId());
        config.put("CustomNamespaceId", getCustomNamespaceId());
        config.put("OrderIndex", getOrderIndex());
        config.put("Source", getSource());
        config.put("Replacement", getReplacement());
        config.put("Regex", isRegex());

        return config;
    }

    /**
     * Every exception is logged here and rethrown to the caller, and no UPDATE notice is sent on
     * failure.
     */
    @Override
    public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
        try {
            // A record of another type fails this cast with ClassCastException, which the catch
            // logs and rethrows like any other failure.
            CustomNamespaceConvertRecord record = (CustomNamespaceConvertRecord) scriptableRecord;
            updateProps(record, props);

            // notify
            PersistenceUtils.notify(record, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
        } catch (Exception e) {
            logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props, e);
            throw e;
        }
        return null;
    }

    private void updateProps(CustomNamespaceConvertRecord record, Map<String, Object> props) throws Exception {
            // Entries are applied in the map's iteration order, and the first unknown key throws
            // before the save. So with {"Source": "x", "Bogus": 1}, nothing is saved whichever key
            // comes first. An empty map applies nothing and saves the record as it stands.
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                logger.trace("Handling entry: {}", entry);

                if ("Id".equals(entry.getKey())) {
                    // Only the two id keys go through RecordUtils.toLong; the other keys use plain
                    // casts, so their values must already have the exact type.
                    record.setId(RecordUtils.toLong(entry.getValue()));
                    continue;
                }
                if ("CustomNamespaceId".equals(entry.getKey())) {
                    record.setCustomNamespaceId(RecordUtils.toLong(entry.getValue()));
                    continue;
                }
                if ("OrderIndex".equals(entry.getKey())) {
                    // A value given as a Long or Double fails this Integer cast with
                    // ClassCastException rather than being converted.
                    record.setOrderIndex((Integer)entry.getValue());
                    continue;
                }
                if ("Source".equals(entry.getKey())) {
                    record.setSource((String) entry.getValue());
                    continue;
                }
                if ("Replacement".equals(entry.getKey())) {
                    record.setReplacement((String) entry.getValue());
                    continue;
                }
                if ("Regex".equals(entry.getKey())) {
                    // setRegex takes a primitive boolean, so a null Regex value fails on unboxing
                    // with NullPointerException.
                    record.setRegex((Boolean) entry.getValue());
                    continue;
                }

                // Any key outside the six names above ends the loop with INVALID_ARGUMENT; the
                // message logs the record's current id.
                logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getId() );
                throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
            }

        logger.info("Saving Record: {}", record);
        // Saving happens once, after every key has been applied, so a partial map only overwrites
        // the keys it contains.
        PersistenceUtils.save(record, EngineSettings.getInstance().getContext());
    }

    public void setId(Long id) {
        setLong(Id, id);
    }

    public Long getId() {
        return getLong(Id);
    }

    public RecordMeta<CustomNamespaceConvertRecord> getMeta() {
        return META;
    }

    public Long getCustomNamespaceId() {
        return getLong(CustomNamespaceId);
    }

    public void setCustomNamespaceId(Long id) {
        setLong(CustomNamespaceId, id);
    }

    public CustomNamespaceRecord getNamespace() {
        // Runs a new query on each call, with no caching, and returns null unless exactly one
        // namespace matches; that includes the case where CustomNamespaceId is unset or points to
        // a deleted namespace.
        SQuery<CustomNamespaceRecord> query = new SQuery<>(CustomNamespaceRecord.META)
                .eq(CustomNamespaceRecord.Id, getCustomNamespaceId());
        List<CustomNamespaceRecord> recordList = EngineSettings.getInstance().getContext()
                .getPersistenceInterface().getSession().query(query);
        if (recordList != null && recordList.size() == 1) {
            return recordList.get(0);
        }
        return null;
    }

    public void setOrderIndex(Integer orderIndex) {
        setInt(OrderIndex, orderIndex);
    }

    /**
     * Returns a primitive int, unlike getId and getCustomNamespaceId, which return boxed Longs.
     */
    public int getOrderIndex() {
        return getInt(OrderIndex);
    }

    public void setSource(String source) {
        setString(Source, source);
    }

    public String getSource() {
        return getString(Source);
    }

    public void setReplacement(String replacement) {
        setString(Replacement, replacement);
    }

    public String getReplacement() {
        return getString(Replacement);
    }

    public void setRegex(boolean isRegex) {
        setBoolean(Regex, isRegex);
    }

    public boolean isRegex() {
        return getBoolean(Regex);
    }
}

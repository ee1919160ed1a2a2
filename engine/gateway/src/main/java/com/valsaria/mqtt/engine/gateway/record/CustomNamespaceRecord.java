/*
 * Persists a namespace definition: a unique Name, a topic Subscription, and optional settings for
 * QoS1, root folder, tag name, JSON payload, charset and writable tags. The static fields declare
 * columns, form categories and validators. The static block then adjusts how the form shows
 * defaults and visibility. Script calls go through createConfig and updateConfig. Both funnel into
 * updateProps, which applies each key, saves, and then lets the caller send an ADD or UPDATE
 * notice. readConfig emits the same keys that updateProps accepts.
 */
package com.valsaria.mqtt.engine.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.TagPathTokenValidator;
import com.valsaria.mqtt.common.gateway.record.util.TagPathValidator;
import com.valsaria.mqtt.common.gateway.record.util.TopicSubscriptionValidator;
import com.valsaria.mqtt.common.util.RecordUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.model.StringCharset;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.Category;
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

public class CustomNamespaceRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {

    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(CustomNamespaceRecord.class.getName());

    /**
     * The noun keys give the record its singular and plural display labels. META must precede the
     * field constants, which register against it as static initialisation runs in order.
     */
    public static final RecordMeta<CustomNamespaceRecord> META =
            new RecordMeta<>(CustomNamespaceRecord.class, "CustomNamespaceRecord").setNounKey("CustomNamespaceRecord.Noun").setNounPluralKey("CustomNamespaceRecord.Noun.Plural");

    public RecordMeta<CustomNamespaceRecord> getRecordMeta() {
        return META;
    }

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Returns its varargs array unchanged; it is used only to pass the single Advanced field to
     * include.
     */
    private static SFieldMeta[] buildCategoryFields(SFieldMeta... fields) {
        return fields;
    }

    /**
     * Unique at the column level and also listed in getRequiredUniqueFields. Its default text is
     * hidden on the form by the static block.
     */
    public static final StringField Name =
            (StringField) new StringField(META, "Name", SFieldFlags.SDESCRIPTIVE).setUnique(true).setDefault("New Namespace Name").setQuoted(true);

    /**
     * Mandatory together with Name; the topic text must pass TopicSubscriptionValidator before it
     * is accepted.
     */
    public static final StringField Subscription =
            new StringField(META, "Subscription", SFieldFlags.SDESCRIPTIVE).addValidator(new TopicSubscriptionValidator("Subscription", false));

    /**
     * Hidden on the form from the start; setQoS1OptionVisibility is the only code here that can
     * show it.
     */
    public static final BooleanField QoS1 =
            new BooleanField(META, "QoS1").setDefault(false);

    public static final StringField RootFolder =
            new StringField(META, "RootFolder", SFieldFlags.SDESCRIPTIVE).addValidator(new TagPathValidator(true, false, false));

    public static final StringField TagName =
            new StringField(META, "TagName", SFieldFlags.SDESCRIPTIVE).addValidator(new TagPathTokenValidator("Tag Name", true));

    public static final BooleanField JsonPayload =
            new BooleanField(META, "JsonPayload", SFieldFlags.SDESCRIPTIVE).setDefault(false);

    /**
     * Defaults to UTF_8. updateProps parses it with StringCharset.valueOf, which expects a
     * constant name such as "UTF_8".
     */
    public static final EnumField<StringCharset> Charset =
            new EnumField<>(META, "Charset", StringCharset.class).setDefault(StringCharset.UTF_8);

    public static final BooleanField WritableTags =
            new BooleanField(META, "WritableTags").setDefault(false);

    /**
     * Categories are ordered 1000, 1001 and 1002. Main and Optional are package-private, and only
     * Advanced is public.
     */
    static final Category Main = new Category("CustomNamespaceRecord.Category.Settings.Main", 1000)
          .include(Name, Subscription);

    static final Category Optional = new Category("CustomNamespaceRecord.Category.Settings.Optional", 1001)
        .include(QoS1, RootFolder, TagName, JsonPayload, Charset);

    public static final Category Advanced = new Category("CustomNamespaceRecord.Category.Settings.Advanced", 1002, true)
        .include(buildCategoryFields(WritableTags));

    static {
        // Switches off the default-value display for these fields. QoS1 is also hidden here, which
        // setQoS1OptionVisibility can later reverse.
        Name.getFormMeta().setShowDefault(false);

        QoS1.getFormMeta().setShowDefault(false);
        QoS1.getFormMeta().setVisible(false);

        JsonPayload.getFormMeta().setShowDefault(false);

        Charset.getFormMeta().setShowDefault(false);

        WritableTags.getFormMeta().setShowDefault(false);
    }

    @Override
    public List<SFieldMeta> getManditoryFields() {
        // Only Name and Subscription must be set; every other field either has a default or may
        // stay empty.
        return Arrays.asList(
            Name, Subscription
        );
    }

    @Override
    public List<SFieldMeta> getRequiredUniqueFields() {
        // Name must be unique across all namespaces, whereas conversion entries are unique only
        // within their namespace.
        return List.of(Name);
    }

    @Override
    public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Object> createConfig(String s, Map<String, Object> props) {
        try {
            CustomNamespaceRecord record = (CustomNamespaceRecord) EngineSettings.getInstance().getContext().getPersistenceInterface().createNew(META);
            updateProps(record, props);

            // notify
            PersistenceUtils.notify(record, RecordOperation.ADD, EngineSettings.getInstance().getContext());
        } catch (Exception e) {
            logger.error("Failed to configure via Python scripting for {} with props {}", s, props, e);
            throw new RuntimeException(e);
        }
        return null;
    }

    @Override
    public Map<String,Object> readConfig() {
        Map<String,Object> config = new HashMap<>();

        config.put("Id", getId());
        config.put("Name", getName());
        config.put("Subscription", getSubscription());
        config.put("QoS1", getQoS1());
        config.put("RootFolder", getRootFolder());
        config.put("TagName", getTagName());
        config.put("JsonPayload", getJsonPayload());
        // Written with toString, while updateProps reads it back with valueOf; the round trip
        // holds when StringCharset's toString yields the constant name.
        config.put("Charset", getCharset().toString());
        config.put("WritableTags", getWritableTags());

        return config;
    }

    /**
     * Exceptions are logged and rethrown, so a failed update is reported to the caller.
     */
    @Override
    public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
        try {
            // A record of another type fails this cast, and the failure is logged and rethrown
            // unchanged.
            CustomNamespaceRecord record = (CustomNamespaceRecord) scriptableRecord;
            updateProps(record, props);

            // notify
            PersistenceUtils.notify(record, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
        } catch (Exception e) {
            logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props, e);
            throw e;
        }
        return null;
    }

    private void updateProps(CustomNamespaceRecord record, Map<String, Object> props) throws Exception {
            // Keys are applied in the map's iteration order. An unknown key throws before the
            // save, so none of the map's values are persisted. An empty map simply saves the
            // record unchanged.
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                logger.trace("Handling entry: {}", entry);

                if ("Id".equals(entry.getKey())) {
                    // Only Id goes through RecordUtils.toLong; the Boolean and String keys use
                    // plain casts, so a wrongly typed value throws ClassCastException.
                    record.setId(RecordUtils.toLong(entry.getValue()));
                    continue;
                }
                if ("Name".equals(entry.getKey())) {
                    record.setName((String) entry.getValue());
                    continue;
                }
                if ("Subscription".equals(entry.getKey())) {
                    record.setSubscription((String) entry.getValue());
                    continue;
                }
                if ("QoS1".equals(entry.getKey())) {
                    record.setQoS1((Boolean) entry.getValue());
                    continue;
                }
                if ("RootFolder".equals(entry.getKey())) {
                    record.setRootFolder((String) entry.getValue());
                    continue;
                }
                if ("TagName".equals(entry.getKey())) {
                    record.setTagName((String) entry.getValue());
                    continue;
                }
                if ("JsonPayload".equals(entry.getKey())) {
                    record.setJsonPayload((Boolean) entry.getValue());
                    continue;
                }
                if ("Charset".equals(entry.getKey())) {
                    // An unknown charset name makes valueOf throw IllegalArgumentException, and a
                    // null value throws NullPointerException. The calling method logs either one.
                    record.setCharset(StringCharset.valueOf((String) entry.getValue()));
                    continue;
                }
                if ("WritableTags".equals(entry.getKey())) {
                    record.setWritableTags((Boolean) entry.getValue());
                    continue;
                }

                // The error log uses the record's current Name rather than its id, to say which
                // namespace was being edited.
                logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getName() );
                throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
            }

        logger.info("Saving Record: {}", record);
        // One save after the loop, so a map that holds only some keys leaves the other columns as
        // they were.
        PersistenceUtils.save(record, EngineSettings.getInstance().getContext());
    }

    public void setId(Long id) {
        setLong(Id, id);
    }

    public Long getId() {
        return getLong(Id);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getName() {
        return getString(Name);
    }

    public void setName(String name) {
        setString(Name, name);
    }

    public String getSubscription() {
        return getString(Subscription);
    }

    public void setSubscription(String subscription) {
        setString(Subscription, subscription);
    }

    /**
     * Static, and it changes the shared form metadata of the QoS1 field, so the change affects
     * every later form for this record type, not a single instance.
     */
    public static void setQoS1OptionVisibility(boolean visible) {
        QoS1.getFormMeta().setVisible(visible);
    }

    /**
     * Returns a boxed Boolean, unlike the conversion record's primitive Regex accessor.
     */
    public Boolean getQoS1() {
        return getBoolean(QoS1);
    }

    public void setQoS1(Boolean qos1) {
        setBoolean(QoS1, qos1);
    }

    public String getRootFolder() {
        return getString(RootFolder);
    }

    public void setRootFolder(String rootFolder) {
        setString(RootFolder, rootFolder);
    }

    public String getTagName() {
        return getString(TagName);
    }

    public void setTagName(String tagName) {
        setString(TagName, tagName);
    }

    public Boolean getJsonPayload() {
        return getBoolean(JsonPayload);
    }

    public void setJsonPayload(Boolean jsonPayload) {
        setBoolean(JsonPayload, jsonPayload);
    }

    /**
     * A null charset is passed straight to setEnum without a check.
     */
    public void setCharset(StringCharset stringCharset){
        setEnum(Charset, stringCharset);
    }

    public StringCharset getCharset() {
        return getEnum(Charset);
    }

    public Boolean getWritableTags() {
        return getBoolean(WritableTags);
    }

    public void setWritableTags(Boolean writableTags) {
        setBoolean(WritableTags, writableTags);
    }
}

/*
 * Holds the distributor's listener settings as one persistent gateway record. These are a master
 * switch, plain TCP and websocket listeners, their TLS counterparts, a port for each listener, and
 * whether anonymous connections are allowed. The static setup gives the settings form its
 * defaults, description keys and section grouping, and the ManditoryFieldsRecord methods tell
 * validation that Port must be set and that no field must be unique. Through ScriptableRecord,
 * scripts read the settings as a name-to-value map and write them back with updateConfig, which
 * saves the record and announces an UPDATE. Creation through this interface is refused.
 */
package com.valsaria.mqtt.distributor.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.util.RecordUtils;
import com.valsaria.mqtt.distributor.gateway.DistributorSettings;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.Category;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IntField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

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
 * Each field is a static column descriptor registered on META; the instance getters and setters
 * read and write this record's values through those descriptors.
 */
public class DistributorGeneralRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(DistributorGeneralRecord.class.getName());

    /**
     * The table name and the noun keys come from the simple class name, so the keys resolve to
     * DistributorGeneralRecord.Noun and DistributorGeneralRecord.Noun.Plural, and renaming the
     * class changes all of them.
     */
    public static final RecordMeta<DistributorGeneralRecord> META = new RecordMeta<DistributorGeneralRecord>(
            DistributorGeneralRecord.class, DistributorGeneralRecord.class.getSimpleName())
                    .setNounKey(DistributorGeneralRecord.class.getSimpleName() + ".Noun")
                    .setNounPluralKey(DistributorGeneralRecord.class.getSimpleName() + ".Noun" + ".Plural");

    /**
     * Returns the same static META that getMeta returns at the end of the class.
     */
    public RecordMeta<DistributorGeneralRecord> getRecordMeta() {
        return META;
    }

    //#######################
    // Define the fields
    //#######################
    public static final IdentityField Id = new IdentityField(META);

    /**
     * Enabled, EnableTCP and EnableWebsocket get a default of true in the static block, so a new
     * record starts with the plain TCP and websocket listeners switched on.
     */
    public static final BooleanField Enabled = new BooleanField(META, "Enabled");
    public static final BooleanField EnableTCP = new BooleanField(META, "EnableTCP");

    /**
     * Port is the only field that getManditoryFields names, so it is the one value validation
     * demands; the websocket and secure ports are not required.
     */
    public static final IntField Port = new IntField(META, "Port");

    public static final BooleanField EnableWebsocket = new BooleanField(META,
            "EnableWebsocket");
    public static final IntField WebsocketPort = new IntField(META, "WebsocketPort");

    /**
     * Unlike the other switches, EnableTLS has no setDefault call in the static block, which only
     * hides its default and sets its description keys.
     */
    public static final BooleanField EnableTLS = new BooleanField(META, "EnableTLS");
    public static final IntField SecurePort = new IntField(META, "SecurePort");
    public static final BooleanField EnableSecureWebsocket = new BooleanField(META,
            "EnableSecureWebsocket");
    public static final IntField SecureWebsocketPort = new IntField(META, "SecureWebsocketPort");
    /**
     * AllowAnonymousConnections defaults to false and is the only boolean field whose form shows
     * its default (setShowDefault(true)); every other switch hides it.
     */
    public static final BooleanField AllowAnonymousConnections = new BooleanField(META,
            "AllowAnonymousConnections");

    //#######################
    // Configure All Fields
    //#######################
    static {
        // Every field gets three description keys built as the class name, the field name, then
        // .Desc, .NewDesc for add mode or .EditDesc for edit mode; for example, Port's add-mode
        // key is DistributorGeneralRecord.Port.NewDesc.
        Enabled.setDefault(true);
        Enabled.getFormMeta().setShowDefault(false);
        Enabled.getFormMeta().setFieldDescriptionKey(DistributorGeneralRecord.class.getSimpleName() + ".Enabled.Desc");
        Enabled.getFormMeta().setFieldDescriptionKeyAddMode(DistributorGeneralRecord.class.getSimpleName() + ".Enabled.NewDesc");
        Enabled.getFormMeta().setFieldDescriptionKeyEditMode(DistributorGeneralRecord.class.getSimpleName() + ".Enabled.EditDesc");

        // The port fields only get description keys here, and no default value is set for any of
        // the four ports.
        Port.getFormMeta().setFieldDescriptionKey(DistributorGeneralRecord.class.getSimpleName() + ".Port.Desc");
        Port.getFormMeta().setFieldDescriptionKeyAddMode(DistributorGeneralRecord.class.getSimpleName() + ".Port.NewDesc");
        Port.getFormMeta().setFieldDescriptionKeyEditMode(DistributorGeneralRecord.class.getSimpleName() + ".Port.EditDesc");

        WebsocketPort.getFormMeta().setFieldDescriptionKey(DistributorGeneralRecord.class.getSimpleName() + ".WebsocketPort.Desc");
        WebsocketPort.getFormMeta()
                .setFieldDescriptionKeyAddMode(DistributorGeneralRecord.class.getSimpleName() + ".WebsocketPort.NewDesc");
        WebsocketPort.getFormMeta()
                .setFieldDescriptionKeyEditMode(DistributorGeneralRecord.class.getSimpleName() + ".WebsocketPort.EditDesc");

        EnableTCP.setDefault(true);
        EnableTCP.getFormMeta().setShowDefault(false);
        EnableTCP.getFormMeta().setFieldDescriptionKey(DistributorGeneralRecord.class.getSimpleName() + ".EnableTCP.Desc");
        EnableTCP.getFormMeta()
                .setFieldDescriptionKeyAddMode(DistributorGeneralRecord.class.getSimpleName() + ".EnableTCP.NewDesc");
        EnableTCP.getFormMeta()
                .setFieldDescriptionKeyEditMode(DistributorGeneralRecord.class.getSimpleName() + ".EnableTCP.EditDesc");

        EnableWebsocket.setDefault(true);
        EnableWebsocket.getFormMeta().setShowDefault(false);
        EnableWebsocket.getFormMeta()
                .setFieldDescriptionKey(DistributorGeneralRecord.class.getSimpleName() + ".EnableWebsocket.Desc");
        EnableWebsocket.getFormMeta()
                .setFieldDescriptionKeyAddMode(DistributorGeneralRecord.class.getSimpleName() + ".EnableWebsocket.NewDesc");
        EnableWebsocket.getFormMeta()
                .setFieldDescriptionKeyEditMode(DistributorGeneralRecord.class.getSimpleName() + ".EnableWebsocket.EditDesc");

        EnableTLS.getFormMeta().setShowDefault(false);
        EnableTLS.getFormMeta().setFieldDescriptionKey(DistributorGeneralRecord.class.getSimpleName() + ".EnableTLS.Desc");
        EnableTLS.getFormMeta()
                .setFieldDescriptionKeyAddMode(DistributorGeneralRecord.class.getSimpleName() + ".EnableTLS.NewDesc");
        EnableTLS.getFormMeta()
                .setFieldDescriptionKeyEditMode(DistributorGeneralRecord.class.getSimpleName() + ".EnableTLS.EditDesc");

        // The secure websocket switch defaults to false, the opposite of the plain websocket
        // switch above.
        EnableSecureWebsocket.setDefault(false);
        EnableSecureWebsocket.getFormMeta().setShowDefault(false);
        EnableSecureWebsocket.getFormMeta()
                .setFieldDescriptionKey(DistributorGeneralRecord.class.getSimpleName() + ".EnableSecureWebsocket.Desc");
        EnableSecureWebsocket.getFormMeta()
                .setFieldDescriptionKeyAddMode(DistributorGeneralRecord.class.getSimpleName() + ".EnableSecureWebsocket.NewDesc");
        EnableSecureWebsocket.getFormMeta()
                .setFieldDescriptionKeyEditMode(DistributorGeneralRecord.class.getSimpleName() + ".EnableSecureWebsocket.EditDesc");

        SecurePort.getFormMeta().setFieldDescriptionKey(DistributorGeneralRecord.class.getSimpleName() + ".SecurePort.Desc");
        SecurePort.getFormMeta()
                .setFieldDescriptionKeyAddMode(DistributorGeneralRecord.class.getSimpleName() + ".SecurePort.NewDesc");
        SecurePort.getFormMeta()
                .setFieldDescriptionKeyEditMode(DistributorGeneralRecord.class.getSimpleName() + ".SecurePort.EditDesc");

        SecureWebsocketPort.getFormMeta()
                .setFieldDescriptionKey(DistributorGeneralRecord.class.getSimpleName() + ".SecureWebsocketPort.Desc");
        SecureWebsocketPort.getFormMeta()
                .setFieldDescriptionKeyAddMode(DistributorGeneralRecord.class.getSimpleName() + ".SecureWebsocketPort.NewDesc");
        SecureWebsocketPort.getFormMeta()
                .setFieldDescriptionKeyEditMode(DistributorGeneralRecord.class.getSimpleName() + ".SecureWebsocketPort.EditDesc");

        AllowAnonymousConnections.setDefault(false);
        AllowAnonymousConnections.getFormMeta().setShowDefault(true);
        AllowAnonymousConnections.getFormMeta()
                .setFieldDescriptionKey(DistributorGeneralRecord.class.getSimpleName() + ".AllowAnonymousConnections.Desc");
        AllowAnonymousConnections.getFormMeta()
                .setFieldDescriptionKeyAddMode(DistributorGeneralRecord.class.getSimpleName()
                        + ".AllowAnonymousConnections.NewDesc");
        AllowAnonymousConnections.getFormMeta()
                .setFieldDescriptionKeyEditMode(DistributorGeneralRecord.class.getSimpleName()
                        + ".AllowAnonymousConnections.EditDesc");
    }

    //#######################
    // Define some categories
    //#######################
    public static final Category Main = new Category(DistributorGeneralRecord.class.getSimpleName() + ".Category.Main",
            1000).include(Enabled);

    /**
     * The categories order the form sections by their numbers, 1000 to 1003: Main with Enabled,
     * then the plain listeners, then the TLS listeners, then Advanced. Standard and Secure use the
     * keys Category.NonTls and Category.Tls rather than their own names.
     */
    public static final Category Standard = new Category(
            DistributorGeneralRecord.class.getSimpleName() + ".Category.NonTls", 1001)
                    .include(EnableTCP, Port, EnableWebsocket, WebsocketPort);

    public static final Category Secure = new Category(
            DistributorGeneralRecord.class.getSimpleName() + ".Category.Tls", 1002)
                    .include(EnableTLS, SecurePort, EnableSecureWebsocket, SecureWebsocketPort);

    /**
     * The extra true argument appears only on this category, the one holding
     * AllowAnonymousConnections.
     */
    public static final Category Advanced = new Category(
            DistributorGeneralRecord.class.getSimpleName() + ".Category.Advanced", 1003, true)
                    .include(AllowAnonymousConnections);

    /**
     * Only Port is listed as mandatory; the other three ports and all the switches may be left
     * empty as far as this list goes.
     */
    public List<SFieldMeta> getManditoryFields() {
        return Arrays.asList(Port);
    }

    /**
     * No field must be unique, either on its own here or as a pair in the filtered list below.
     */
    public List<SFieldMeta> getRequiredUniqueFields() {
        return Collections.emptyList();
    }

    public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() { return Collections.emptyList(); }

    /**
     * Creation is refused by logging an error and returning null. No exception is thrown, and type
     * and props are ignored.
     */
    @Override
    public Map<String, Object> createConfig(String type, Map<String, Object> props) {
        logger.error("Unable to create a " + DistributorGeneralRecord.class.getSimpleName() + ". It can only be updated");
        return null;
    }

    /**
     * Builds a new map on each call, keyed by the same eleven names that updateConfig accepts. The
     * ports are boxed from int and AllowAnonymousConnections from boolean, so each value already
     * has the type that updateConfig casts it back to.
     */
    @Override
    public Map<String, Object> readConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("Id", this.getId());
        config.put("Enabled", this.getEnabled());
        config.put("EnableTCP", this.getEnableTCP());
        config.put("Port", this.getPort());
        config.put("EnableWebsocket", this.getEnableWebsocket());
        config.put("WebsocketPort", this.getWebsocketPort());
        config.put("EnableTLS", this.getEnableTLS());
        config.put("SecurePort", this.getSecurePort());
        config.put("EnableSecureWebsocket", this.getEnableSecureWebsocket());
        config.put("SecureWebsocketPort", this.getSecureWebsocketPort());
        config.put("AllowAnonymousConnections", this.getAllowAnonymousConnections());
        return config;
    }

    /**
     * Applies props to the record passed in, not to this instance, then saves that record and
     * announces it as an UPDATE; on success the method returns null.
     */
    @Override
    public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
        // Every failure is caught, logged and rethrown below, including a bad cast or an unknown
        // key, so the caller sees the exception, and nothing is saved once an entry fails.
        try {
            // Any other ScriptableRecord type fails this cast with ClassCastException, which the
            // catch below logs and rethrows.
            DistributorGeneralRecord record = (DistributorGeneralRecord) scriptableRecord;
            // The Id is forced to 0 before any entry is read, so the record is saved with Id 0. An
            // Id entry passes the check below only when it matches that 0; for example, {"Id": 5}
            // fails the first branch, falls to the final else and is rejected as an invalid key.
            record.setId(0L);
            // Entries are applied in the map's iteration order. If a later key is invalid, the
            // setters that already ran have changed the in-memory record even though it is never
            // saved.
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                logger.trace("Handling entry: {}", entry);
                if ("Id".equals(entry.getKey()) && RecordUtils.toLong(entry.getValue()) == record.getId()) {
                    record.setId(RecordUtils.toLong(entry.getValue()));
                } else if ("Enabled".equals(entry.getKey())) {
                    // Boolean values are cast as they are, so a string such as "true" throws
                    // ClassCastException, while null passes through to setEnabled's Boolean
                    // parameter.
                    record.setEnabled((Boolean) entry.getValue());
                } else if ("EnableTCP".equals(entry.getKey())) {
                    record.setEnableTCP((Boolean) entry.getValue());
                } else if ("Port".equals(entry.getKey())) {
                    // The Integer cast means a port sent as a Long, such as 1883L, throws
                    // ClassCastException, and a null port throws NullPointerException when it is
                    // unboxed into setPort's int parameter.
                    record.setPort((Integer) entry.getValue());
                } else if ("EnableWebsocket".equals(entry.getKey())) {
                    record.setEnableWebsocket((Boolean) entry.getValue());
                } else if ("WebsocketPort".equals(entry.getKey())) {
                    record.setWebsocketPort((Integer) entry.getValue());
                } else if ("EnableTLS".equals(entry.getKey())) {
                    record.setEnableTLS((Boolean) entry.getValue());
                } else if ("SecurePort".equals(entry.getKey())) {
                    record.setSecurePort((Integer) entry.getValue());
                } else if ("EnableSecureWebsocket".equals(entry.getKey())) {
                    record.setEnableSecureWebsocket((Boolean) entry.getValue());
                } else if ("SecureWebsocketPort".equals(entry.getKey())) {
                    record.setSecureWebsocketPort((Integer) entry.getValue());
                } else if ("AllowAnonymousConnections".equals(entry.getKey())) {
                    // This setter takes a primitive boolean, unlike the other switches, so a null
                    // value here throws NullPointerException on unboxing.
                    record.setAllowAnonymousConnections((Boolean) entry.getValue());
                } else {
                    // Any key outside the eleven handled names ends the loop with a
                    // CirrusException carrying INVALID_ARGUMENT. This includes an Id that did not
                    // match the forced 0.
                    logger.error("Invalid configuration key of '{}'", entry.getKey());
                    throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
                }
            }
            logger.info("Saving Record: {}", record);
            // Reached only after every entry has been applied; it writes the record and sends an
            // UPDATE notification through the distributor's gateway context.
            PersistenceUtils.saveAndNotify(record, RecordOperation.UPDATE,
                    DistributorSettings.getInstance().getContext());
        } catch (Exception ex) {
            // The full props map is logged here, values included, along with the exception.
            logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props, ex);
            throw ex;
        }
        return null;
    }

    //#######################
    // Define basic getters and setters
    //#######################
    public void setId(Long id) {
        setLong(DistributorGeneralRecord.Id, id);
    }

    public Long getId() {
        return getLong(DistributorGeneralRecord.Id);
    }

    /**
     * The ports are stored through primitive int setters and getters, while most switches use
     * Boolean; updateConfig's casts have to match these parameter types.
     */
    public void setPort(int port) {
        setInt(DistributorGeneralRecord.Port, port);
    }

    public int getWebsocketPort() {
        return getInt(DistributorGeneralRecord.WebsocketPort);
    }

    public void setWebsocketPort(int websocketPort) {
        setInt(DistributorGeneralRecord.WebsocketPort, websocketPort);
    }

    public int getPort() {
        return getInt(DistributorGeneralRecord.Port);
    }

    public void setEnableTLS(Boolean enableTLS) {
        setBoolean(DistributorGeneralRecord.EnableTLS, enableTLS);
    }

    public Boolean getEnableTLS() {
        return getBoolean(DistributorGeneralRecord.EnableTLS);
    }

    public void setEnableTCP(Boolean enableTCP) {
        setBoolean(DistributorGeneralRecord.EnableTCP, enableTCP);
    }

    public Boolean getEnableTCP() {
        return getBoolean(DistributorGeneralRecord.EnableTCP);
    }

    public void setEnableWebsocket(Boolean enableWebsocket) {
        setBoolean(DistributorGeneralRecord.EnableWebsocket, enableWebsocket);
    }

    public Boolean getEnableWebsocket() {
        return getBoolean(DistributorGeneralRecord.EnableWebsocket);
    }

    public int getSecurePort() {
        return getInt(DistributorGeneralRecord.SecurePort);
    }

    public void setSecurePort(int securePort) {
        setInt(DistributorGeneralRecord.SecurePort, securePort);
    }

    public void setEnableSecureWebsocket(Boolean enableSecureWebsocket) {
        setBoolean(DistributorGeneralRecord.EnableSecureWebsocket, enableSecureWebsocket);
    }

    public Boolean getEnableSecureWebsocket() {
        return getBoolean(DistributorGeneralRecord.EnableSecureWebsocket);
    }

    public int getSecureWebsocketPort() {
        return getInt(DistributorGeneralRecord.SecureWebsocketPort);
    }

    public void setSecureWebsocketPort(int secureWebsocketPort) {
        setInt(DistributorGeneralRecord.SecureWebsocketPort, secureWebsocketPort);
    }

    /**
     * The setter and getter for this flag use primitive boolean, the only switch that does.
     */
    public void setAllowAnonymousConnections(boolean allowAnonymousConnections) {
        setBoolean(DistributorGeneralRecord.AllowAnonymousConnections, allowAnonymousConnections);
    }

    public boolean getAllowAnonymousConnections() {
        return getBoolean(DistributorGeneralRecord.AllowAnonymousConnections);
    }

    public void setEnabled(Boolean enabled) {
        setBoolean(DistributorGeneralRecord.Enabled, enabled);
    }

    public Boolean getEnabled() {
        return getBoolean(DistributorGeneralRecord.Enabled);
    }

    /**
     * Returns the same META as getRecordMeta near the top of the class.
     */
    @Override
    public RecordMeta<DistributorGeneralRecord> getMeta() {
        return META;
    }

}

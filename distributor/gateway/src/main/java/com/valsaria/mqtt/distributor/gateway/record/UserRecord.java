/*
 * Stores the distributor's user accounts as persistent gateway records, each with a unique
 * username, an encrypted password and an ACL string that the form checks with AclValidator.
 * setPassword encrypts through PasswordCryptoService before storing, and getPassword decrypts on
 * read. Scripts go through the ScriptableRecord methods: createConfig makes a new record and
 * updateConfig edits a given one. Both pass props through updateProps, which saves the record, and
 * then each sends its own ADD or UPDATE notification. readConfig returns the fields with the
 * password masked.
 */
package com.valsaria.mqtt.distributor.gateway.record;

import com.valsaria.common.crypto.PasswordCryptoService;
import com.valsaria.common.crypto.PasswordCryptoServiceException;
import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.AclValidator;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.util.RecordUtils;
import com.valsaria.mqtt.distributor.gateway.DistributorSettings;
import com.inductiveautomation.ignition.gateway.localdb.persistence.Category;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;
import com.inductiveautomation.ignition.gateway.web.components.editors.PasswordEditorSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;

public class UserRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(UserRecord.class.getName());

    /**
     * The table is named DistributorUserRecord rather than after the class, while the category key
     * below uses the plain UserRecord prefix.
     */
    public static final RecordMeta<UserRecord> META = new RecordMeta<UserRecord>(UserRecord.class,
            "DistributorUserRecord");

    public RecordMeta<UserRecord> getRecordMeta() {
        return META;
    }

    //#######################
    // Define the fields
    //#######################
    public static final IdentityField Id = new IdentityField(META);

    /**
     * Username is marked unique on the field itself and is also the one entry in
     * getRequiredUniqueFields.
     */
    public static final StringField Username = new StringField(META, "Username", PersistentRecordUtils.DESC_FLAGS).setUnique(true);
    /**
     * Password holds the output of PasswordCryptoService.encrypt rather than plain text, and the
     * form edits it through the shared password editor source.
     */
    public static final StringField Password = new StringField(META, "Password");
    public static final StringField ACLs = new StringField(META, "ACLs", PersistentRecordUtils.DESC_FLAGS);

    //#######################
    // Configure All Fields
    //#######################
    static {
        Password.getFormMeta()
                .setEditorSource(PasswordEditorSource.getSharedInstance());
        // The AclValidator is attached only to the form field; setACLs calls no validator, so ACL
        // strings set through updateProps are stored as given.
        ACLs.getFormMeta().addValidator(new AclValidator());
    }

    //#######################
    // Define some categories
    //#######################
    public static final Category Main = new Category("UserRecord.Category.Main", 1000).include(Username, Password,
            ACLs);

    /**
     * Username, Password and ACLs, the three editable fields, are all mandatory.
     */
    @Override
    public List<SFieldMeta> getManditoryFields() { return Arrays.asList(Username, Password, ACLs); }

    @Override
    public List<SFieldMeta> getRequiredUniqueFields() {
        return List.of(Username);
    }

    @Override
    public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() { return Collections.emptyList(); }

    @Override
    public Map<String, Object> createConfig(String type, Map<String, Object> props) throws Exception {
        // A new record is created, filled, saved by updateProps, and only then announced as an
        // ADD. A failure logs only the prop keys so that no password value reaches the log, and
        // is rethrown to the caller.
        try {
            // The new record is created through the gateway's persistence interface for META
            // before any props are applied to it.
            UserRecord record = (UserRecord) DistributorSettings.getInstance().getContext().getPersistenceInterface()
                    .createNew(UserRecord.META);
            updateProps(record, props);
            // This only announces the ADD; the save already happened inside updateProps.
            PersistenceUtils.notify(record, RecordOperation.ADD, DistributorSettings.getInstance().getContext());
        } catch (Exception ex) {
            // Only the keys are logged since the values may contain a password
            logger.error("Failed to configure via Python scripting for {} with props {}", type,
                    props == null ? null : props.keySet(), ex);
            throw ex;
        }
        return null;
    }

    @Override
    public Map<String, Object> readConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put("Id", this.getId());
        config.put("Username", this.getUsername());
        // The password is always replaced by a fixed mask, so passing this map back to
        // updateConfig would encrypt and store the mask as the new password.
        config.put("Password", "******");
        config.put("ACLs", this.getACLs());
        return config;
    }

    @Override
    public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
        try {
            // Any other ScriptableRecord type fails this cast, and the catch logs only the prop
            // keys before rethrowing.
            UserRecord record = (UserRecord) scriptableRecord;
            updateProps(record, props);
            PersistenceUtils.notify(record, RecordOperation.UPDATE, DistributorSettings.getInstance().getContext());
        } catch (Exception ex) {
            // Only the keys are logged since the values may contain a password
            logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord,
                    props == null ? null : props.keySet(), ex);
            throw ex;
        }
        return null;
   }

   /**
    * Applies each entry in the map's order and then saves. An unknown key throws before the save,
    * leaving the earlier changes only in memory. Unlike the general settings record, an Id entry
    * here is applied as given.
    */
   private void updateProps(UserRecord record, Map<String, Object> props) throws Exception {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            // Only the key is traced, so no password value reaches the log.
            logger.trace("Handling entry: {}", entry.getKey());
            if ("Id".equals(entry.getKey())) {
                record.setId(RecordUtils.toLong(entry.getValue()));
            } else if ("Username".equals(entry.getKey())) {
                record.setUsername((String) entry.getValue());
            } else if ("Password".equals(entry.getKey())) {
                // setPassword encrypts at once and may throw PasswordCryptoServiceException, which
                // reaches the caller's catch.
                record.setPassword((String) entry.getValue());
            } else if ("ACLs".equals(entry.getKey())) {
                record.setACLs((String) entry.getValue());
            } else {
                logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getId());
                throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
            }
        }
        logger.info("Saving Record: {}", record);
        // Only save is called here; each caller sends its own ADD or UPDATE notification
        // afterwards.
        PersistenceUtils.save(record, DistributorSettings.getInstance().getContext());
    }

    //#######################
    // Define basic getters and setters
    //#######################
    public void setId(Long id) {
        setLong(UserRecord.Id, id);
    }

    public Long getId() {
        return getLong(UserRecord.Id);
    }

    @Override
    public RecordMeta<UserRecord> getMeta() {
        return META;
    }

    public void setUsername(String username) {
        setString(UserRecord.Username, username);
    }

    public String getUsername() { return getString(UserRecord.Username); }

    /**
     * Only the encrypted form is stored on the record.
     */
    public void setPassword(String password) throws PasswordCryptoServiceException {
        setString(UserRecord.Password, PasswordCryptoService.getInstance().encrypt(password));
    }

    /**
     * Null and empty values are returned unchanged, and a value that is not base64 encoded is
     * returned as stored. A base64 value is decrypted; if decryption fails, a warning is logged
     * and the stored string is returned as it is.
     */
    public String getPassword() {
        String password = getString(UserRecord.Password);
        if (password != null && !password.isEmpty()) {
            PasswordCryptoService cryptoService = PasswordCryptoService.getInstance();
            if (!cryptoService.isBase64Encoded(password)) {
                // A value that is not base64 encoded is returned as stored
                return password;
            } else {
                try {
                    password = cryptoService.decrypt(password);
                } catch (PasswordCryptoServiceException ex) {
                    logger.warn("Failed to decrypt password: '{}', assuming it is not encrypted.", ex.getMessage());
                }
            }
        }
        return password;
    }

    public void setACLs(String acls) {
        setString(UserRecord.ACLs, acls);
    }

    public String getACLs() { return getString(UserRecord.ACLs); }

}

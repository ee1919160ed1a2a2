/*
 * Stores one MQTT server connection as a persisted record, with static field descriptors that are
 * all bound to META. The getters and setters read and write those columns through the
 * PersistentRecord base. Credential setters pass values through PasswordCryptoService before
 * storing them, and the matching getters decrypt only values that look Base64-encoded, falling
 * back to the stored text. Certificate and server-set links are stored as long ids next to
 * ReferenceFields that resolve them in read-only mode. The scripting methods create or update a
 * record, send an ADD or UPDATE notification through PersistenceUtils, and return a map view of
 * the record with secrets masked.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.common.crypto.PasswordCryptoService;
import com.valsaria.common.crypto.PasswordCryptoServiceException;
import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.mqtt.common.gateway.record.DataFormatType;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.DataFormatTypeWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EncodedStringField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EnumField;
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
import org.eclipse.tahu.exception.TahuException;
import org.eclipse.tahu.mqtt.RandomStartupDelay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SQueryMode;

/**
 * Persistent record to store Transmission client connections settings.
 */
public class TransmissionServerRecord extends PersistentRecord
		implements ManditoryFieldsRecord, ScriptableRecord {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every instance; it is used for the decrypt fallbacks, an unparseable startup delay
	 * and scripting failures.
	 */
	private static Logger logger = LoggerFactory.getLogger(TransmissionServerRecord.class.getName());

	// Connection statuses
	public static final String STATUS_CONNECTED = "Connected";
	public static final String STATUS_NOT_CONNECTED = "Disconnected";
	
    /**
     * Table metadata that every field descriptor below registers with during static
     * initialisation; Java runs static initialisers in text order, so this must stay above all the
     * fields.
     */
    public static final RecordMeta<TransmissionServerRecord> META = new RecordMeta<>(TransmissionServerRecord.class,
            "TransmissionServerRecord");

	/**
	 * Returns the same META that getMeta returns.
	 */
	@Override
	public RecordMeta<TransmissionServerRecord> getRecordMeta() {
		return META;
	}
	
	/**
	 * Primary key column; getId and setId access it, and readConfig exposes it under the key "Id".
	 */
	public static final IdentityField Id = new IdentityField(META);
	
	/**
	 * Returns the varargs array itself, so the caller gets the array Java built for the call.
	 */
	private static SFieldScalar[] buildSFieldScalar(SFieldScalar... fieldScalars) {
		return fieldScalars;
	}
	
	/**
	 * Same pass-through as buildSFieldScalar, for field metadata.
	 */
	private static SFieldMeta[] buildCategoryFields(SFieldMeta... fields) {
		return fields;
	}
	
	/**
	 * Marked unique and also the only entry of getRequiredUniqueFields; a new record starts as
	 * "New Server Name", so two records both left at the default would share a name that the
	 * uniqueness rule forbids.
	 */
	public static final StringField Name = new StringField(META, "Name", PersistentRecordUtils.DESC_FLAGS)
			.setUnique(true)
			.setDefault("New Server Name");
	
	/**
	 * Kept as raw text; this class does no format check on it.
	 */
	public static final StringField Url = new StringField(META, "Url", PersistentRecordUtils.DESC_FLAGS);
	
	/**
	 * Read by isMqttServerConnectionEnabled and reported by readConfig under the key "Enabled"
	 * rather than under its column name.
	 */
	public static final BooleanField MqttServerConnectionEnabled =
			new BooleanField(META, "MqttServerConnectionEnabled")
					.setDefault(TransmissionServerResource.DFLT_MQTT_SERVER_CONNECTION_ENABLED);
	
	/**
	 * Local key column for ServerSet; 0 is the default until a set id is written.
	 */
	public static final LongField ServerSetId = new LongField(META, "ServerSetId").setDefault(0L);
	/**
	 * Resolves ServerSetId to a TransmissionServerSetRecord and carries the SDESCRIPTIVE flag;
	 * getServerSet reads through it.
	 */
	public static final ReferenceField<TransmissionServerSetRecord> ServerSet = (ReferenceField<TransmissionServerSetRecord>)
			new ReferenceField<>(META, TransmissionServerSetRecord.META, "ServerSet",
					TransmissionServerRecord.ServerSetId).addFlag(SFieldFlags.SDESCRIPTIVE);
	
	// ----- MQTT Custom Settings -----
	public static final StringField ClientId = new StringField(META, "ClientId");
	/**
	 * Plain text, unlike the password columns; readConfig returns it unmasked.
	 */
	public static final StringField Username = new StringField(META, "Username", PersistentRecordUtils.DESC_FLAGS);
	
	/**
	 * Holds the output of setPassword's encryption, or any non-Base64 text, which getPassword
	 * returns as stored.
	 */
	@Deprecated
	public static final StringField Password = new StringField(META, "Password");
	
	public static final EncodedStringField EncodedPassword = new EncodedStringField(META, "EncodedPassword");
	
	/**
	 * These three certificate columns keep only deprecated accessors; the getters resolve
	 * certificates through the id-based references below.
	 */
	@Deprecated
	public static final StringField CertFileUpload = new StringField(META, "CertFileUpload");
	
	@Deprecated
	public static final StringField CertFileList = new StringField(META, "CertFileList");
	
	@Deprecated
	public static final BooleanField DeleteCertFile = new BooleanField(META, "DeleteCertFile");
	
	/**
	 * Each certificate, key or CA link is a LongField id with a default of 0 plus a ReferenceField
	 * that resolves that id to a TransmissionCertFileRecord; the RPC block below repeats this
	 * pattern.
	 */
	public static final LongField CaCertFileId = new LongField(META, "CaCertFileId").setDefault(0L);
	public static final ReferenceField<TransmissionCertFileRecord> CaCertFile = new ReferenceField<>(META,
			TransmissionCertFileRecord.META, "CaCertFile", CaCertFileId);

	public static final LongField ClientCertFileId = new LongField(META, "ClientCertFileId").setDefault(0L);
	public static final ReferenceField<TransmissionCertFileRecord> ClientCertFile = new ReferenceField<>(META,
			TransmissionCertFileRecord.META, "ClientCertFile", ClientCertFileId);
	
	public static final LongField ClientPrivateKeyFileId = new LongField(META, "ClientPrivateKeyFileId").setDefault(0L);
	public static final ReferenceField<TransmissionCertFileRecord> ClientPrivateKeyFile = new ReferenceField<>(META,
			TransmissionCertFileRecord.META, "ClientPrivateKeyFile", ClientPrivateKeyFileId);
	
	/**
	 * Written and read with the same encrypt-on-set and decrypt-if-Base64 rule as Password.
	 */
	@Deprecated
	public static final StringField ClientKeyPassword = new StringField(META, "ClientKeyPassword");
	
	public static final EncodedStringField EncodedClientKeyPassword = new EncodedStringField(META, "EncodedClientKeyPassword");
	 
	public static final BooleanField HostnameVerification = new BooleanField(META, "HostnameVerification")
			.setDefault(TransmissionServerResource.DFLT_HOSTNAME_VERIFICATION);
	
	/**
	 * A comma-separated list kept as one string; getSplitTlsAlpnExtensions turns it into an array.
	 */
	public static final StringField TlsAlpnExtensions = new StringField(META, "TlsAlpnExtensions");
	
	public static final IntField KeepAlive = new IntField(META, "KeepAlive").setDefault(TransmissionServerResource.DFLT_KEEP_ALIVE);
	/**
	 * The name matches the imported Tahu class. Where both could apply, Java picks this field, as
	 * in getString(RandomStartupDelay), while type positions such as new RandomStartupDelay(...)
	 * still mean the class.
	 */
	public static final StringField RandomStartupDelay = new StringField(META, "RandomStartupDelay");
	public static final LongField ReconnectDelay = new LongField(META, "ReconnectDelay").setDefault(TransmissionServerResource.DFLT_RECONNECT_DELAY);
	
	public static final BooleanField SubscribeToLegacyStateTopic =
			new BooleanField(META, "SubscribeToLegacyStateTopic")
					.setDefault(TransmissionServerResource.DFLT_SUBSCRIBE_TO_LEGACY_STATE_TOPIC);
	
	/**
	 * Deprecated enum column; the accessors write it as TransmissionServerRecord.DataFormatType so
	 * that the field and the imported enum of the same name stay apart.
	 */
	@Deprecated
	public static final EnumField<DataFormatType> DataFormatType =
			new EnumField<>(META, "DataFormatType", DataFormatType.class);

	// The enum type is fully qualified because this field's name hides it
	public static final EnumField<DataFormatTypeWrapper> DataFormatTypeWrapper =
			new EnumField<>(META, "DataFormatTypeWrapper", DataFormatTypeWrapper.class)
					.setDefault(com.valsaria.mqtt.transmission.gateway.record.DataFormatTypeWrapper.Sparkplug_B_v1_0_Protobuf);

	/**
	 * Deprecated, yet readConfig still reports it and AutoReconnectRpcClient to scripts.
	 */
	@Deprecated
	public static final BooleanField RpcClientEnabled = new BooleanField(META, "RpcClientEnabled").setDefault(false);
	@Deprecated
	public static final BooleanField AutoReconnectRpcClient = new BooleanField(META, "AutoReconnectRpcClient").setDefault(false);
	/**
	 * The RPC settings mirror the MQTT ones field for field: client id, username, password, three
	 * certificate links, key password, hostname verification and ALPN list.
	 */
	public static final StringField RpcClientId = new StringField(META, "RpcClientId");
	public static final StringField RpcUsername = new StringField(META, "RpcUsername");
	
	@Deprecated
	public static final StringField RpcPassword = new StringField(META, "RpcPassword");
	
	public static final EncodedStringField EncodedRpcPassword = new EncodedStringField(META, "EncodedRpcPassword");
	
	public static final LongField RpcCaCertFileId = new LongField(META, "RpcCaCertFileId").setDefault(0L);
	public static final ReferenceField<TransmissionCertFileRecord> RpcCaCertFile = new ReferenceField<>(META,
			TransmissionCertFileRecord.META, "RpcCaCertFile", RpcCaCertFileId);

	public static final LongField RpcClientCertFileId = new LongField(META, "RpcClientCertFileId").setDefault(0L);
	public static final ReferenceField<TransmissionCertFileRecord> RpcClientCertFile = new ReferenceField<>(META,
			TransmissionCertFileRecord.META, "RpcClientCertFile", RpcClientCertFileId);
	
	public static final LongField RpcClientPrivateKeyFileId = new LongField(META, "RpcClientPrivateKeyFileId").setDefault(0L);
	public static final ReferenceField<TransmissionCertFileRecord> RpcClientPrivateKeyFile = new ReferenceField<>(META,
			TransmissionCertFileRecord.META, "RpcClientPrivateKeyFile", RpcClientPrivateKeyFileId);
	
	@Deprecated
	public static final StringField RpcClientKeyPassword = new StringField(META, "RpcClientKeyPassword");
	
	public static final EncodedStringField EncodedRpcClientKeyPassword = new EncodedStringField(META, "EncodedRpcClientKeyPassword");
	
	public static final BooleanField RpcHostnameVerification =
			new BooleanField(META, "RpcHostnameVerification").setDefault(TransmissionServerResource.DFLT_RPC_HOSTNAME_VERIFICATION);
	
    public static final StringField RpcTlsAlpnExtensions = new StringField(META, "RpcTlsAlpnExtensions");
	
	/**
	 * Returns a fixed-size list from Arrays.asList, so callers can replace entries but cannot add
	 * or remove them. It names both ServerSetId and its ServerSet reference, and it leaves out
	 * every credential, certificate and RPC field.
	 */
	public List<SFieldMeta> getManditoryFields() {
		return Arrays.asList(Name,
				Url,
				ServerSetId,
				MqttServerConnectionEnabled,
				ServerSet,
				HostnameVerification,
				KeepAlive);
	}

	/**
	 * Immutable single-entry list: Name is the only field reported as needing to be unique across
	 * records.
	 */
	@Override
	public List<SFieldMeta> getRequiredUniqueFields() {
		return List.of(Name);
	}

	/**
	 * No field is unique only within a scope set by another field, so no pairs are reported.
	 */
	@Override
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
	    return Collections.emptyList();
	}

	/**
	 * Creates a new record through the gateway persistence interface, announces it with an ADD
	 * notification and returns readConfig of that new record. On failure, the log line carries
	 * type and only the key set of props, which keeps values such as passwords out of the log, and
	 * the same exception is rethrown.
	 */
	@Override	
	/* (non-Javadoc)
	 * @see com.valsaria.mqtt.common.gateway.record.ScriptableRecord#createConfig(java.lang.String, java.util.Map)
	 */
	public Map<String, Object> createConfig(String type, Map<String, Object> props) throws Exception {
		try {
			// Goes through the TransmissionSettings singleton, so its context must be available
			// before scripting calls this method.
			TransmissionServerRecord record =
					TransmissionSettings.getInstance().getContext().getPersistenceInterface().createNew(META);
			
            PersistenceUtils.notify(record, RecordOperation.ADD, TransmissionSettings.getInstance().getContext());
			
			// Reads from the newly created record, not from this instance.
			return readConfig(record);
			
		} catch (Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", type, props.keySet(), e);
			throw e;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.valsaria.mqtt.common.gateway.record.ScriptableRecord#readConfig()
	 */
	@Override
	public Map<String, Object> readConfig() throws Exception {
		// Passes this to the overload, so both forms build the same map.
		return readConfig(this);
	}
	
	/**
	 * Builds a fresh HashMap on each call, keyed mostly by column name; "Enabled" stands for
	 * MqttServerConnectionEnabled.
	 */
	public Map<String, Object> readConfig(TransmissionServerRecord record) throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		
		config.put("Id", record.getId());
		config.put("Name", record.getName());
		config.put("Url", record.getUrl());
		config.put("Enabled", record.isMqttServerConnectionEnabled());
		config.put("ServerSetId", record.getServerSetId());
		config.put("Username", record.getUsername());
		// All four secret entries get the same fixed mask whether or not a secret is stored, so a
		// script cannot tell an empty password from a set one.
		config.put("Password", "******"); // Masked
		config.put("CaCertFileId", record.getCaCertFileId());
		config.put("ClientCertFileId", record.getClientCertFileId());
		config.put("ClientPrivateKeyFileId", record.getClientPrivateKeyFileId());
		config.put("ClientKeyPassword", "******"); // Masked
		config.put("HostnameVerification", record.isHostnameVerificationEnabled());
		config.put("TlsAlpnExtensions", record.getTlsAlpnExtensions());
		config.put("ClientId", record.getClientId());
		config.put("KeepAlive", record.getKeepAlive());
		// getRandomStartupDelay parses the stored text on each call, so this branch parses it
		// twice; an unparseable value logs an error on each call and the key is left out of the
		// map.
		if (record.getRandomStartupDelay() != null) {
			config.put("RandomStartupDelay", record.getRandomStartupDelay().getRandomStartupDelayString());
		}
		config.put("ReconnectDelay", record.getReconnectDelay());
		// Stored as the enum constant's name(), for example Sparkplug_B_v1_0_Protobuf for the
		// default.
		if (record.getDataFormatTypeWrapper() != null) {
			config.put("DataFormatTypeWrapper", record.getDataFormatTypeWrapper().name());
		}
		config.put("SubscribeToLegacyStateTopic", record.getSubscribeToLegacyStateTopic());
		config.put("RpcClientEnabled", record.getRpcClientEnabled());
		config.put("AutoReconnectRpcClient", record.getAutoReconnectRpcClient());
		config.put("RpcClientId", record.getRpcClientId());
		config.put("RpcUsername", record.getRpcUsername());
		config.put("RpcPassword", "******"); // Masked
		config.put("RpcCaCertFileId", record.getRpcCaCertFileId());
		config.put("RpcClientCertFileId", record.getRpcClientCertFileId());
		config.put("RpcClientPrivateKeyFileId", record.getRpcClientPrivateKeyFileId());
		config.put("RpcClientKeyPassword", "******"); // Masked
		config.put("RpcHostnameVerification", record.isRpcHostnameVerificationEnabled());
		config.put("RpcTlsAlpnExtensions", record.getRpcTlsAlpnExtensions());

		return config;
	}
	
	/**
	 * Works on the record passed in rather than on this one: it sends an UPDATE notification for
	 * that record and returns its readConfig map. Failures are logged with the record and the key
	 * set of props, then rethrown.
	 */
	@Override	
	/* (non-Javadoc)
	 * @see com.valsaria.mqtt.common.gateway.record.ScriptableRecord#updateConfig(com.valsaria.mqtt.common.gateway.record.ScriptableRecord, java.util.Map)
	 */
	public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
		try {
			// A ScriptableRecord of any other class fails this cast with ClassCastException, which
			// the catch logs and rethrows.
			TransmissionServerRecord record = ((TransmissionServerRecord) scriptableRecord);
			
            PersistenceUtils.notify(record, RecordOperation.UPDATE, TransmissionSettings.getInstance().getContext());
			
			return readConfig(record);
			
		} catch (Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props.keySet(), e);
			throw e;
		}
	}
    
	// ----- Getters & Setters -----

	// ------ Basic Connection Settings ------
	public void setId(Long id) {
		setLong(Id, id);
	}

	public Long getId() {
		return getLong(Id);
	}
	
	@Override
    public RecordMeta<TransmissionServerRecord> getMeta() {
        return META;
    }
	
	public void setName(String name) {
		setString(Name, name);
	}

	public String getName() {
		return getString(Name);
	}

	public void setUrl(String url) {
		setString(Url, url);
	}

	public String getUrl() {
		return getString(Url);
	}

	public void setMqttServerConnectionEnabled(Boolean enabled) {
		setBoolean(MqttServerConnectionEnabled, enabled);
	}
	
	public Boolean isMqttServerConnectionEnabled() {
		return getBoolean(MqttServerConnectionEnabled);
	}
	
	public Long getServerSetId() {
		return getLong(ServerSetId);
	}
	
	public void setServerSetId(Long id) {
		setLong(ServerSetId, id);
	}
	
	/**
	 * Resolves ServerSetId through the ServerSet reference in SREAD_ONLY query mode on each call.
	 */
	public TransmissionServerSetRecord getServerSet() {
        return (TransmissionServerSetRecord)findReference(TransmissionServerRecord.ServerSet, SQueryMode.SREAD_ONLY);
    }
	
	
	// ------ MQTT-Specific Connection Settings ------
	
	/** MQTT Client ID */
	public void setClientId(String clientId) {
		setString(ClientId, clientId);
	}
	
	public String getClientId() {
		return getString(ClientId);
	}
	
	public void setRpcClientId(String clientId) {
		setString(RpcClientId, clientId);
	}
	
	public String getRpcClientId() {
		return getString(RpcClientId);
	}
	
	public void setUsername(String username) {
		setString(Username, username);
	}

	public String getUsername() {
		return getString(Username);
	}

	public void setRpcUsername(String username) {
		setString(RpcUsername, username);
	}

	public String getRpcUsername() {
		return getString(RpcUsername);
	}
	
	
	/**
	 * Encrypts before storing. If encryption throws PasswordCryptoServiceException, the exception
	 * propagates before setString runs, so the column keeps its old value.
	 */
	public void setPassword(String password) throws PasswordCryptoServiceException {
		String encryptedPassword = PasswordCryptoService.getInstance().encrypt(password);
		setString(Password, encryptedPassword);
	}

	/**
	 * Returns null or empty text as stored. Non-empty text is decrypted only when isBase64Encoded
	 * accepts it; if decryption then fails, a warning is logged and the stored text is returned
	 * unchanged, so a plain value that only looks like Base64 comes back as is.
	 */
	public String getPassword() {
		String password = getString(Password);
		if (password != null && !password.isEmpty()) {
			PasswordCryptoService cryptoService = PasswordCryptoService.getInstance();
			// Check if the password is encrypted
			if (cryptoService.isBase64Encoded(password)) {
				try {
					password = cryptoService.decrypt(password);
				} catch (PasswordCryptoServiceException e) {
					// Only the exception message is logged, never the stored value.
					logger.warn("Failed to decrypt password: '{}', assuming it is not encrypted.", e.getMessage());
				}
			}
		}
		return password;
	}

	/**
	 * Same encrypt-then-store rule as setPassword, applied to the RPC column.
	 */
	public void setRpcPassword(String password) throws PasswordCryptoServiceException {
		String encryptedPassword = PasswordCryptoService.getInstance().encrypt(password);
		setString(RpcPassword, encryptedPassword);
	}

	/**
	 * Same decrypt-or-return-as-stored rule as getPassword, applied to RpcPassword.
	 */
	public String getRpcPassword() {
		String password = getString(RpcPassword);
		if (password != null && !password.isEmpty()) {
			PasswordCryptoService cryptoService = PasswordCryptoService.getInstance();
			// Check if the password is encrypted
			if (cryptoService.isBase64Encoded(password)) {
				try {
					password = cryptoService.decrypt(password);
				} catch (PasswordCryptoServiceException e) {
					logger.warn("Failed to decrypt RPC password: '{}', assuming it is not encrypted.", e.getMessage());
				}
			}
		}
		return password;
	}

	/** The CA of the server certificate or a private CA */
	@Deprecated
	public void setCertFileUpload(String certFileUpload) {
		setString(CertFileUpload, certFileUpload);
	}
	
	@Deprecated
	public String getCertFileUpload() {
		return getString(CertFileUpload);
	}
	
	@Deprecated
	public void setCertFileList(String certFileList) {
		setString(CertFileList, certFileList);
	}
	
	@Deprecated
	public String getCertFileList() {
		return getString(CertFileList);
	}
	
	@Deprecated
	public void setDeleteCertFile(Boolean deleteCertFile) {
		setBoolean(DeleteCertFile, deleteCertFile);
	}
	
	@Deprecated
	public Boolean getDeleteCertFile() {
		return getBoolean(DeleteCertFile);
	}
	
	public Long getCaCertFileId() {
		return getLong(CaCertFileId);
	}
	
	public void setCaCertFileId(Long id) {
		setLong(CaCertFileId, id);
	}
	
	/**
	 * Resolves CaCertFileId through CaCertFile in read-only mode; the client certificate and
	 * private key getters below follow the same path.
	 */
	public TransmissionCertFileRecord getCaCertFile() {
		return (TransmissionCertFileRecord)findReference(CaCertFile, SQueryMode.SREAD_ONLY);
	}
	
	public Long getClientCertFileId() {
		return getLong(ClientCertFileId);
	}
	
	public void setClientCertFileId(Long id) {
		setLong(ClientCertFileId, id);
	}
	
	public TransmissionCertFileRecord getClientCertFile() {
		return (TransmissionCertFileRecord)findReference(ClientCertFile, SQueryMode.SREAD_ONLY);
	}
	
	public Long getClientPrivateKeyFileId() {
		return getLong(ClientPrivateKeyFileId);
	}
	
	public void setClientPrivateKeyFileId(Long id) {
		setLong(ClientPrivateKeyFileId, id);
	}
	
	public TransmissionCertFileRecord getClientPrivateKeyFile() {
		return (TransmissionCertFileRecord)findReference(ClientPrivateKeyFile, SQueryMode.SREAD_ONLY);
	}
	
	/**
	 * Encrypts before storing; an encryption failure propagates and leaves the column unchanged.
	 */
	public void setClientKeyPassword(String clientKeyPassword) throws PasswordCryptoServiceException {
		String encryptedPassword = PasswordCryptoService.getInstance().encrypt(clientKeyPassword);
		setString(ClientKeyPassword, encryptedPassword);
    }
	
	/**
	 * Same decrypt-if-Base64 rule as getPassword, with the stored text as the fallback when
	 * decryption fails.
	 */
	public String getClientKeyPassword() {
		String clientKeyPassword = getString(ClientKeyPassword);
		if (clientKeyPassword != null && !clientKeyPassword.isEmpty()) {
			PasswordCryptoService cryptoService = PasswordCryptoService.getInstance();
			// Check if the password is encrypted
			if (cryptoService.isBase64Encoded(clientKeyPassword)) {
				try {
					clientKeyPassword = cryptoService.decrypt(clientKeyPassword);
				} catch (PasswordCryptoServiceException e) {
					logger.warn("Failed to decrypt client key password: '{}', assuming it is not encrypted.", e.getMessage());
				}
			}
		}
		return clientKeyPassword;
    }
	
	public void setHostnameVerification(Boolean hostnameVerificationEnabled) {
		setBoolean(HostnameVerification, hostnameVerificationEnabled);
	}
	
	public Boolean isHostnameVerificationEnabled() {
		return getBoolean(HostnameVerification);
	}

    /**
     * Stores the text exactly as given; splitting happens only when it is read.
     */
    public void setTlsAlpnExtensions(String tlsAlpnExtensionsCommaSeparated) {
        setString(TlsAlpnExtensions, tlsAlpnExtensionsCommaSeparated);
    }

    public String getTlsAlpnExtensions() {
        return getString(TlsAlpnExtensions);
    }

    /**
     * Returns null, not an empty array, for null or blank text. Otherwise it splits on commas
     * without trimming the pieces: "h2,mqtt" gives [h2, mqtt], "h2, mqtt" gives a second element
     * with a leading space, and "h2," gives just [h2] because String.split drops trailing empty
     * strings.
     */
    public String[] getSplitTlsAlpnExtensions() {
        final String tlsAlpnExtensionsCommaSeparated = getString(TlsAlpnExtensions);
        if (tlsAlpnExtensionsCommaSeparated != null && !tlsAlpnExtensionsCommaSeparated.trim().isEmpty()) {
            return tlsAlpnExtensionsCommaSeparated.split(",");
        } else {
            return null;
        }
    }

	public Long getRpcCaCertFileId() {
		return getLong(RpcCaCertFileId);
	}
	
	public void setRpcCaCertFileId(Long id) {
		setLong(RpcCaCertFileId, id);
	}
	
	/**
	 * The RPC certificate getters resolve their ids in read-only mode, the same way as the MQTT
	 * ones.
	 */
	public TransmissionCertFileRecord getRpcCaCertFile() {
		return (TransmissionCertFileRecord)findReference(RpcCaCertFile, SQueryMode.SREAD_ONLY);
	}
	
	public Long getRpcClientCertFileId() {
		return getLong(RpcClientCertFileId);
	}
	
	public void setRpcClientCertFileId(Long id) {
		setLong(RpcClientCertFileId, id);
	}
	
	public TransmissionCertFileRecord getRpcClientCertFile() {
		return (TransmissionCertFileRecord)findReference(RpcClientCertFile, SQueryMode.SREAD_ONLY);
	}
	
	public Long getRpcClientPrivateKeyFileId() {
		return getLong(RpcClientPrivateKeyFileId);
	}
	
	public void setRpcClientPrivateKeyFileId(Long id) {
		setLong(RpcClientPrivateKeyFileId, id);
	}
	
	public TransmissionCertFileRecord getRpcClientPrivateKeyFile() {
		return (TransmissionCertFileRecord)findReference(RpcClientPrivateKeyFile, SQueryMode.SREAD_ONLY);
	}
	
	/**
	 * Encrypts before storing in the RPC key password column; a crypto failure leaves the column
	 * unchanged.
	 */
	public void setRpcClientKeyPassword(String clientKeyPassword) throws PasswordCryptoServiceException {
		String encryptedPassword = PasswordCryptoService.getInstance().encrypt(clientKeyPassword);
		setString(RpcClientKeyPassword, encryptedPassword);
	}
	
	/**
	 * Same decrypt-if-Base64 rule and fallback to the stored text as getClientKeyPassword.
	 */
	public String getRpcClientKeyPassword() {
		String clientKeyPassword = getString(RpcClientKeyPassword);
		if (clientKeyPassword != null && !clientKeyPassword.isEmpty()) {
			PasswordCryptoService cryptoService = PasswordCryptoService.getInstance();
			// Check if the password is encrypted
			if (cryptoService.isBase64Encoded(clientKeyPassword)) {
				try {
					clientKeyPassword = cryptoService.decrypt(clientKeyPassword);
				} catch (PasswordCryptoServiceException e) {
					logger.warn("Failed to decrypt RPC client key password: '{}', assuming it is not encrypted.", e.getMessage());
				}
			}
		}
		return clientKeyPassword;
    }
	
	public void setRpcHostnameVerification(Boolean hostnameVerificationEnabled) {
		setBoolean(RpcHostnameVerification, hostnameVerificationEnabled);
	}
	
	public Boolean isRpcHostnameVerificationEnabled() {
		return getBoolean(RpcHostnameVerification);
	}

    public void setRpcTlsAlpnExtensions(String tlsAlpnExtensionsCommaSeparated) {
        setString(RpcTlsAlpnExtensions, tlsAlpnExtensionsCommaSeparated);
    }

    public String getRpcTlsAlpnExtensions() {
        return getString(RpcTlsAlpnExtensions);
    }

    /**
     * Same null-for-blank rule and untrimmed comma split as getSplitTlsAlpnExtensions, applied to
     * the RPC column.
     */
    public String[] getRpcSplitTlsAlpnExtensions() {
        final String tlsAlpnExtensionsCommaSeparated = getString(RpcTlsAlpnExtensions);
        if (tlsAlpnExtensionsCommaSeparated != null && !tlsAlpnExtensionsCommaSeparated.trim().isEmpty()) {
            return tlsAlpnExtensionsCommaSeparated.split(",");
        } else {
            return null;
        }
    }
    
	// ----- Advanced Connection Settings -----
	
    /** MQTT Keep Alive, in seconds */
	public void setKeepAlive(Integer keepAlive) {
		setInt(KeepAlive, keepAlive);
	}
	
	public Integer getKeepAlive() {
		return getInt(KeepAlive);
	}
	
	/**
	 * A null argument is ignored rather than clearing the column, so the previously stored text
	 * stays and getRandomStartupDelay keeps parsing it.
	 */
	public void setRandomStartupDelay(RandomStartupDelay randomStartupDelay) {
		if (randomStartupDelay != null) {
			setString(RandomStartupDelay, randomStartupDelay.getRandomStartupDelayString());
		}
	}
	
	/**
	 * Builds a new RandomStartupDelay from the stored text on every call. If the constructor
	 * throws TahuException, the error is logged and null is returned, which readConfig treats as
	 * no value.
	 */
	public RandomStartupDelay getRandomStartupDelay() {
		try {
			return new RandomStartupDelay(getString(RandomStartupDelay));
		} catch (TahuException e) {
			logger.error("Invalid RandomStartupDelay", e);
			return null;
		}
	}
	
	public void setReconnectDelay(Long reconnectDelay) {
		setLong(ReconnectDelay, reconnectDelay);
	}
	
	public Long getReconnectDelay() {
		return getLong(ReconnectDelay);
	}
	
	@Deprecated
    public void setRpcClientEnabled(Boolean rpcClientEnabled) {
		setBoolean(RpcClientEnabled, rpcClientEnabled);
	}
	
	@Deprecated
	public Boolean getRpcClientEnabled() {
		return getBoolean(RpcClientEnabled);
	}

    @Deprecated
	public void setAutoReconnectRpcClient(Boolean autoReconnectRpcClient) {
		setBoolean(AutoReconnectRpcClient, autoReconnectRpcClient);
	}
	
	@Deprecated
	public Boolean getAutoReconnectRpcClient() {
		return getBoolean(AutoReconnectRpcClient);
	}
	
	@Deprecated
	public void setDataFormatType(Enum<DataFormatType> dataFormatType) {
	    setEnum(TransmissionServerRecord.DataFormatType, dataFormatType);
	}
	
	@Deprecated
	public Enum<DataFormatType> getDataFormatType() {
	    return getEnum(TransmissionServerRecord.DataFormatType);
	}

	/**
	 * This is the format column readConfig reports; the deprecated DataFormatType column is not
	 * included in the map.
	 */
	public void setDataFormatTypeWrapper(Enum<DataFormatTypeWrapper> dataFormatType) {
		setEnum(TransmissionServerRecord.DataFormatTypeWrapper, dataFormatType);
	}

	public Enum<DataFormatTypeWrapper> getDataFormatTypeWrapper() {
		return getEnum(TransmissionServerRecord.DataFormatTypeWrapper);
	}

	public void setSubscribeToLegacyStateTopic(Boolean subscribeToLegacyStateTopic) {
		setBoolean(SubscribeToLegacyStateTopic, subscribeToLegacyStateTopic);
	}
	
	/**
	 * Reported to scripts by readConfig under its column name.
	 */
	public Boolean getSubscribeToLegacyStateTopic() {
		return getBoolean(SubscribeToLegacyStateTopic);
	}
}

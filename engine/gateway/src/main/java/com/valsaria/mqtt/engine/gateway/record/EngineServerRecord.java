package com.valsaria.mqtt.engine.gateway.record;

import com.valsaria.common.crypto.PasswordCryptoService;
import com.valsaria.common.crypto.PasswordCryptoServiceException;
import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.GreaterEqualIntValidator;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.MqttServerUriValidator;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.record.util.TagPathTokenValidator;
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
import com.inductiveautomation.ignition.gateway.web.components.editors.FileUploadEditorSource;
import com.inductiveautomation.ignition.gateway.web.components.editors.PasswordEditorSource;
import com.inductiveautomation.ignition.gateway.web.components.editors.ProviderTextFieldEditorSource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQueryMode;

/**
 * Server information for the Engine Module configuration.
 */
public class EngineServerRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {
	
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = LoggerFactory.getLogger(EngineServerRecord.class.getName());

	/** The record metadata. */
	public static final RecordMeta<EngineServerRecord> META = new RecordMeta<EngineServerRecord>(EngineServerRecord.class, "EngineServerRecord");
	@Override
	public RecordMeta<EngineServerRecord> getRecordMeta() {
		return META;
	}
	
	/* Database Fields */
	/** The Id field. */
	public static final IdentityField Id = new IdentityField(META);
	/** The name field. */
	public static final StringField Name = new StringField(META, "Name", PersistentRecordUtils.DESC_FLAGS)
			.addValidator(new TagPathTokenValidator("Name", false))
			.setUnique(true)
			.setDefault("New Server Name");
	
	/** The enabled field. */
	public static final BooleanField Enabled = new BooleanField(META, "Enabled").setDefault(true);
	
	/** The Url field. */
	public static final StringField Url = new StringField(META, "Url", PersistentRecordUtils.DESC_FLAGS)
			.addValidator(new MqttServerUriValidator());
	/** The Username field. */
	public static final StringField Username = new StringField(META, "Username", PersistentRecordUtils.DESC_FLAGS);
	/**
	 * The Password field.
	 * 
	 * The setter stores the value encrypted; the getter also accepts a plain text value.
	 */
	public static final StringField Password = new StringField(META, "Password");
	
	/** The TLS Upload field. **/
	@Deprecated
	public static final StringField CertFileUpload = new StringField(META, "CertFileUpload");
	/** The list of tls files on the file system. **/
	@Deprecated
	public static final StringField CertFileList = new StringField(META, "CertFileList");
	/** Whether the tls files on the file system are to be deleted. **/
	@Deprecated
	public static final BooleanField DeleteCertFile = new BooleanField(META, "DeleteCertFile").setDefault(false);
	
	/** The ID of the CA Certificate file record associated with this EngineServerRecord */
	public static final LongField CaCertFileId = new LongField(META, "CaCertFileId").setDefault(0L);
	/** The CA Certificate EngineCertFileRecord associated with this EngineServerRecord */
	public static final ReferenceField<EngineCertFileRecord> CaCertFile = new ReferenceField<EngineCertFileRecord>(META, EngineCertFileRecord.META, "CaCertFile", PersistentRecordUtils.buildSFieldScalar(EngineServerRecord.CaCertFileId));
	
	/** The ID of the Client Certificate file record associated with this EngineServerRecord */
	public static final LongField ClientCertFileId = new LongField(META, "ClientCertFileId").setDefault(0L);
	/** The Client Certificate EngineCertFileRecord associated with this EngineServerRecord */
	public static final ReferenceField<EngineCertFileRecord> ClientCertFile = new ReferenceField<EngineCertFileRecord>(META, EngineCertFileRecord.META, "ClientCertFile", PersistentRecordUtils.buildSFieldScalar(EngineServerRecord.ClientCertFileId));
	
	/** The ID of the Client Private Key file record associated with this EngineServerRecord */
	public static final LongField ClientPrivateKeyFileId = new LongField(META, "ClientPrivateKeyFileId").setDefault(0L);	
	/** The Client Private Key EngineCertFileRecord associated with this EngineServerRecord */
	public static final ReferenceField<EngineCertFileRecord> ClientPrivateKeyFile = new ReferenceField<EngineCertFileRecord>(META, EngineCertFileRecord.META, "ClientPrivateKeyFile", PersistentRecordUtils.buildSFieldScalar(EngineServerRecord.ClientPrivateKeyFileId));
	
	/** The password for the client key if it has one */
	public static final StringField ClientKeyPassword = new StringField(META, "ClientKeyPassword");
	
	/** if hostname verification is to be used */
	public static final BooleanField HostnameVerification = new BooleanField(META, "HostnameVerification").setDefault(true);
	
	/** ALPN Extensions */
	public static final StringField TlsAlpnExtensions = new StringField(META, "TlsAlpnExtensions");

	/** The client id field. */
	public static final StringField ClientId = new StringField(META, "ClientId");
	/** The CleanSession field. **/
	public static final BooleanField	CleanSession	= new BooleanField(META, "CleanSession").setDefault(true);
	/** The secs for keep alive field. */
	public static final IntField KeepAlive = new IntField(META, "KeepAlive")
			.setDefault(30)
			.addValidator(new GreaterEqualIntValidator(5, false, "The MQTT Client Keep Alive must be greater than or equal to 5 seconds."));
	/** The filtered namespaces field. */
	public static final StringField FilteredNamespaces = new StringField(META, "FilteredNamespaces");
	
	/** The Main fields category. */
	public static final Category Main = new Category("EngineServerRecord.Category.Main", 1001)
			.include(PersistentRecordUtils.buildCategoryFields(Name, Enabled, Url, Username, Password));
	
	/** The TLS fields category. */
	public static final Category TLS = new Category("EngineServerRecord.Category.TLS", 1002)
			.include(PersistentRecordUtils.buildCategoryFields(CertFileUpload, CertFileList, DeleteCertFile, CaCertFile, ClientCertFile, ClientPrivateKeyFile, ClientKeyPassword, HostnameVerification, TlsAlpnExtensions));
	
	/** The Advanced fields category. */
	public static final Category Advanced = new Category("EngineServerRecord.Category.Advanced", 1003, true)
			.include(PersistentRecordUtils.buildCategoryFields(ClientId, CleanSession, KeepAlive, FilteredNamespaces));
	
	static {
		Name.getFormMeta().setShowDefault(false);
		Enabled.getFormMeta().setShowDefault(false);
		Url.getFormMeta().setShowDefault(false);
		
		// ProviderTextFieldEditorSource may be missing at runtime; the Url field then keeps its default editor.
		try  
		{  			
			// NoClassDefFoundError is an Error, not an Exception, so it has to be caught by name.
			Url.getFormMeta().setEditorSource(ProviderTextFieldEditorSource.getSharedInstance());  
		}
		catch(java.lang.NoClassDefFoundError ex) 
		{  
			
		}
		
		Password.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
		
		// The legacy cert fields stay in the TLS category but are hidden so old stored data still
		// maps.
		CertFileUpload.getFormMeta().setVisible(false);
		CertFileUpload.getFormMeta().setEditorSource(FileUploadEditorSource.getMultiFileInstance());
		CertFileUpload.getFormMeta().setEscapeHTMLOnDisplay(false);
		CertFileList.getFormMeta().setVisible(false);
		CertFileList.getFormMeta().setShowDefault(false);
		DeleteCertFile.getFormMeta().setVisible(false);
		DeleteCertFile.getFormMeta().setShowDefault(false);

		ClientKeyPassword.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());
		HostnameVerification.getFormMeta().setShowDefault(false);
		
		TlsAlpnExtensions.getFormMeta().setShowDefault(false);
		
		CleanSession.getFormMeta().setShowDefault(false);
		CleanSession.getFormMeta().setVisible(false);
	}
	
	/**
	 * A set of the fields that are manditory for this record.
	 * 
	* @return a set of the fields that are manditory for this record.
	 */
	public List<SFieldMeta> getManditoryFields() {
		// Fields a form must supply; Username and Password may stay empty.
		return Arrays.asList(
				Name,
				Enabled,
				Url,
				HostnameVerification,
				KeepAlive);
	}
	
	/**
	 * A set of the fields that have to be unique in for the record
	 * 
	* @return a set of the fields that have to be unique for the record.
	 */
	public List<SFieldMeta> getRequiredUniqueFields() {
		return List.of(
		        Name);
	}
	
	/**
	 * An array of fields that must filtered unique in the database.
	 * 
	 * return List of Pair - Array of Pairs of SFieldMeta.
	 */
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
		return Collections.emptyList();
	}
	
	@Override
	public Map<String, Object> createConfig(String primaryAlias, Map<String, Object> props) throws Exception {
		try {
			// Builds a fresh record and fills it from the props; any failure is logged and
			// rethrown to the script caller.
			EngineServerRecord record = EngineSettings.getInstance().getContext().getPersistenceInterface().createNew(META);
			
			updateProps(record, props);

			PersistenceUtils.notify(record, RecordOperation.ADD, EngineSettings.getInstance().getContext());
		} catch (Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", primaryAlias, (props != null) ? props.keySet() : null, e);
			throw e;
		}
		return null;
	}
	
	@Override
	public Map<String, Object> readConfig() {
		Map<String, Object> config = new HashMap<>();
		
		config.put("Id", getId());
		config.put("Name", getName());
		config.put("Enabled", isMqttServerConnectionEnabled());
		config.put("Url", getUrl());
		config.put("Username", getUsername());
		// Passwords are masked
		config.put("Password", "******");
		config.put("CaCertFileId", getCaCertFileId());
		config.put("ClientCertFileId", getClientCertFileId());
		config.put("ClientPrivateKeyFileId", getClientPrivateKeyFileId());
		config.put("ClientKeyPassword", "******");
		config.put("HostnameVerification", isHostnameVerificationEnabled());
		config.put("ClientId", getClientId());
		config.put("CleanSession", isCleanSession());
		config.put("KeepAlive", getKeepAlive());
		// Returns a Set; updateProps accepts a Set or a comma separated String for this key.
		config.put("FilteredNamespaces", getFilteredNamespaces());
		
		return config;
	}
	
	@Override
	public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
		// Errors are logged and rethrown to the caller.
		try {
			EngineServerRecord record = (EngineServerRecord) scriptableRecord;

			updateProps(record, props);
			
			PersistenceUtils.notify(record, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
		} catch (Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, (props != null) ? props.keySet() : null, e);
			throw e;
		}
		return null;
	}
	
	/**
	 * Applies every key, then saves once; an unknown key throws before the save, so earlier keys
	 * in the same map are applied in memory but never saved.
	 */
	private void updateProps(EngineServerRecord record, Map<String, Object> props) throws Exception {
		for (Map.Entry<String, Object> entry : props.entrySet()) {
			logger.trace("Handling entry: {}", entry.getKey());
			if ("Id".equals(entry.getKey())) {
				// An "Id" key overwrites the identity, so props can point the record at another
				// row.
				record.setId(RecordUtils.toLong(entry.getValue()));
			} else if ("Name".equals(entry.getKey())) {
				record.setName((String)entry.getValue());
			} else if ("Enabled".equals(entry.getKey())) {
				// The casts here and below throw ClassCastException when a script passes the wrong
				// type, such as a string for "Enabled".
				record.setMqttServerConnectionEnabled((Boolean)entry.getValue());
			} else if ("Url".equals(entry.getKey())) {
				record.setUrl((String)entry.getValue());
			} else if ("Username".equals(entry.getKey())) {
				record.setUsername((String)entry.getValue());
			} else if ("Password".equals(entry.getKey())) {
				// Goes through the encrypting setter, so scripts pass the clear text password.
				record.setPassword((String)entry.getValue());
			} else if ("CaCertFileId".equals(entry.getKey())) {
				record.setCaCertFileId(RecordUtils.toLong(entry.getValue()));
			} else if ("ClientCertFileId".equals(entry.getKey())) {
				record.setClientCertFileId(RecordUtils.toLong(entry.getValue()));
			} else if ("ClientPrivateKeyFileId".equals(entry.getKey())) {
				record.setClientPrivateKeyFileId(RecordUtils.toLong(entry.getValue()));
			} else if ("ClientKeyPassword".equals(entry.getKey())) {
				record.setClientKeyPassword((String)entry.getValue());
			} else if ("HostnameVerification".equals(entry.getKey())) {
				record.setHostnameVerification((Boolean)entry.getValue());
			} else if ("ClientId".equals(entry.getKey())) {
				record.setClientId((String)entry.getValue());
			} else if ("CleanSession".equals(entry.getKey())) {
				record.setCleanSession((Boolean)entry.getValue());
			} else if ("KeepAlive".equals(entry.getKey())) {
				// Must be an Integer; a Long or Double from a script fails the cast. The field
				// validator requires at least 5 seconds.
				record.setKeepAlive((Integer)entry.getValue());
			} else if ("FilteredNamespaces".equals(entry.getKey())) {
				Object namespaces = entry.getValue();
				record.setFilteredNamespaces((namespaces instanceof Collection) ? String.join(",", (Collection<String>) namespaces) : (String) namespaces);
			} else {
				logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getName());
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
			}
		}
		
		logger.info("Saving Record: {}", record);
		PersistenceUtils.save(record, EngineSettings.getInstance().getContext());
	}
	
	public void setId(Long id) {
		setLong(Id, id);
	}
	
	public Long getId() {
		return getLong(Id);
	}

	@Override
	public RecordMeta<EngineServerRecord> getMeta() {
		return META;
	}

	public void setName(String name) {
		setString(Name, name);
	}
	
	public String getName() {
		return getString(Name);
	}

	public void setMqttServerConnectionEnabled(Boolean enabled) {
		setBoolean(Enabled, enabled);
	}
	
	public Boolean isMqttServerConnectionEnabled() {
		return getBoolean(Enabled);
	}
	
	public void setUrl(String url) {
		setString(Url, url);
	}
	
	public String getUrl() {
		return getString(Url);
	}

	public void setUsername(String username) {
		setString(Username, username);
	}
	
	public String getUsername() {
		return getString(Username);
	}
	
	public void setPassword(String password) throws PasswordCryptoServiceException {
		// Setter does not test for null or empty string as that is up to the caller 
		// to validate the password before encoding it.
		
        password = PasswordCryptoService.getInstance().encrypt(password);
		setString(Password, password);
	}
	
	public String getPassword() {
		// Null and empty values are returned unchanged without touching the crypto service.
		String password = getString(Password);
		
		if ((password == null) || (password.isEmpty()) )
			return password;

		PasswordCryptoService cryptoService = PasswordCryptoService.getInstance();
		// A value that is not base64 encoded is treated as clear text.
		if (!cryptoService.isBase64Encoded(password)) {
		    return password;
		}
		
		try {
			// If decryption fails, the raw base64 text is returned as the password.
			password = cryptoService.decrypt(password);

		} catch (PasswordCryptoServiceException passwordCryptoServiceException) {
			// On failure the stored value is returned unchanged
			logger.warn("Failed to decrypt password: '{}', assuming it is not encrypted.", passwordCryptoServiceException.getMessage());
		}
		
		return password;
	}
	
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

	public EngineCertFileRecord getCaCertFile() {
		return findReference(CaCertFile, SQueryMode.SREAD_ONLY);
	}
	
	public Long getClientCertFileId() {
		return getLong(ClientCertFileId);
	}

	public void setClientCertFileId(Long id) {
		setLong(ClientCertFileId, id);
	}

	public EngineCertFileRecord getClientCertFile() {
		return findReference(ClientCertFile, SQueryMode.SREAD_ONLY);
	}
	
	public Long getClientPrivateKeyFileId() {
		return getLong(ClientPrivateKeyFileId);
	}

	public void setClientPrivateKeyFileId(Long id) {
		setLong(ClientPrivateKeyFileId, id);
	}

	public EngineCertFileRecord getClientPrivateKeyFile() {
		return findReference(ClientPrivateKeyFile, SQueryMode.SREAD_ONLY);
	}

	
	public void setClientKeyPassword(String clientKeyPassword) throws PasswordCryptoServiceException {
		// Setter does not test for null or empty string as that is up to the caller 
		// to validate the client key password before encoding it.
		
        clientKeyPassword = PasswordCryptoService.getInstance().encrypt(clientKeyPassword);
		setString(ClientKeyPassword, clientKeyPassword);
	}

	public String getClientKeyPassword() {
		String clientKeyPassword = getString(ClientKeyPassword);

		if ( (clientKeyPassword == null) || (clientKeyPassword.isEmpty()) )
			return clientKeyPassword;

		PasswordCryptoService cryptoService = PasswordCryptoService.getInstance();
		// A value that is not base64 encoded is treated as clear text.
		if (!cryptoService.isBase64Encoded(clientKeyPassword)) {
		    return clientKeyPassword;
		}
		
		try {
			// If decryption fails, the raw stored text is returned as the key password.
			clientKeyPassword = cryptoService.decrypt(clientKeyPassword);

		} catch (PasswordCryptoServiceException passwordCryptoServiceException) {
			// On failure the stored value is returned unchanged
			logger.warn("Failed to decrypt client key password: '{}', assuming it is not encrypted.", passwordCryptoServiceException.getMessage());
		}
		
		return clientKeyPassword;
	}
	
	public void setHostnameVerification(Boolean enabled) {
		setBoolean(HostnameVerification, enabled);
	}
	
	public Boolean isHostnameVerificationEnabled() {
		return getBoolean(HostnameVerification);
	}
	
	public void setTlsAlpnExtensions(String tlsAlpnExtensionsCommaSeparated) {
		setString(TlsAlpnExtensions, tlsAlpnExtensionsCommaSeparated);
	}
	
	public String getTlsAlpnExtensions() {
		return getString(TlsAlpnExtensions);
	}
	
	/**
	 * Returns null, not an empty array, when unset or blank. Entries are not trimmed, so "h2,
	 * http/1.1" yields " http/1.1" with a leading space.
	 */
	public String[] getSplitTlsAlpnExtensions() {
		String tlsAlpnExtensionsCommaSeparated = getString(TlsAlpnExtensions);
		if ((tlsAlpnExtensionsCommaSeparated == null) || (tlsAlpnExtensionsCommaSeparated.trim().isEmpty()) ) {
			return null;
		}

		return tlsAlpnExtensionsCommaSeparated.split(",");
	}
	
	public void setClientId(String clientId) {
		setString(ClientId, clientId);
	}
	
	public String getClientId() {
		return getString(ClientId);
	}
	
	/**
	 * Changes the shared form metadata, so it affects every record's form and not just this
	 * instance.
	 */
	public static void setCleanSessionVisibility(boolean visible) {
		CleanSession.getFormMeta().setVisible(visible);
	}
	
	public void setCleanSession(Boolean cleanSession) {
		setBoolean(CleanSession, cleanSession);
	}
	
	public Boolean isCleanSession() {
		return getBoolean(CleanSession);
	}
	
	public void setKeepAlive(Integer keepAlive) {
		setInt(KeepAlive, keepAlive);
	}
	
	public Integer getKeepAlive() {
		return getInt(KeepAlive);
	}
	
	public void setFilteredNamespaces(String filteredNamespaces) {
		setString(FilteredNamespaces, filteredNamespaces);
	}
	
	public Set<String> getFilteredNamespaces() {
		String namespaces = getString(FilteredNamespaces);
		// Splits on commas and trims the spaces around them, for example "a , b" gives {a, b}. An
		// empty string gives a set holding one empty string.
		return (namespaces != null) ? new HashSet<>(Arrays.asList(namespaces.split("\\s*,\\s*"))) : new HashSet<>();
	}
}

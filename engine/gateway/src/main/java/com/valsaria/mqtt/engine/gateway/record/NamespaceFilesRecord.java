/*
 * Holds one persisted set of file settings: an ignore flag, a host type, a base directory, a
 * topic-token flag, a storing policy and a file-attributes policy. The static field constants
 * define the columns and their defaults against META. The two categories group them on the
 * settings form, and the typed getters and setters read and write them through the
 * PersistentRecord base. Scripting reaches the record through readConfig and updateConfig, which
 * convert between these columns and a string-keyed map. updateConfig pins the record to one fixed
 * id before saving it as an update, while createConfig refuses to create a record.
 */
package com.valsaria.mqtt.engine.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.util.RecordUtils;
import com.valsaria.mqtt.engine.gateway.EngineGwHook;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.Category;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EnumField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;

public class NamespaceFilesRecord extends PersistentRecord implements ScriptableRecord {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(NamespaceFilesRecord.class.getName());
	
	/**
	 * Record metadata registered under the name NamespaceFilesRecord; every field constant below
	 * is built against it, and the noun keys name the record singular and plural.
	 */
	public static final RecordMeta<NamespaceFilesRecord> META = new RecordMeta<NamespaceFilesRecord>(NamespaceFilesRecord.class, "NamespaceFilesRecord").setNounKey("NamespaceFilesRecord.Noun").setNounPluralKey("NamespaceFilesRecord.Noun.Plural");
	
	@Override
	public RecordMeta<NamespaceFilesRecord> getRecordMeta() {
		return META;
	}

	/**
	 * Identity column; updateConfig overwrites it with EngineGwHook.NAMESPACE_FILES_RECORD_ID, so
	 * scripted saves target that one id.
	 */
	public static final IdentityField Id = new IdentityField(META);
	/**
	 * A new record starts with IgnoreFiles true, FileHostType ACTIVE, AddTopicTokens true,
	 * FileStoringPolicy REPLACE_EXISTING_FILE and BasicFileAttributesPolicy IGNORE;
	 * BaseFileDirectory alone has no default and stays unset until written.
	 */
	private static final boolean DFLT_IGNORE_FILES=true;
	public static final BooleanField IgnoreFiles = new BooleanField(META, "IgnoreFiles").setDefault(DFLT_IGNORE_FILES);
	private static final FileHostTypeEnum DFLT_FILE_HOST_TYPE=FileHostTypeEnum.ACTIVE;
	public static final EnumField<FileHostTypeEnum> FileHostType =  new EnumField<FileHostTypeEnum>(META, "FileHostType", FileHostTypeEnum.class).setDefault(DFLT_FILE_HOST_TYPE );
	public static final StringField BaseFileDirectory = new StringField(META, "BaseFileDirectory");
	private static final boolean DFLT_ADD_TOPIC_TOKENS=true;
	public static final BooleanField AddTopicTokens = new BooleanField(META, "AddTopicTokens").setDefault(DFLT_ADD_TOPIC_TOKENS);
	private static final FileStoringPolicyEnum DFLT_FILE_STORING_POLICY=FileStoringPolicyEnum.REPLACE_EXISTING_FILE;
	public static final EnumField<FileStoringPolicyEnum> FileStoringPolicy =  new EnumField<FileStoringPolicyEnum>(META, "FileStoringPolicy", FileStoringPolicyEnum.class).setDefault(DFLT_FILE_STORING_POLICY);
	private static final BasicFileAttributesPolicyEnum DFLT_FILE_ATTRIBUTES_POLICY=BasicFileAttributesPolicyEnum.IGNORE;
	public static final EnumField<BasicFileAttributesPolicyEnum> BasicFileAttributesPolicy =  new EnumField<BasicFileAttributesPolicyEnum>(META, "BasicFileAttributesPolicy", BasicFileAttributesPolicyEnum.class).setDefault(DFLT_FILE_ATTRIBUTES_POLICY);
	
	
	/**
	 * Gets the list of required unique fields. This record has none, so an empty list is returned.
	 * @return an empty list
	 */
	public List<SFieldMeta> getRequiredUniqueFields() {
		return Collections.emptyList();
	}
	
	/**
	 * Gets the list of fields that need to be uniquely filtered based on a field. This record has
	 * none, so an empty list is returned.
	 * @return an empty list
	 */
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
		return Collections.emptyList();
	}
	
	/*
	 * Category redefinition
	 */
	static final Category Main = new Category("NamespaceFilesRecord.Category.Settings.Main", 1000).include(
			IgnoreFiles,
			FileHostType
			);
	/**
	 * Second form section, ranked after Main by its 1001 order; together the two categories cover
	 * every column except Id.
	 */
	static final Category Location = new Category("NamespaceFilesRecord.Category.Settings.Location", 1001).include(
			BaseFileDirectory,
			AddTopicTokens,
			FileStoringPolicy,
			BasicFileAttributesPolicy
			);
	
	
	static {
		// The settings form does not display the default value beside IgnoreFiles.
		IgnoreFiles.getFormMeta().setShowDefault(false);
	}
	
	@Override
	public Map<String, Object> createConfig(String namespace, Map<String, Object> config) {
		// Only update is supported, so the caller gets null and nothing is saved.
		logger.error("Unable to create a NamespaceFilesRecord. It can only be updated");
		return null;
	}

	@Override
	public Map<String, Object> readConfig() {
		// Keys match the ones updateConfig accepts; enum columns are written with toString, while
		// updateConfig parses those keys with valueOf, which expects the constant name.
		Map<String, Object> rc = new HashMap<String, Object>();
		
		rc.put("Id", getId());
		rc.put("IgnoreFiles", getIgnoreFiles());
		rc.put("FileHostType", getFileHostType().toString());
		rc.put("BaseFileDirectory", getBaseFileDirectory());
		rc.put("AddTopicTokens",  getAddTopicTokens());
		rc.put("FileStoringPolicy", getFileStoringPolicy().toString());
		rc.put("BasicFileAttributesPolicy", getBasicFileAttributesPolicy().toString());
		
		return rc;
	}
	
	@Override
	public Map<String, Object> updateConfig(ScriptableRecord instance, Map<String, Object> config) throws Exception {
		try {
			// The record edited and saved is the instance passed in, not this one; a different
			// record class throws ClassCastException, which the catch below logs.
			NamespaceFilesRecord nfRec = (NamespaceFilesRecord)instance;
			// Pinning the id before applying entries makes the save below update the row with the
			// fixed id, whatever id the instance carried.
			nfRec.setId(EngineGwHook.NAMESPACE_FILES_RECORD_ID);
			
			for(Entry<String,Object> e: config.entrySet()) {
				logger.trace("Handling entry: {}", e);
				// Properties
				if("Id".equals(e.getKey()) && RecordUtils.toLong(e.getValue()) == nfRec.getId()) {
					// Reached only when the supplied Id passes the == test against the pinned id,
					// so it rewrites the same value; any other Id value skips every branch and
					// ends in the invalid-key error.
					nfRec.setId(RecordUtils.toLong(e.getValue()));
				} else if("IgnoreFiles".equals(e.getKey())) {
					// Values must already be Boolean objects; a String such as "true" raises
					// ClassCastException.
					nfRec.setIgnoreFiles((Boolean)e.getValue());
				} else if ("FileHostType".equals(e.getKey())) {
					// valueOf needs the exact constant name, for example "ACTIVE"; an unknown name
					// throws IllegalArgumentException and stops the update.
					nfRec.setFileHostType(FileHostTypeEnum.valueOf((String)e.getValue()));
				} else if ("BaseFileDirectory".equals(e.getKey())) {
					nfRec.setBaseFileDirectory((String)e.getValue());
				} else if ("AddTopicTokens".equals(e.getKey())) {
					nfRec.setAddTopicTokens((Boolean)e.getValue());
				} else if ("FileStoringPolicy".equals(e.getKey())) {
					nfRec.setFileStoringPolicy(FileStoringPolicyEnum.valueOf((String)e.getValue()));
				} else if ("BasicFileAttributesPolicy".equals(e.getKey())) {
					nfRec.setBasicFileAttributesPolicy(BasicFileAttributesPolicyEnum.valueOf((String)e.getValue()));
				} else {
					// An unknown key aborts before the save, but setters already applied to the
					// instance for earlier entries stay in memory.
					logger.error("Invalid configuration key of '{}' for {}", e.getKey(), nfRec.getId());
					throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
				}
			}
			logger.info("Saving Record: {}", nfRec);
			// Reached only after every entry was applied without error; the record is written as
			// an UPDATE through PersistenceUtils.saveAndNotify using the engine's gateway context.
			PersistenceUtils.saveAndNotify(nfRec, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
		}
		catch (Exception e) {
			// Failures are logged but not rethrown, so the caller receives null whether or not the
			// save happened.
			logger.error("Failed to configure via Python scripting for {} with props {}", instance, config, e);
		}
		return null;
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
	
	//Getters for SFieldMeta
	public boolean isIgnoreFilesField(SFieldMeta field) {
		// Each isXField check compares the given field meta with this record's static constant by
		// equals, telling the caller whether that meta is the named column.
		return field.equals(IgnoreFiles);
	}
	public boolean isFileHostTypeField(SFieldMeta field) {
		return field.equals(FileHostType);
	}
	public boolean isBaseFileDirectoryField(SFieldMeta field) {
		return field.equals(BaseFileDirectory);
	}
	public boolean isAddTopicTokensField(SFieldMeta field) {
		return field.equals(AddTopicTokens);
	}
	public boolean isFileStoringPolicyField(SFieldMeta field) {
		return field.equals(FileStoringPolicy);
	}
	public boolean isBasicFileAttributesPolicyField(SFieldMeta field) {
		return field.equals(BasicFileAttributesPolicy);
	}
	
	//IgnoreFiles
	public void setIgnoreFiles(boolean ignoreFiles) {
		setBoolean(IgnoreFiles, ignoreFiles);
	}
	public boolean getIgnoreFiles() {
		// getBoolean yields a boxed Boolean, unboxed here to the primitive return type.
		return getBoolean(IgnoreFiles).booleanValue();
	}
	//FileHostType
	public void setFileHostType(FileHostTypeEnum fileHostType) {
		setEnum(FileHostType, fileHostType);
	}
	public FileHostTypeEnum getFileHostType() {
		// getEnum returns a plain enum, so the cast narrows it to the declared enum type; the
		// other two enum getters do the same.
		return (FileHostTypeEnum) getEnum(FileHostType);
	}
	//BaseFileDirectory
	public void setBaseFileDirectory(String baseFileDirectory) {
		setString(BaseFileDirectory, baseFileDirectory);
	}
	public String getBaseFileDirectory() {
		return getString(BaseFileDirectory);
	}
	//AddTopicTokens
	public void setAddTopicTokens(Boolean addTopicTokens) {
		setBoolean(AddTopicTokens, addTopicTokens);
	}
	public boolean getAddTopicTokens() {
		return getBoolean(AddTopicTokens);
	}
	//FileStoringPolicy
	public void setFileStoringPolicy(FileStoringPolicyEnum fileStoringPolicy) {
		setEnum(FileStoringPolicy, fileStoringPolicy);
	}
	public FileStoringPolicyEnum getFileStoringPolicy() {
		return (FileStoringPolicyEnum) getEnum(FileStoringPolicy);
	}
	//BasicFileAttributesPolicy
	public void setBasicFileAttributesPolicy(BasicFileAttributesPolicyEnum basicFileAttributesPolicy) {
		setEnum(BasicFileAttributesPolicy, basicFileAttributesPolicy);
	}
	public BasicFileAttributesPolicyEnum getBasicFileAttributesPolicy() {
		return (BasicFileAttributesPolicyEnum) getEnum(BasicFileAttributesPolicy);
	}
}

/*
 * Persisted namespace entry whose NamespaceType constant determines its name, subscription and
 * root folder. The two-argument constructor calls setNamespaceType, which stores the type and
 * copies those three values from the constant. getName, getSubscription and getRootFolder
 * recompute them from the stored Type instead of reading their columns. Only Name and Enabled
 * appear on the settings form. Scripting reads Id, Name and Enabled through readConfig and changes
 * Name and Enabled through updateConfig, which first maps the type to one of four fixed ids and
 * rethrows any failure; createConfig refuses creation.
 */
package com.valsaria.mqtt.engine.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;

/**
 * A representation of a Namespace in persistent format
 *
 */
public class NamespaceRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(NamespaceRecord.class.getName());
	
	/**
	 * Record metadata registered under the name NamespaceRecord; all field constants below are
	 * built against it.
	 */
	public static final RecordMeta<NamespaceRecord> META = new RecordMeta<NamespaceRecord>(NamespaceRecord.class, "NamespaceRecord").setNounKey("NamespaceRecord.Noun").setNounPluralKey("NamespaceRecord.Noun.Plural");
	
	@Override
	public RecordMeta<NamespaceRecord> getRecordMeta() {
		return META;
	}

	public static final IdentityField Id = new IdentityField(META);
	public static final StringField Name = new StringField(META, "Name", SFieldFlags.SDESCRIPTIVE);
	public static final EnumField<NamespaceType> Type = new EnumField<NamespaceType>(META, "Type", NamespaceType.class, SFieldFlags.SDESCRIPTIVE);
	/**
	 * Enabled defaults to true, so a namespace built by either constructor starts enabled until
	 * set otherwise.
	 */
	public static final BooleanField Enabled = new BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE).setDefault(true);
	public static final StringField Subscription = new StringField(META, "Subscription");
	public static final StringField RootFolder = new StringField(META, "RootFolder");
	
	/*
	 * Category redefinition
	 */
	static final Category Main = new Category("NamespaceRecord.Category.Settings.Main", 1000).include(
			Name,
			Enabled
			);
	
	static {
		// Name is shown but not editable; Type, Subscription and RootFolder are hidden, which
		// leaves Enabled as the only editable field in the Main category.
		Name.getFormMeta().setVisible(true);
		Name.getFormMeta().setEnabled(false);
		Type.getFormMeta().setVisible(false);
		Subscription.getFormMeta().setVisible(false);
		Enabled.getFormMeta().setShowDefault(false);
		RootFolder.getFormMeta().setVisible(false);
	}

	/**
	 * Leaves every column at its default or unset; only the two-argument constructor fills Type,
	 * Name, Subscription and RootFolder.
	 */
	public NamespaceRecord() {
	}
	
	@Override 
	public List<SFieldMeta> getManditoryFields(){
		// Type and Enabled are the fields listed as mandatory; Name, Subscription and RootFolder
		// are all copied from Type and are not listed.
		return Arrays.asList(Type, Enabled);
	};
	
	@Override 
	public List<SFieldMeta> getRequiredUniqueFields(){
		return Collections.emptyList();
	}
	
	@Override 
	public List<Pair<SFieldMeta,SFieldMeta>> getRequiredFilteredUniqueFields(){
		return Collections.emptyList();
	}
	
	@Override
	public Map<String, Object> createConfig(String namespace, Map<String, Object> config) {
		// Only update is supported, so the caller gets null and nothing is saved.
		logger.error("Unable to create a NamespaceRecord. It can only be updated");
		return null;
	}

	@Override
	public Map<String, Object> readConfig() {
		// Name comes from getName and so reflects the Type constant, for example "Sparkplug B" for
		// SparkplugB.
		Map<String, Object> rc = new HashMap<String, Object>();
		
		rc.put("Id", getId());
		rc.put("Name", getName());
		rc.put("Enabled", getEnabled());
		
		return rc;
	}
	
	@Override
	public Map<String, Object> updateConfig(ScriptableRecord instance, Map<String, Object> config) throws Exception {
		try {
			NamespaceRecord namespaceRec = (NamespaceRecord)instance;
			// getName reads the Type constant, so the id is chosen by type: Elecsys, SparkplugA,
			// SparkplugB and Xirgo each map to a fixed id. Any other type, such as BBWzzard, is
			// rejected before any entry is applied.
			if(NamespaceType.Elecsys.getName().equals(namespaceRec.getName())) {
				namespaceRec.setId(EngineGwHook.NAMESPACE_ELECSYS_RECORD_ID);
			} else if (NamespaceType.SparkplugA.getName().equals(namespaceRec.getName())) {
				namespaceRec.setId(EngineGwHook.NAMESPACE_SPARKPLUG_A_RECORD_ID);
			} else if (NamespaceType.SparkplugB.getName().equals(namespaceRec.getName())) {
				namespaceRec.setId(EngineGwHook.NAMESPACE_SPARKPLUG_B_RECORD_ID);
			} else if (NamespaceType.Xirgo.getName().equals(namespaceRec.getName())) {
				namespaceRec.setId(EngineGwHook.NAMESPACE_XIRGO_RECORD_ID);
			} else {
				logger.error("Invalid record type '{}' for a custom namespace", namespaceRec.getName());
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid record type");
			}
			
			for(Entry<String,Object> e: config.entrySet()) {
				logger.trace("Handling entry: {}", e);
				// Properties
				if("Id".equals(e.getKey()) && RecordUtils.toLong(e.getValue()) == namespaceRec.getId()) {
					// Reached only when the supplied Id passes the == test against the id just
					// pinned; any other Id value falls to the invalid-key error.
					namespaceRec.setId(RecordUtils.toLong(e.getValue()));
				} else if("Name".equals(e.getKey())) {
					namespaceRec.setName((String)e.getValue());
				} else if("Enabled".equals(e.getKey())) {
					// Values must be Boolean objects; a String raises ClassCastException.
					namespaceRec.setEnabled((Boolean)e.getValue());
				} else {
					logger.error("Invalid configuration key of '{}' for {}", e.getKey(), namespaceRec.getName());
					// An unknown key aborts before the save, though changes made by earlier
					// entries remain on the instance.
					throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
				}
			}
			logger.info("Saving Record: {}", namespaceRec);
			// Reached only after every entry applied; the record is written as an UPDATE through
			// PersistenceUtils.saveAndNotify.
			PersistenceUtils.saveAndNotify(namespaceRec, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
		}
		catch (Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", instance, config, e);
			// The failure is rethrown after logging, so callers see invalid types, invalid keys
			// and save errors.
			throw e;
		}
		return null;
	}
	
	/**
	 * Creates a new Namespace Record of a certain type. New namespace filtering information is created based on the provided filters.
	 * @param namespaceType Type of the namespace to be created
	 * @param topicTokenFilters List of filters used for the namespace subscription
	 */
	public NamespaceRecord(NamespaceType namespaceType, List<Map<String, String>> topicTokenFilters) {
		// Example: SparkplugB with one filter map {#GROUP_FILTER_TAG#=G1} stores Subscription
		// "spBv1.0/G1/#"; with a null or empty list it stores the static "spBv1.0/#".
		setNamespaceType(namespaceType, topicTokenFilters);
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
	
	public void setNamespaceType(Enum<NamespaceType> namespaceType, List<Map<String, String>> topicTokenFilters) {
		// Type is set first, then the name, subscription and folder are copied from the same
		// constant, so those columns match Type when the record is built.
		setEnum(Type, namespaceType);
		setName(((NamespaceType)namespaceType).getName());
		setSubscription(((NamespaceType)namespaceType).getSubscriptions(topicTokenFilters));
		setRootFolder(((NamespaceType)namespaceType).getFolder());
	}
	
	public Enum<NamespaceType> getNamespaceType() {
		return getEnum(Type);
	}
	
	public void setName(String name) {
		setString(Name, name);
	}
	
	public String getName() {
		// Derived from the Type constant, not from the Name column written by setName.
		return ((NamespaceType)getEnum(Type)).getName();
	}
	
	public void setSubscription(String subscription) {
		setString(Subscription, subscription);
	}

	public String getSubscription(List<Map<String, String>> topicTokenFilters) {
		// Recomputes the subscription from the Type constant and the given filters; the stored
		// Subscription column is not read.
		return ((NamespaceType)getEnum(Type)).getSubscriptions(topicTokenFilters);
	}
	
	public void setRootFolder(String folder) {
		setString(RootFolder, folder);
	}
	
	public String getRootFolder() {
		// Taken from the Type constant rather than the RootFolder column.
		return ((NamespaceType)getEnum(Type)).getFolder();
	}

	public void setEnabled(boolean enabled) {
		setBoolean(Enabled, enabled);
	}
	
	public Boolean getEnabled() {
		return getBoolean(Enabled);
	}
}

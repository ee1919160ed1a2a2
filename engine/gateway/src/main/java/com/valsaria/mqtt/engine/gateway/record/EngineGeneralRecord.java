/*
 * Defines the engine's general settings as one persisted record. Static field descriptors bound to
 * META declare each column with its default and validators. The Category groups and the static
 * block shape how the settings form shows those columns, and typed getters and setters read and
 * write them. For scripting, readConfig flattens the record into a map keyed by setting name.
 * updateConfig takes a map with the same keys, applies each entry to the given record and saves it
 * as an UPDATE with notification; createConfig refuses, so the settings can only be updated, never
 * created.
 */
package com.valsaria.mqtt.engine.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.TagPathTokenValidator;
import com.valsaria.mqtt.common.gateway.record.util.TopicTokenValidator;
import com.valsaria.mqtt.common.util.RecordUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.util.LatchTagListValidator;
import com.valsaria.mqtt.engine.gateway.record.util.PrimaryHostControlTagListValidator;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.Category;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EnumField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.LongField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;
import com.inductiveautomation.ignition.gateway.web.components.editors.PasswordEditorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.validation.IValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;

/**
 * Serves both the persistence layer, through getRecordMeta and getMeta, which return the same
 * META, and scripting, through the ScriptableRecord and ManditoryFieldsRecord methods further
 * down.
 */
public class EngineGeneralRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(EngineGeneralRecord.class.getName());

	/**
	 * Every field descriptor below passes META to its constructor, and Java runs static
	 * initializers in textual order, so META must stay declared above them or they would receive
	 * null.
	 */
	public static final RecordMeta<EngineGeneralRecord> META = new RecordMeta<EngineGeneralRecord>(EngineGeneralRecord.class, "EngineGeneralRecord")
			.setNounKey("EngineGeneralRecord.Noun").setNounPluralKey("EngineGeneralRecord.Noun.Plural");

	@Override
	public RecordMeta<EngineGeneralRecord> getRecordMeta() {
		return META;
	}

	/**
	 * Returns its varargs array unchanged, so a call with no arguments yields an empty flag array,
	 * the same as the new SFieldFlags[0] used elsewhere.
	 */
	private static SFieldFlags[] buildSFieldFlags(SFieldFlags... flags) {
		return flags;
	}

	/**
	 * Primary key column; updateConfig resets it to 0 before applying a map, so scripted updates
	 * always target id 0.
	 */
	public static final IdentityField Id = new IdentityField(META);

	/**
	 * Defaults to true; the static block turns off showing the default in the form.
	 */
	public static final BooleanField Enabled = new BooleanField(META, "Enabled", new SFieldFlags[0])
			.setDefault(true);

	public static final BooleanField PrimaryHostEnabled = new BooleanField(META, "PrimaryHostEnabled", new SFieldFlags[0])
			.setDefault(true);

	/**
	 * Both validators are attached, so a Primary Host ID must pass the tag path token check and
	 * the topic token check.
	 */
	public static final StringField PrimaryHostId = new StringField(META, "PrimaryHostId", new SFieldFlags[0])
			.addValidator((IValidator) new TagPathTokenValidator("Primary Host ID", true))
			.addValidator((IValidator) new TopicTokenValidator("Primary Host ID"));

	/**
	 * This and the next two deprecated string columns are still declared so they stay in the
	 * record, but the static block hides them in the form, readConfig leaves them out and
	 * updateConfig rejects their keys.
	 */
	@Deprecated
	public static final StringField ApplicationIdFilters = new StringField(META, "ApplicationIdFilters", new SFieldFlags[0]);

	@Deprecated
	public static final StringField AwsAccessKey = new StringField(META, "AwsAccessKey", new SFieldFlags[0]);

	@Deprecated
	public static final StringField AwsSecretKey = new StringField(META, "AwsSecretKey", new SFieldFlags[0]);

	/**
	 * This and BlockCommands both default to true; BlockCommands is exposed to scripting under the
	 * key BlockDeviceCommands.
	 */
	public static final BooleanField BlockNodeCommands = new BooleanField(META, "BlockNodeCommands", new SFieldFlags[0])
			.setDefault(true);

	public static final BooleanField BlockCommands = new BooleanField(META, "BlockCommands", new SFieldFlags[0])
			.setDefault(true);

	/**
	 * Defaults to false and sits in the Commands category together with the hashing algorithm and
	 * password fields that follow.
	 */
	public static final BooleanField IncludeSecurityContext = new BooleanField(META, "IncludeSecurityContext", new SFieldFlags[0])
			.setDefault(false);

	/**
	 * Has no default, so the value can be null; readConfig writes its enum name only when it is
	 * set, and updateConfig turns a name back into a value with valueOf.
	 */
	public static final EnumField<HashingAlgorithmRecordEnumWrapper> SecurityContextHashingAlgorithm =
			new EnumField<>(META, "SecurityContextHashingAlgorithm", HashingAlgorithmRecordEnumWrapper.class,
					new SFieldFlags[0]);

	/**
	 * Shown through the shared password editor set in the static block; readConfig returns it as
	 * stored.
	 */
	public static final StringField SecurityContextHashingPassword =
			new StringField(META, "SecurityContextHashingPassword", new SFieldFlags[0]);

	public static final BooleanField BlockTagPropertyChanges = new BooleanField(META, "BlockTagPropertyChanges", new SFieldFlags[0])
			.setDefault(false);

	/**
	 * Defaults to Ignore and is both hidden and stripped of its default display in the static
	 * block; no scripting key maps to it.
	 */
	@Deprecated
	public static final EnumField<FilePolicy> FileHandlingPolicy = new EnumField<FilePolicy>(META, "FileHandlingPolicy",
			FilePolicy.class, new SFieldFlags[0]).setDefault(FilePolicy.Ignore);

	@Deprecated
	public static final StringField FileLocation = new StringField(META, "FileLocation", new SFieldFlags[0]);

	public static final BooleanField StoreHistoricalEvents = new BooleanField(META, "StoreHistoricalEvents", new SFieldFlags[0])
			.setDefault(true);

	public static final BooleanField EnableLatching = new BooleanField(META, "EnableLatching", new SFieldFlags[0])
			.setDefault(false);

	/**
	 * Defaults to 2000; updateConfig converts incoming values with RecordUtils.toLong rather than
	 * casting them, unlike the Boolean and String fields.
	 */
	public static final LongField LatchTimeout = new LongField(META, "LatchTimeout", new SFieldFlags[0])
			.setDefault(2000L);

	/**
	 * Checked by LatchTagListValidator whenever the value is edited through a form that applies
	 * field validators.
	 */
	public static final StringField LatchTagList = new StringField(META, "LatchTagList", new SFieldFlags[0])
			.addValidator(new LatchTagListValidator());

	// a ; delimited string of property names to never listen to
	public static final StringField FilteredProperties =
			new StringField(META, "FilteredProperties", buildSFieldFlags())
					.setDefault("accessRights;clampMode;deadband;deadbandMode;formatString;"
							+ "historicalDeadband;historicalDeadbandMode;historicalDeadbandStyle;"
							+ "historyEnabled;historyMaxAge;historyMaxAgeUnits;historyProvider;historySampleRate;historySampleRateUnits;"
							+ "historyTagGroup;historyTimeDeadband;historyTimeDeadbandUnits;"
							+ "opcItemPath;opcServer;permissionModel;rawHigh;rawLow;"
							+ "sampleMode;scaleFactor;scaleMode;scaledHigh;scaledLow;tagGroup;"
							+ "valueSource;expression;expressionType;ConfiguredTagPath;eventScripts;readPermissions;writePermissions;eventScripts")
					.setWide();

	public static final BooleanField EnableBdSeqChecking = new BooleanField(META, "EnableBdSeqChecking",
			new SFieldFlags[0]).setDefault(true);

	public static final BooleanField MetricTimestampValidation = new BooleanField(META, "MetricTimestampValidation", new SFieldFlags[0])
			.setDefault(true);

	/**
	 * Multi-line in the form; its default display is turned off in the static block.
	 */
	public static final StringField CustomProperties = new StringField(META, "CustomProperties", new SFieldFlags[0]).setMultiLine();

	public static final BooleanField EnablePrimaryHostSubscriptions = new BooleanField(META, "EnablePrimaryHostSubscriptions", new SFieldFlags[0]).setDefault(false);

	/**
	 * Multi-line, wide and validated by PrimaryHostControlTagListValidator; unlike most fields
	 * here it keeps the default form setting for showing its default.
	 */
	public static final StringField PrimaryHostControlTagList =
			new StringField(META, "PrimaryHostControlTagList", new SFieldFlags[0])
					.setMultiLine().setWide()
					.addValidator(new PrimaryHostControlTagListValidator());

	// ------------------------------------------------------------------------
	// UI related settings
	// ------------------------------------------------------------------------

	static final Category Main = new Category("EngineGeneralRecord.Category.Main", 1000).include(Enabled, PrimaryHostEnabled, PrimaryHostId);

	/**
	 * Groups only the two AWS key fields, which the static block hides, so this category has no
	 * visible fields of its own.
	 */
	@SuppressWarnings("WeakerAccess")
	static final Category Aws = new Category("EngineGeneralRecord.Category.Aws", 1001).include(AwsAccessKey, AwsSecretKey);

	/**
	 * Groups command blocking with the security context settings so they are edited together.
	 */
	static final Category Commands = new Category("EngineGeneralRecord.Category.Commands", 1002).include(BlockNodeCommands, BlockCommands, IncludeSecurityContext,
			SecurityContextHashingAlgorithm, SecurityContextHashingPassword);

	static final Category Misc = new Category("EngineGeneralRecord.Category.Misc", 1003).include(BlockTagPropertyChanges, StoreHistoricalEvents);

	/**
	 * Holds latching, property filtering, sequence and timestamp checks, custom properties and
	 * primary host subscription settings; it is the only category built with the extra boolean
	 * argument.
	 */
	static final Category Advanced = new Category("EngineGeneralRecord.Category.Advanced",
			1004, true).include(EnableLatching, LatchTimeout, LatchTagList, FilteredProperties, EnableBdSeqChecking,
					MetricTimestampValidation, CustomProperties, EnablePrimaryHostSubscriptions, PrimaryHostControlTagList);

	static {

		// This static block comes after every field and category initializer, so all descriptors
		// exist by the time their form metadata is adjusted here.
		Enabled.getFormMeta().setShowDefault(false);
		Enabled.getFormMeta().setFieldDescriptionKey("EngineGeneralRecord.Enabled.Desc");

		PrimaryHostEnabled.getFormMeta().setShowDefault(false);

		// Hiding a field affects only the form; the column is still defined and persisted.
		ApplicationIdFilters.getFormMeta().setVisible(false);

		AwsAccessKey.getFormMeta().setVisible(false);
		AwsSecretKey.getFormMeta().setVisible(false);

		BlockNodeCommands.getFormMeta().setShowDefault(false);
		BlockCommands.getFormMeta().setShowDefault(false);

		IncludeSecurityContext.getFormMeta().setShowDefault(false);

		// Renders the hashing password with the password editor instead of a plain text box.
		SecurityContextHashingPassword.getFormMeta().setEditorSource(PasswordEditorSource.getSharedInstance());

		BlockTagPropertyChanges.getFormMeta().setShowDefault(false);

		// FileHandlingPolicy gets both calls; FileLocation is only hidden.
		FileHandlingPolicy.getFormMeta().setVisible(false);
		FileHandlingPolicy.getFormMeta().setShowDefault(false);
		FileLocation.getFormMeta().setVisible(false);

		StoreHistoricalEvents.getFormMeta().setShowDefault(false);

		EnableLatching.getFormMeta().setShowDefault(false);

		FilteredProperties.getFormMeta().setShowDefault(false);

		EnableBdSeqChecking.getFormMeta().setShowDefault(false);

		MetricTimestampValidation.getFormMeta().setShowDefault(false);

		CustomProperties.getFormMeta().setShowDefault(false);

		EnablePrimaryHostSubscriptions.getFormMeta().setShowDefault(false);

	}

	/**
	 * Returns a new empty list on every call, so this record names no mandatory fields.
	 */
	@Override
	public List<SFieldMeta> getManditoryFields() {
		// Verify these are set
		return new ArrayList<>();
	}

	/**
	 * No unique field constraints are declared, either alone or below as filtered pairs.
	 */
	@Override
	public List<SFieldMeta> getRequiredUniqueFields() {
		return Collections.emptyList();
	}

	@Override
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
		return Collections.emptyList();
	}

	/**
	 * Scripted creation always fails here: it logs an error and returns null without touching the
	 * record.
	 */
	@Override
	public Map<String, Object> createConfig(String type, Map<String, Object> props) {
		logger.error("Unable to create a EngineGeneralRecord. It can only be updated");
		return null;
	}

	@Override
	public Map<String, Object> readConfig() {
		// Keys match those accepted by updateConfig, so a map read here can be passed back
		// unchanged; the HashMap gives no key order.
		Map<String, Object> config = new HashMap<>();
		config.put("Id", getId());
		config.put("Enabled", getEnabled());
		config.put("PrimaryHostEnabled", isPrimaryHostEnabled());
		config.put("PrimaryHostId", getPrimaryHostId());
		config.put("BlockNodeCommands", getBlockNodeCommands());
		// Uses the key BlockDeviceCommands for the BlockCommands field, matching the branch in
		// updateConfig.
		config.put("BlockDeviceCommands", getBlockCommands());
		config.put("IncludeSecurityContext", getIncludeSecurityContext());
		// Guarded because the algorithm field has no default and calling name() on null would
		// throw; when it is unset the key is simply absent.
		if (getSecurityContextHashingAlgorithm() != null) {
			config.put("SecurityContextHashingAlgorithm", getSecurityContextHashingAlgorithm().name());
		}
		config.put("SecurityContextHashingPassword", getSecurityContextHashingPassword());
		config.put("BlockTagPropertyChanges", getBlockTagPropertyChanges());
		config.put("StoreHistoricalEvents", getStoreHistoricalEvents());
		config.put("EnableLatching", getEnableLatching());
		config.put("LatchTimeout", getLatchTimeout());
		config.put("LatchTagList", getLatchTagList());
		config.put("FilteredProperties", getFilteredProperties());
		config.put("EnableBdSeqChecking", getEnableBdSeqChecking());
		config.put("MetricTimestampValidation", getMetricTimestampValidation());
		config.put("CustomProperties", getCustomProperties());
		config.put("EnablePrimaryHostSubscriptions", getEnablePrimaryHostSubscriptions());
		config.put("PrimaryHostControlTagList", getPrimaryHostControlTagList());
		return config;
	}

	@Override
	public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
		try {
			// Casts the given record, not this instance; a record of another type throws
			// ClassCastException, which the catch below logs.
			EngineGeneralRecord record = (EngineGeneralRecord) scriptableRecord;

			// Setup Default as 0
			record.setId(0L);

			// Entries are applied one at a time in the map's iteration order, and any failing
			// entry stops the loop before the save.
			for (Map.Entry<String, Object> entry : props.entrySet()) {
				logger.trace("Handling entry: {}", entry);
				// The id was just set to 0, so an Id entry matches only when its value is 0; any
				// other Id value falls through to the final else and is rejected as an invalid
				// key.
				if ("Id".equals(entry.getKey()) && RecordUtils.toLong(entry.getValue()) == record.getId()) {
					record.setId(RecordUtils.toLong(entry.getValue()));
				} else if ("Enabled".equals(entry.getKey())) {
					// Boolean and String entries are cast directly; a value of another type throws
					// ClassCastException, while a null value passes the cast and is handed to the
					// setter.
					record.setEnabled((Boolean) entry.getValue());
				} else if ("PrimaryHostEnabled".equals(entry.getKey())) {
					record.setPrimaryHostEnabled((Boolean) entry.getValue());
				} else if ("PrimaryHostId".equals(entry.getKey())) {
					record.setPrimaryHostId((String) entry.getValue());
				} else if ("BlockNodeCommands".equals(entry.getKey())) {
					record.setBlockNodeCommands((Boolean) entry.getValue());
				} else if ("BlockDeviceCommands".equals(entry.getKey())) {
					record.setBlockCommands((Boolean) entry.getValue());
				} else if ("IncludeSecurityContext".equals(entry.getKey())) {
					record.setIncludeSecurityContext((Boolean) entry.getValue());
				} else if ("SecurityContextHashingAlgorithm".equals(entry.getKey())) {
					// valueOf throws IllegalArgumentException for a name that is not a constant
					// and NullPointerException for null; both end in the catch, so nothing is
					// saved.
					record.setSecurityContextHashingAlgorithm(
							HashingAlgorithmRecordEnumWrapper.valueOf((String) entry.getValue()));
				} else if ("SecurityContextHashingPassword".equals(entry.getKey())) {
					record.setSecurityContextHashingPassword((String) entry.getValue());
				} else if ("BlockTagPropertyChanges".equals(entry.getKey())) {
					record.setBlockTagPropertyChanges((Boolean) entry.getValue());
				} else if ("StoreHistoricalEvents".equals(entry.getKey())) {
					record.setStoreHistoricalEvents((Boolean) entry.getValue());
				} else if ("EnableLatching".equals(entry.getKey())) {
					record.setEnableLatching((Boolean) entry.getValue());
				} else if ("LatchTimeout".equals(entry.getKey())) {
					// LatchTimeout is the only value here that goes through a conversion helper
					// instead of a cast.
					record.setLatchTimeout(RecordUtils.toLong(entry.getValue()));
				} else if ("LatchTagList".equals(entry.getKey())) {
					record.setLatchTagList((String) entry.getValue());
				} else if ("FilteredProperties".equals(entry.getKey())) {
					record.setFilteredProperties((String) entry.getValue());
				} else if ("EnableBdSeqChecking".equals(entry.getKey())) {
					record.setEnableBdSeqChecking((Boolean) entry.getValue());
				} else if ("MetricTimestampValidation".equals(entry.getKey())) {
					record.setMetricTimestampValidation((Boolean) entry.getValue());
				} else if ("CustomProperties".equals(entry.getKey())) {
					record.setCustomProperties((String) entry.getValue());
				} else if ("EnablePrimaryHostSubscriptions".equals(entry.getKey())) {
					record.setEnablePrimaryHostSubscriptions((Boolean) entry.getValue());
				} else if ("PrimaryHostControlTagList".equals(entry.getKey())) {
					record.setPrimaryHostControlTagList((String) entry.getValue());
				} else {
					// Unknown keys, including the deprecated fields' names, abort the update;
					// setters already applied stay on the in-memory record but are not saved.
					logger.error("Invalid configuration key of '{}'", entry.getKey());
					throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
				}
			}

			// Reached only when every entry was applied; the save is tagged UPDATE and uses the
			// context from the EngineSettings singleton.
			logger.info("Saving Record: {}", record);
			PersistenceUtils.saveAndNotify(record, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
		} catch (Exception e) {
			// Logs only the key set of props, not their values, and swallows the exception, so
			// callers get no error signal.
			logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, (props != null) ? props.keySet() : null, e);
		}
		// Every path returns null, whether or not the save ran.
		return null;
	}

	/**
	 * These accessors wrap PersistentRecord's typed get and set calls for the matching field
	 * descriptor, so values use the types those descriptors declare.
	 */
	public void 					setId(Long id) { this.setLong(Id, id); }
	public Long 					getId() { return this.getLong(Id); }
	public void 					setPrimaryHostEnabled(Boolean enabled) { this.setBoolean(PrimaryHostEnabled, enabled); }
	public Boolean 					isPrimaryHostEnabled() { return this.getBoolean(PrimaryHostEnabled); }
	public void 					setPrimaryHostId(String id) { this.setString(PrimaryHostId, id); }
	public String 					getPrimaryHostId() { return this.getString(PrimaryHostId); }
	@Deprecated
	public void 					setApplicationIdFilters(String filters) { this.setString(ApplicationIdFilters, filters); }
	@Deprecated
	public String 					getApplicationIdFilters() { return this.getString(ApplicationIdFilters); }
	public void 					setAwsAccessKey(String awsAccessKey) { this.setString(AwsAccessKey, awsAccessKey); }
	public String 					getAwsAccessKey() { return this.getString(AwsAccessKey); }
	public void 					setAwsSecretKey(String awsSecretKey) { this.setString(AwsSecretKey, awsSecretKey); }
	public String 					getAwsSecretKey() { return this.getString(AwsSecretKey); }
	public void 					setBlockNodeCommands(Boolean blockNodeCommands) { this.setBoolean(BlockNodeCommands, blockNodeCommands); }
	public Boolean 					getBlockNodeCommands() { return this.getBoolean(BlockNodeCommands); }
	public void 					setBlockCommands(Boolean blockCommands) { this.setBoolean(BlockCommands, blockCommands); }
	public Boolean 					getBlockCommands() { return this.getBoolean(BlockCommands); }
	public void 					setIncludeSecurityContext(Boolean includeSecurityContext) { this.setBoolean(IncludeSecurityContext, includeSecurityContext); }
	public Boolean 					getIncludeSecurityContext() { return this.getBoolean(IncludeSecurityContext); }
	/**
	 * Takes any Enum typed to the wrapper and stores it through setEnum; the getter returns the
	 * wrapper type directly.
	 */
	public void 					setSecurityContextHashingAlgorithm(Enum<HashingAlgorithmRecordEnumWrapper> hashingAlgorithm) { this.setEnum(SecurityContextHashingAlgorithm, hashingAlgorithm); }
	public HashingAlgorithmRecordEnumWrapper 	getSecurityContextHashingAlgorithm() { return this.getEnum(SecurityContextHashingAlgorithm); }
	public void 					setSecurityContextHashingPassword(String securityContextHashingPassword) { this.setString(SecurityContextHashingPassword, securityContextHashingPassword); }
	public String 					getSecurityContextHashingPassword() { return this.getString(SecurityContextHashingPassword); }
	public void 					setBlockTagPropertyChanges(Boolean blockTagPropertyChanges) { this.setBoolean(BlockTagPropertyChanges, blockTagPropertyChanges); }
	public Boolean 					getBlockTagPropertyChanges() { return this.getBoolean(BlockTagPropertyChanges); }
	public void 					setStoreHistoricalEvents(Boolean storeHistoricalEvents) { this.setBoolean(StoreHistoricalEvents, storeHistoricalEvents); }
	public Boolean 					getStoreHistoricalEvents() { return this.getBoolean(StoreHistoricalEvents); }
	public void 					setEnableLatching(Boolean enableLatching) { this.setBoolean(EnableLatching, enableLatching); }
	public Boolean 					getEnableLatching() { return this.getBoolean(EnableLatching); }
	public void 					setLatchTimeout(Long latchTimeout) { this.setLong(LatchTimeout, latchTimeout); }
	public Long 					getLatchTimeout() { return this.getLong(LatchTimeout); }
	public void 					setLatchTagList(String latchTagList) { this.setString(LatchTagList, latchTagList); }
	public String 					getLatchTagList() { return this.getString(LatchTagList); }
	public void 					setPrimaryHostControlTagList(String tagList) { this.setString(PrimaryHostControlTagList, tagList); }
	public String 					getPrimaryHostControlTagList() { return this.getString(PrimaryHostControlTagList); }
	/**
	 * The getters for the primary host subscription, BdSeq checking and timestamp validation flags
	 * come before their setters here, but they behave the same as the other pairs.
	 */
	public Boolean 					getEnablePrimaryHostSubscriptions() { return this.getBoolean(EnablePrimaryHostSubscriptions); }
	public void 					setEnablePrimaryHostSubscriptions(Boolean enable) { this.setBoolean(EnablePrimaryHostSubscriptions, enable); }
	public void 					setFilteredProperties(String props) { this.setString(FilteredProperties, props); }
	public String 					getFilteredProperties() { return this.getString(FilteredProperties); }
	public Boolean 					getEnableBdSeqChecking() { return this.getBoolean(EnableBdSeqChecking); }
	public void 					setEnableBdSeqChecking(Boolean enable) { this.setBoolean(EnableBdSeqChecking, enable); }
	public Boolean 					getMetricTimestampValidation() { return this.getBoolean(MetricTimestampValidation); }
	public void 					setMetricTimestampValidation(Boolean metricTimestampValidation) { this.setBoolean(MetricTimestampValidation, metricTimestampValidation); }
	public void 					setCustomProperties(String customProperties) { this.setString(CustomProperties, customProperties); }
	public String 					getCustomProperties() { return this.getString(CustomProperties); }
	public void 					setEnabled(Boolean enabled) { this.setBoolean(Enabled, enabled); }
	public Boolean 					getEnabled() { return this.getBoolean(Enabled); }

	/**
	 * Returns the same META as getRecordMeta, so both lookups describe the same record type.
	 */
	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}
}

/*
 * Stores one namespace rule (a source string, a replacement string, a regex flag and an order
 * index) tied to a namespace record by its id, as an Ignition persistent record that scripting can
 * also create, read and update through string-keyed property maps. The static field metadata
 * defines the stored columns and the settings form. createConfig and updateConfig both go through
 * updateProps, which applies each map entry to its setter and saves the record; only after that
 * save is an ADD or UPDATE notification sent. readConfig emits exactly the keys updateProps
 * accepts, so its map can be passed back in unchanged.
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

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;

/**
 * <p>
 * <code>DefaultNamespaceConvertRecord</code> is the interface between the Ignition Engine and the 
 * Datastore.
 * </p>
 */
public class DefaultNamespaceConvertRecord extends PersistentRecord implements NamespaceConvertRecord, ManditoryFieldsRecord, ScriptableRecord {
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = LoggerFactory.getLogger(DefaultNamespaceConvertRecord.class.getName());

	// Persistent Interface Fields
	public static final RecordMeta<DefaultNamespaceConvertRecord> META = new RecordMeta<DefaultNamespaceConvertRecord>(DefaultNamespaceConvertRecord.class, "DefaultNamespaceConvertRecord");
	public RecordMeta<DefaultNamespaceConvertRecord> getRecordMeta() {
		return META;
	}

	public static final IdentityField Id = new IdentityField(META);
	public static final LongField DefaultNamespaceId = new LongField(META, "DefaultNamespaceId");
	/**
	 * Reference to the owning NamespaceRecord, built over the DefaultNamespaceId column, so the
	 * reference and the raw id read from the same stored value.
	 */
	public static final ReferenceField<NamespaceRecord> DefaultNamespace = new ReferenceField<NamespaceRecord>(META, NamespaceRecord.META, "DefaultNamespace",PersistentRecordUtils.buildSFieldScalar(DefaultNamespaceId));
	public static final IntField	OrderIndex           = new IntField(META, "OrderIndex",PersistentRecordUtils.DESC_FLAGS).setIndexed(true);
	public static final StringField	Source     			 = new StringField(META, "Source",PersistentRecordUtils.DESC_FLAGS);
	public static final StringField	Replacement		 	 = new StringField(META, "Replacement",PersistentRecordUtils.DESC_FLAGS);
	/**
	 * Defaults to false, so a rule saved without a Regex entry is stored as a non-regex rule.
	 */
	public static final BooleanField Regex               = new BooleanField(META, "Regex",PersistentRecordUtils.DESC_FLAGS).setDefault(false);
	
	/**
	 * Form category for the four user-facing fields; the namespace id is not in it and the
	 * reference field is hidden below, so the owner cannot be chosen in this form.
	 */
	public static final Category Main = new Category("DefaultNamespaceConvertRecord.Category.Main", 1000)
			.include(OrderIndex, Source, Replacement, Regex);

	static {
		
		DefaultNamespace.getFormMeta().setVisible(false);

		Regex.getFormMeta().setShowDefault(false);
	}
	
	@Override
	public List<SFieldMeta> getManditoryFields() {
		// Replacement is the one data field not listed, so only it may be left unset by this
		// check.
		return Arrays.asList(DefaultNamespaceId,OrderIndex, Source,Regex);
	}

	@Override
	public List<SFieldMeta> getRequiredUniqueFields() {
		return Collections.emptyList();
	}
	
	@Override
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
		// Pairs DefaultNamespaceId with Source for the filtered uniqueness check, so Source is
		// checked together with the owning namespace rather than across all rules.
		return List.of(Pair.of(DefaultNamespaceId, Source));
	}
	
	/**
	 * Any failure, including an unknown key or a failed save, is caught and logged rather than
	 * thrown, and the method returns null whether or not it succeeded.
	 */
	@Override
	public Map<String, Object> createConfig(String propsType, Map<String, Object> props) {
		
		try {
			DefaultNamespaceConvertRecord record = EngineSettings.getInstance().getContext().getPersistenceInterface().createNew(META);
			updateProps(record, props);
			
			PersistenceUtils.notify(record, RecordOperation.ADD, EngineSettings.getInstance().getContext());
		}
		catch(Exception e) {
			
			// With two placeholders and three arguments, SLF4J treats the trailing exception as
			// the throwable and logs its stack trace.
			logger.error("Failed to configure via Python scripting for {} with props {}",
					new Object[] {
							propsType,
							props,
							e
					}
			);
		}
		return null;
	}

	@Override
	public Map<String, Object> readConfig() {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Id", getId());
		map.put("DefaultNamespaceId", getDefaultNamespaceId());
		map.put("OrderIndex", getOrderIndex());
		map.put("Source", getSource());
		map.put("Replacement", getReplacement());
		map.put("Regex", isRegex());
		
		return map;
	}

	@Override
	public Map<String, Object> updateConfig(ScriptableRecord record, Map<String, Object> props) throws Exception {
		
		try {	
			// The cast requires a record of this class; any other ScriptableRecord raises
			// ClassCastException, which the catch below logs without rethrowing.
			DefaultNamespaceConvertRecord beanRecord = (DefaultNamespaceConvertRecord) record;
			updateProps(beanRecord, props);

			PersistenceUtils.notify(beanRecord, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
		}
		catch(Exception e) {
			
			logger.error("Failed to configure via Python scripting for {} with props {}",
					new Object[] {
							record,
							props,
							e
					}
			);
		}
		return null;
	}

	/**
	 * Keys are matched case-sensitively against the six names readConfig writes; every recognised
	 * entry is applied before a single save at the end.
	 */
	private void updateProps(DefaultNamespaceConvertRecord record, Map<String, Object> props) throws Exception {

		for(Map.Entry<String, Object> entry : props.entrySet()) {
			
			logger.trace("Handling entry: {}", entry);

			if("Id".equals(entry.getKey())) {
				
				// RecordUtils.toLong converts the value, so an Id need not arrive as a Long.
				record.setId(RecordUtils.toLong(entry.getValue()));
				continue;
			}
			else if("DefaultNamespaceId".equals(entry.getKey())) {
				
				record.setDefaultNamespaceId(RecordUtils.toLong(entry.getValue()));
				continue;
			}
			else if("OrderIndex".equals(entry.getKey())) {
				
				// Unlike the id fields, OrderIndex is cast directly, so it must arrive as an
				// Integer; a Long such as 5L raises ClassCastException.
				record.setOrderIndex((Integer) entry.getValue());
				continue;
			}
			else if("Source".equals(entry.getKey())) {
				
				record.setSource((String) entry.getValue());
				continue;
			}
			else if("Replacement".equals(entry.getKey())) {
				
				record.setReplacement((String) entry.getValue());
				continue;
			}
			else if("Regex".equals(entry.getKey())) {
				
				// setRegex takes a primitive boolean, so the value must be a non-null Boolean or
				// unboxing throws.
				record.setRegex((Boolean) entry.getValue());
				continue;
			}
			else {
				
				logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getId());
				// Throwing here ends the loop before the save, so nothing is persisted, though
				// entries already applied stay set on this in-memory record.
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
			}
		}

		logger.info("Saving Record: {}", record);
		PersistenceUtils.save(record, EngineSettings.getInstance().getContext());
	}
	
	public void setId(Long id) {
		setLong(Id, id);
	}

	@Override
	public Long getId() {
		return getLong(Id);
	}

	@Override
	public RecordMeta<DefaultNamespaceConvertRecord> getMeta() {
		return META;
	}
	
	public Long getDefaultNamespaceId() {
		return getLong(DefaultNamespaceId);
	}

	public void setDefaultNamespaceId(Long id) {
		setLong(DefaultNamespaceId, id);
	}

	public NamespaceRecord getNamespace() {
		
		// Looks the namespace up by the stored id each time instead of reading the reference
		// field.
		SQuery<NamespaceRecord> query = new SQuery<>(NamespaceRecord.META).eq(NamespaceRecord.Id, getDefaultNamespaceId());
		List<NamespaceRecord> recordList =  EngineSettings.getInstance().getContext().getPersistenceInterface().getSession().query(query);
		
		// Returns the namespace only when exactly one row matches; no match, several matches or a
		// null list all give null.
		if (recordList != null && recordList.size() == 1) {
			return recordList.get(0);
		}
		
		return null;
	}
	
	public void setOrderIndex(Integer orderIndex) {
		setInt(OrderIndex, orderIndex);
	}

	@Override
	public int getOrderIndex() {
		return getInt(OrderIndex);
	}

	public void setSource(String source) {
		setString(Source, source);
	}

	@Override
	public String getSource() {
		return getString(Source);
	}

	public void setReplacement(String replacement) {
		setString(Replacement, replacement);
	}

	@Override
	public String getReplacement() {
		return getString(Replacement);
	}

	public void setRegex(boolean isRegex) {
		setBoolean(Regex, isRegex);
	}

	@Override
	public boolean isRegex() {
		return getBoolean(Regex);
	}
}

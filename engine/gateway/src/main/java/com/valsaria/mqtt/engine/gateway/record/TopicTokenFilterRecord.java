/*
 * Stores a namespace reference together with group and edge node ID strings, and lets scripts
 * create, read and update such a record. Both createConfig and updateConfig pass the incoming
 * property map to updateProps, which sets fields by key and saves the record. Each then sends an
 * ADD or UPDATE notice through PersistenceUtils, using the EngineSettings context. readConfig
 * returns the same four keys that updateProps accepts, so its map can be fed back in. getNamespace
 * queries for the linked NamespaceRecord by the stored NamespaceId on every call.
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
import com.inductiveautomation.ignition.gateway.localdb.persistence.Category;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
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
import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SQuery;

public class TopicTokenFilterRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {

	private static final long serialVersionUID = 1L;
	
	private static Logger logger = LoggerFactory.getLogger(TopicTokenFilterRecord.class.getName());
	
	/**
	 * Every field below is built against META, so META must be declared first; static initializers
	 * run in textual order.
	 */
	public static final RecordMeta<TopicTokenFilterRecord> META = new RecordMeta<>(TopicTokenFilterRecord.class, "TopicTokenFilterRecord");


	@Override
	public RecordMeta<TopicTokenFilterRecord> getRecordMeta() {
		return META;
	}
	
	public static final IdentityField Id = new IdentityField(META);

	public static final LongField NamespaceId = new LongField(META, "NamespaceId");
	
	/**
	 * The reference is backed by the NamespaceId long column, so setting NamespaceId is what links
	 * a namespace; updateProps never sets the reference directly.
	 */
	public static final ReferenceField<NamespaceRecord> Namespace = new ReferenceField<>(META, NamespaceRecord.META, "Namespace", PersistentRecordUtils.buildSFieldScalar(new SFieldScalar[]{ NamespaceId }));
	
	public static final StringField GroupId = new StringField(META, "GroupId", PersistentRecordUtils.DESC_FLAGS);
	
	public static final StringField EdgeNodeId = new StringField(META, "EdgeNodeId", PersistentRecordUtils.DESC_FLAGS);
	
	/**
	 * Only GroupId and EdgeNodeId are placed in this form category; the namespace fields are left
	 * out of it.
	 */
	public static final Category Main = new Category("TopicTokenFilterRecord.Category.Main", 1001).include(PersistentRecordUtils.buildCategoryFields(new SFieldMeta[]{ GroupId, EdgeNodeId }));

	static {
		// The namespace reference is hidden on the form, which leaves only the group and edge node
		// fields editable there.
		Namespace.getFormMeta().setVisible(false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord#getManditoryFields()
	 */
	@Override
	public List<SFieldMeta> getManditoryFields() {
		// Both the raw NamespaceId column and the Namespace reference are listed as required,
		// while the two methods below declare no uniqueness constraints.
		return Arrays.asList(new SFieldMeta[]{ NamespaceId, Namespace });
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord#getRequiredUniqueFields()
	 */
	@Override
	public List<SFieldMeta> getRequiredUniqueFields() {
		return Collections.emptyList();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord#getRequiredFilteredUniqueFields()
	 */
	@Override
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
		return Collections.emptyList();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.valsaria.mqtt.common.gateway.record.ScriptableRecord#createConfig(java.lang.String, java.util.Map)
	 */
	@Override
	public Map<String, Object> createConfig(String type, Map<String, Object> props) throws Exception {
		try {
			// A fresh record comes from the persistence interface, so the instance this method is
			// called on is not itself modified.
			TopicTokenFilterRecord record = (TopicTokenFilterRecord) EngineSettings.getInstance().getContext().getPersistenceInterface().createNew(META);
			updateProps(record, props);
			// The notice is sent only after updateProps has saved the record, so listeners see a
			// persisted row; an exception in updateProps skips the notice.
			PersistenceUtils.notify(record, RecordOperation.ADD, EngineSettings.getInstance().getContext());
			
		} catch(Exception e) {
			// Failures are logged and rethrown, so a scripting caller gets the exception back.
			logger.error("Failed to configure via Python scripting for {} with props {}", type, props, e);
			throw e;
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.valsaria.mqtt.common.gateway.record.ScriptableRecord#readConfig()
	 */
	@Override
	public Map<String, Object> readConfig() {
		// These keys match the ones updateProps accepts, so the map round-trips through
		// updateConfig.
		Map<String, Object> config = new HashMap<>();
		config.put("Id", getId());
		config.put("NamespaceId", getNamespaceId());
		config.put("GroupId", getGroupId());
		config.put("EdgeNodeId", getEdgeNodeId());
		return config;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.valsaria.mqtt.common.gateway.record.ScriptableRecord#updateConfig(com.valsaria.mqtt.common.gateway.record.ScriptableRecord, java.util.Map)
	 */
	@Override
	public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
		try {
			// A ScriptableRecord of another type makes this cast throw ClassCastException, which
			// is logged and rethrown below.
			TopicTokenFilterRecord record = (TopicTokenFilterRecord) scriptableRecord;
			updateProps(record, props);
			// This sends an UPDATE notice rather than ADD, because the record already exists.
			// Errors are logged and rethrown to the caller.
			PersistenceUtils.notify(record, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
			
		} catch(Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props, e);
			throw e;
		}
		return null;
	}

	private void updateProps(TopicTokenFilterRecord record, Map<String, Object> props) throws Exception {
		// Entries are applied in the map's iteration order. Id and NamespaceId go through
		// RecordUtils.toLong, while GroupId and EdgeNodeId are cast to String, so a non-string
		// value throws ClassCastException.
		for(Map.Entry<String, Object> entry : props.entrySet()) {
			logger.trace("Handling entry: {}", entry);
			if("Id".equals(entry.getKey())) {
				record.setId(RecordUtils.toLong(entry.getValue()));
			} else if ("NamespaceId".equals(entry.getKey())) {
				record.setNamespaceId(RecordUtils.toLong(entry.getValue()));
			} else if ("GroupId".equals(entry.getKey())) {
				record.setGroupId((String) entry.getValue());
			} else if ("EdgeNodeId".equals(entry.getKey())) {
				record.setEdgeNodeId((String) entry.getValue());
			} else {
				// An unknown key throws before the save, so fields set earlier in the loop stay
				// changed on the in-memory record but are not saved.
				logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getId());
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
			}
		}
		logger.info("Saving Record: {}", record);
		// The save runs once, after all keys have been applied.
		PersistenceUtils.save(record, EngineSettings.getInstance().getContext());
	}
	
	public void setId(Long id) {
		setLong(Id, id);
	}
	
	public Long getId() {
		return getLong(Id);
	}
	
	@Override
	public RecordMeta<TopicTokenFilterRecord> getMeta() {
		return META;
	}
	
	public Long getNamespaceId() {
		return getLong(NamespaceId);
	}

	public void setNamespaceId(Long id) {
		setLong(NamespaceId, id);
	}
	
	public NamespaceRecord getNamespace() {
		// The query matches NamespaceRecord rows whose Id equals this record's NamespaceId.
		SQuery<NamespaceRecord> query = new SQuery<>(NamespaceRecord.META)
				.eq(NamespaceRecord.Id, getNamespaceId());
		List<NamespaceRecord> recordList = EngineSettings.getInstance().getContext().getPersistenceInterface().getSession().query(query);
		// Returns null when nothing matches or more than one row matches, so callers must handle
		// null.
		if(recordList == null || recordList.size() != 1) {
			return null;
		} else {
			return recordList.get(0);
		}
	}
	public String getGroupId() {
		return getString(GroupId);
	}

	public void setGroupId(String groupId) {
		setString(GroupId, groupId);
	}
	
	public String getEdgeNodeId() {
		return getString(EdgeNodeId);
	}
	
	public void setEdgeNodeId(String edgeNodeId) {
		setString(EdgeNodeId, edgeNodeId);
	}
	
}

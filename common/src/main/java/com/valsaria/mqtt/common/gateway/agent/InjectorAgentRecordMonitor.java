/*
 * Keeps a map from record id to a snapshot of each agent record's tag provider, tag paths, set id,
 * group id and edge node id. Construction queries every stored record of the given RecordMeta
 * through the gateway persistence interface and registers each one. After that, the record
 * listeners keep the map current through registerRecord and unregisterRecord. getInstance caches
 * the first monitor it builds in a static field.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.mqtt.common.gateway.record.AgentRecord;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordMeta;

public class InjectorAgentRecordMonitor {

	/**
	 * Set once by the first getInstance call and returned by every later call.
	 */
	private static InjectorAgentRecordMonitor instance = null;
	private Map<Long, InjectorAgentRecord> recordsMap;
	private InjectorModuleSettings injectorModuleSettings;
	private RecordMeta<? extends AgentRecord> recordMeta;

	public InjectorAgentRecordMonitor(InjectorModuleSettings settings, RecordMeta<? extends AgentRecord> meta) {
		injectorModuleSettings = settings;
		recordMeta = meta;
		recordsMap = new HashMap<>();
		final List<? extends AgentRecord> lRecords = queryInjectorAgentRecords();
		lRecords.forEach(this::registerRecord);
	}

	/**
	 * Later calls return the cached monitor and ignore their arguments, so only the first caller's
	 * settings and meta take effect.
	 */
	public static InjectorAgentRecordMonitor getInstance(InjectorModuleSettings settings,
			RecordMeta<? extends AgentRecord> meta) {
		if (instance == null) {
			instance = new InjectorAgentRecordMonitor(settings, meta);
		}
		return instance;
	}

	/**
	 * Returns the live map, so callers see later registrations and removals.
	 */
	public Map<Long, InjectorAgentRecord> getRecords() {
		return recordsMap;
	}

	/**
	 * HashMap.put replaces any entry already under the same id, so registering an updated record
	 * overwrites its old snapshot.
	 */
	public void registerRecord(AgentRecord record) {
		recordsMap.put(record.getId(), new InjectorAgentRecord(record));
	}

	/**
	 * Removing an id that is not in the map leaves the map unchanged.
	 */
	public void unregisterRecord(Long id) {
		recordsMap.remove(id);
	}

	private List<? extends AgentRecord> queryInjectorAgentRecords() {
		// The raw casts let the wildcard RecordMeta feed SQuery's constructor. No conditions are
		// added to the query before it runs.
		SQuery<? extends AgentRecord> recordsQuery = new SQuery((SRecordMeta) recordMeta);
		return injectorModuleSettings.getContext().getPersistenceInterface().query(recordsQuery);
	}

	/**
	 * Inner snapshot type. Its five values are read from the record once, when the snapshot is
	 * constructed.
	 */
	public class InjectorAgentRecord {

		private String tagProvider;
		private List<TagPath> tagPaths;
		private Long setId;
		private String groupId;
		private String edgeNodeId;

		public InjectorAgentRecord(AgentRecord record) {
			tagProvider = record.getTagProvider();
			tagPaths = record.getTagPaths();
			setId = record.getSetId();
			groupId = record.getGroupId();
			edgeNodeId = record.getEdgeNodeId();
		}

		public String getTagProvider() {
			return tagProvider;
		}

		public List<TagPath> getTagPaths() {
			return tagPaths;
		}

		public Long getSetId() {
			return setId;
		}

		public String getGroupId() {
			return groupId;
		}

		public String getEdgeNodeId() {
			return edgeNodeId;
		}

		@Override
		public String toString() {
			// Tag paths are joined with ", " inside brackets. For example, two paths a and b
			// render as "Tag Paths=[a, b]".
			StringBuilder sb = new StringBuilder();
			sb.append(this.getClass().getSimpleName()).append(": [");
			sb.append("Tag Provider=").append(tagProvider);
			sb.append(", Tag Paths=[").append(StringUtils.join(tagPaths, ", ")).append("]");
			sb.append(", SetId=").append(setId);
			sb.append(", groupId=").append(groupId);
			sb.append(", edgeNodeId=").append(edgeNodeId);
			return sb.toString();
		}
	}
}

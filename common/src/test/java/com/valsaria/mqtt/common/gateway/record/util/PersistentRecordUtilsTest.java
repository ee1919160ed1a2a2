/*
 * Exercises the field validation applied to a persistent record, using a small server record type
 * with mandatory, unique and set-scoped unique fields. Each case builds a candidate record and
 * validates it against one existing record. A missing name, a duplicate name, or a duplicate host
 * within the same server set is expected to fail. No failure is expected when the candidate is the
 * existing record itself, uses another set, or leaves both host and set null.
 */
package com.valsaria.mqtt.common.gateway.record.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.LongField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;

import simpleorm.dataset.SFieldMeta;

class PersistentRecordUtilsTest {

	/** A server record: its name is unique, and its host name is unique within its server set. */
	public static class ServerRecord extends PersistentRecord implements ScriptableRecord, ManditoryFieldsRecord {
		private static final long serialVersionUID = 1L;
		static final RecordMeta<ServerRecord> META = new RecordMeta<>(ServerRecord.class, "Servers");
		static final IdentityField ID = new IdentityField(META);
		static final StringField NAME = new StringField(META, "Name");
		static final StringField HOST = new StringField(META, "Host");
		static final LongField SET = new LongField(META, "ServerSet");

		/**
		 * The id decides whether a candidate counts as the saved record: id 1 matches the record
		 * in existing, and id 2 does not.
		 */
		ServerRecord(long id, String name, String host, Long set) {
			setLong(ID, id);
			setString(NAME, name);
			setString(HOST, host);
			setLong(SET, set);
		}

		@Override public RecordMeta<?> getMeta() { return META; }
		@SuppressWarnings("unchecked")
		@Override public <R extends PersistentRecord> RecordMeta<R> getRecordMeta() { return (RecordMeta<R>) META; }
		@Override public Long getId() { return getLong(ID); }
		@Override public void setId(Long id) { setLong(ID, id); }
		/**
		 * Only Name is mandatory, so a null host and a null set pass the mandatory check, which
		 * the last case relies on.
		 */
		@Override public List<SFieldMeta> getManditoryFields() { return List.of(NAME); }
		@Override public List<SFieldMeta> getRequiredUniqueFields() { return List.of(NAME); }
		/**
		 * Pairs a filter field with a field that is unique under it: Host must be unique only
		 * among records that share the same ServerSet value.
		 */
		@Override public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() { return List.of(Pair.of(SET, HOST)); }
		@Override public Map<String, Object> createConfig(String json, Map<String, Object> output) { return output; }
		@Override public Map<String, Object> readConfig() { return null; }
		@Override public Map<String, Object> updateConfig(ScriptableRecord original, Map<String, Object> output) { return output; }
	}

	/**
	 * One saved record, with id 1, named Main Broker, on host broker1, in set 1; each candidate is
	 * checked against it.
	 */
	private final List<ServerRecord> existing = List.of(new ServerRecord(1, "Main Broker", "broker1", 1L));

	@Test
	void mandatoryFieldsMustBeSet() {
		Exception e = assertThrows(Exception.class,
				() -> PersistentRecordUtils.validateFields(new ServerRecord(2, null, "h", 1L), existing));
		assertEquals("The configuration must not have a null value for Name", e.getMessage());
	}

	@Test
	void uniqueFieldsRefuseDuplicatesButNotTheRecordItself() {
		CirrusException e = assertThrows(CirrusException.class,
				() -> PersistentRecordUtils.validateFields(new ServerRecord(2, "Main Broker", "other", 1L), existing));
		// A duplicate is expected as a CirrusException carrying FORBIDDEN. The missing-field case
		// above checks only the message, not the exception type.
		assertEquals(CirrusErrorCode.FORBIDDEN, e.getErrorCode());
		assertThrows(CirrusException.class, () -> PersistentRecordUtils.validateFields(
				new ServerRecord(2, "Second", "broker1", 1L), existing), "same host in the same set");

		// This candidate has the same id 1 as the saved record, so its own name and host are not
		// counted as duplicates.
		assertDoesNotThrow(() -> PersistentRecordUtils.validateFields(new ServerRecord(1, "Main Broker", "broker1", 1L), existing),
				"an update of the same record");
		assertDoesNotThrow(() -> PersistentRecordUtils.validateFields(new ServerRecord(2, "Second", "broker1", 2L), existing),
				"same host in another set");
		// Host and set are both null here, so the set-scoped host check is expected not to fire,
		// and the name Second is unique.
		assertDoesNotThrow(() -> PersistentRecordUtils.validateFields(new ServerRecord(2, "Second", null, null), existing));
	}
}

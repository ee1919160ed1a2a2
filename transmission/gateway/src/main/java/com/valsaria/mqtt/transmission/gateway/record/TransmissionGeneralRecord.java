/*
 * Persists general transmission settings as a local-database record and exposes them to scripting
 * as a flat map. readConfig turns the record into a map, and updateConfig applies a map back onto
 * a record, stores it through PersistenceUtils.saveAndNotify and returns the new map. Scripting
 * can change this record but not create one: createConfig always throws, and updateConfig sets the
 * Id to 0 before applying anything.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionGeneralResource;
import com.inductiveautomation.ignition.gateway.audit.AuditProfileRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.LongField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.ReferenceField;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldScalar;

public class TransmissionGeneralRecord extends PersistentRecord implements ScriptableRecord {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(TransmissionGeneralRecord.class.getName());

	/**
	 * Table metadata shared by every field below; the noun keys give the singular and plural
	 * display names of this record type.
	 */
	public static final RecordMeta<TransmissionGeneralRecord> META = new RecordMeta<TransmissionGeneralRecord>(
			TransmissionGeneralRecord.class, "TransmissionGeneralRecord")
			.setNounKey("TransmissionGeneralRecord.Noun").setNounPluralKey("TransmissionGeneralRecord.Noun.Plural");

	public RecordMeta<TransmissionGeneralRecord> getRecordMeta() {
		return META;
	}

	public static final IdentityField Id = new IdentityField(META);
	public static final BooleanField Enabled = new BooleanField(META, "Enabled").setDefault(true);
	public static final BooleanField EnableTransmission = new BooleanField(META, "EnableTransmission").setDefault(TransmissionGeneralResource.DFLT_ENABLE_TRANSMISSION);
	/**
	 * Holds the audit profile link as a plain number, 0 by default; the AuditProfile reference
	 * field below uses it as its link column.
	 */
	public static final LongField AuditProfileRecordId = new LongField(META, "AuditProfileRecordId").setDefault(0L);
	/**
	 * Links to an AuditProfileRecord through the AuditProfileRecordId column, which
	 * buildSFieldScalar wraps into the array the constructor takes; SDESCRIPTIVE flags it as a
	 * descriptive field.
	 */
	public static final ReferenceField<AuditProfileRecord> AuditProfile = new ReferenceField<>(META, AuditProfileRecord.META, "AuditProfile", buildSFieldScalar(AuditProfileRecordId)).addFlag(SFieldFlags.SDESCRIPTIVE);
	public static final LongField RedundancyTransitionActiveDelay = new LongField(META, "RedundancyTransitionActiveDelay").setDefault(TransmissionGeneralResource.DFLT_REDUNDANCY_TRANSITION_ACTIVE_DELAY);
	
	/**
	 * No uniqueness checks apply to this record.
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
	 * Logs and throws whatever the arguments are, so this record can only be changed through
	 * updateConfig.
	 */
	@Override
	public Map<String, Object> createConfig(String name, Map<String, Object> properties) throws Exception {
		String errorMessage = "Unable to create a TransmissionGeneralRecord. It can only be updated";
		logger.error(errorMessage);
		
		throw new Exception(errorMessage);
	}

	@Override
	public Map<String, Object> readConfig() throws Exception {
		return readConfig(this);
	}

	/**
	 * Builds the scripting view of rec with four keys, exactly the keys updateConfig accepts, so
	 * the returned map can be passed back as props.
	 */
	public Map<String, Object> readConfig(TransmissionGeneralRecord rec) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("Id", rec.getId());
		map.put("Enabled", rec.getEnabled());
		map.put("AuditProfileRecordId", rec.getAuditProfileRecordId());
		map.put("RedundancyTransitionActiveDelay", rec.getRedundancyTransitionActiveDelay());
		
		return map;
	}

	@Override
	public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
		try {
			TransmissionGeneralRecord rec = (TransmissionGeneralRecord)scriptableRecord;

			// Because the Id is reset to 0 first, the Id check below compares against 0. With
			// props {Id: 0, Enabled: false} the Id check passes and the record is disabled. With
			// {Id: 5} the check fails, the entry falls to the else branch and the call throws.
			rec.setId(0L);
			
			for(Map.Entry<String, Object> entry : props.entrySet()) {
				logger.trace("Handling entry: {}", entry);
				
				// Numeric values go through RecordUtils.toLong, but Enabled is cast directly, so a
				// non-Boolean value throws ClassCastException.
				if ("Id".equals(entry.getKey()) && RecordUtils.toLong(entry.getValue()) == rec.getId()) {
					rec.setId(RecordUtils.toLong(entry.getValue()));
				} else if ("Enabled".equals(entry.getKey())) {
					rec.setEnabled((Boolean)entry.getValue());
				} else if ("AuditProfileRecordId".equals(entry.getKey())) {
					rec.setAuditProfileRecordId(RecordUtils.toLong(entry.getValue()));
				} else if ("RedundancyTransitionActiveDelay".equals(entry.getKey())) {
					rec.setRedundancyTransitionActiveDelay(RecordUtils.toLong(entry.getValue()));
				}
				else {
					// An unrecognised key aborts the whole update before the save. Setters already
					// applied stay on rec in memory but are not stored by this call.
					logger.error("Invalid configuration key of '{}'", entry.getKey());
					throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");			
				}
			}
			
			logger.info("Saving Record: {}", rec);
			// Runs only after every entry has been applied; the reply is then built from the same
			// record through readConfig.
			PersistenceUtils.saveAndNotify(rec, RecordOperation.UPDATE, TransmissionSettings.getInstance().getContext());
			
			return readConfig(rec);
		} catch (Exception e) {
			logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props, e);
			throw e;
		} 
	}

	public TransmissionGeneralRecord(){
		super();
	}

	public void setId(Long value) {
		setLong(Id, value);
	}

	public Long getId() {
		return getLong(Id);
	}

	public void setEnabled(Boolean enabled) {
		setBoolean(Enabled, enabled);
	}

	public Boolean getEnabled() {
		return getBoolean(Enabled);
	}

	public Long getAuditProfileRecordId() {
		return getLong(AuditProfileRecordId);
	}

	public void setAuditProfileRecordId(Long value) {
		setLong(AuditProfileRecordId, value);
	}
	
	public Long getRedundancyTransitionActiveDelay() {
		return getLong(RedundancyTransitionActiveDelay);
	}

	public void setRedundancyTransitionActiveDelay(Long value) {
		setLong(RedundancyTransitionActiveDelay, value);
	}
	
	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}
	
	/**
	 * Varargs helper that returns its arguments as the SFieldScalar array the ReferenceField
	 * constructor expects.
	 */
	private static SFieldScalar[] buildSFieldScalar(SFieldScalar... sf) {
		return sf;
	}	
}

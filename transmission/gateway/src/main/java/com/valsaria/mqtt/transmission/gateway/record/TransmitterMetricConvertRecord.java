/*
 * Persists one metric conversion rule owned by a parent transmitter record. The rule holds a
 * source string, a replacement, a regex flag and an order index, and references its parent through
 * TransmitterId. Like the server set record, it is driven from scripting: createConfig and
 * updateConfig send a key/value map through updateProps, which sets the fields and saves. They
 * then notify the gateway context and return readConfig's map. getNamespace resolves the parent by
 * querying TransmitterRecord with the stored TransmitterId.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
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

public class TransmitterMetricConvertRecord  extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(TransmitterMetricConvertRecord.class.getName());

	/**
	 * Binds the class to the table "MetricConvertRecord". META must stay above the field constants
	 * that are built from it.
	 */
	public static final RecordMeta<TransmitterMetricConvertRecord> META = 
			new RecordMeta<TransmitterMetricConvertRecord>(TransmitterMetricConvertRecord.class, "MetricConvertRecord");
	
	public RecordMeta<TransmitterMetricConvertRecord> getRecordMeta() {
		return META;
	}
	
	public static final IdentityField Id = new IdentityField(META);
	/**
	 * Unique, with no default value. It is not among the mandatory fields, and readConfig and
	 * updateProps do not handle it.
	 */
	public static final StringField Name = new StringField(META, "Name", PersistentRecordUtils.DESC_FLAGS).setUnique(true);
	
	/**
	 * Parent transmitter
	 */
	public static final LongField TransmitterId = new LongField(META, "TransmitterId");
	/**
	 * Built from TransmitterId through buildSFieldScalar and pointing at TransmitterRecord.META.
	 * In this class the parent link is set only by setting TransmitterId.
	 */
	public static final ReferenceField<TransmitterRecord> Transmitter =
	        new ReferenceField<TransmitterRecord>(META, TransmitterRecord.META, "Transmitter", PersistentRecordUtils.buildSFieldScalar(TransmitterId));

	/**
	 * Priority number 
	 */
	public static final IntField OrderIndex = new IntField(META, "OrderIndex", PersistentRecordUtils.DESC_FLAGS).setIndexed(true);
	
	/**
	 * From 
	 */
	public static final StringField Source = new StringField(META, "Source", PersistentRecordUtils.DESC_FLAGS);
	
	/**
	 * To 
	 */
	public static final StringField Replacement = new StringField(META, "Replacement", PersistentRecordUtils.DESC_FLAGS);

	/**
	 * Regex? 
	 */
	public static final BooleanField Regex = new BooleanField(META, "Regex", PersistentRecordUtils.DESC_FLAGS).setDefault(false);
	
	/*******************************************************************************************************************************************************************
	 * General parameters
	 *******************************************************************************************************************************************************************/
	/**
	 * id
	 */
	public void setId(Long id) {
		setLong(Id, id);
	}

	public Long getId() {
		return getLong(Id);
	}
	
	/*******************************************************************************************************************************************************************
	 * Mandatory overrides
	 *******************************************************************************************************************************************************************/
	@Override
	public List<SFieldMeta> getManditoryFields() {
		// Replacement is not required; an unset replacement reads back as an empty string through
		// getReplacement.
		return Arrays.asList(
				TransmitterId,
				OrderIndex,
				Source,
				Regex
				);
	}
	
	@Override
    public List<SFieldMeta> getRequiredUniqueFields() {
    	// No field is unique across the whole table.
    	return Collections.emptyList();
    }

    @Override
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
		// Pairs TransmitterId with Source, declaring Source unique within a single transmitter
		// rather than globally.
		return List.of(
				Pair.of(TransmitterId, Source)
				);
	}
    
    
    
	@Override
    public Map<String, Object> createConfig(String type, Map<String, Object> props) throws Exception
    {
        try
        {
	    	// Create, apply and save, notify ADD, read back. A rejected key throws before both the
	    	// save and the notify.
	    	var record = TransmissionSettings.getInstance().getContext().getPersistenceInterface().createNew(META);
	        /* Update props */
	    	updateProps(record, props);
			PersistenceUtils.notify(record, RecordOperation.ADD, TransmissionSettings.getInstance().getContext());
	    	/* Get config */
	    	return readConfig(record);
        }
        catch(Exception e)
        {
            // Logs the type and props, then rethrows the original exception unchanged.
            logger.error("Failed to configure via Python scripting for {} with props {}", type, props, e);
            throw e;
        }
    }
    
    @Override
    public Map<String, Object> readConfig() throws Exception {
    	return readConfig(this);
    }

    /**
     * Reads from the argument, not from this. Each key matches one accepted by updateProps, so the
     * map round-trips through updateConfig.
     */
    public Map<String, Object> readConfig(TransmitterMetricConvertRecord record) throws Exception {
    	Map<String, Object> config = new HashMap<>();
    	
    	config.put("Id", record.getId());
    	config.put("TransmitterId", record.getTransmitterId());
    	config.put("OrderIndex", record.getOrderIndex());
    	config.put("Source", record.getSource());
    	config.put("Replacement", record.getReplacement());
    	config.put("Regex", record.isRegex());
    	
		return config;
    }
    
    @Override
	public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
        try
        {
        	// Any other ScriptableRecord type fails the cast here; the exception is logged and
        	// rethrown below.
        	var record = (TransmitterMetricConvertRecord)scriptableRecord;
	        /* Update props */
	    	updateProps(record, props);
			PersistenceUtils.notify(record, RecordOperation.UPDATE, TransmissionSettings.getInstance().getContext());
	    	/* Get config */
	    	return readConfig(record);
        }
        catch(Exception e)
        {
            logger.error("Failed to configure via Python scripting for {} with props {}", scriptableRecord, props, e);
            throw e;
        }
    }
    
    private void updateProps(TransmitterMetricConvertRecord record, Map<String, Object> props) throws Exception {
    	for (var entry : props.entrySet()) {
    		logger.trace("Handling entry: {}", entry);
    		if ("Id".equals(entry.getKey())) {
    			// Id and TransmitterId go through RecordUtils.toLong. OrderIndex is cast straight
    			// to Integer, so a Long value such as 3L throws a ClassCastException.
    			record.setId(RecordUtils.toLong(entry.getValue()));
    		} else if ("TransmitterId".equals(entry.getKey())) {
    			record.setTransmitterId(RecordUtils.toLong(entry.getValue()));
    		} else if ("OrderIndex".equals(entry.getKey())) {
    			record.setOrderIndex(((Integer)entry.getValue()));
    		} else if ("Source".equals(entry.getKey())) {
    			record.setSource((String)entry.getValue());
    		} else if ("Replacement".equals(entry.getKey())) {
    			record.setReplacement((String)entry.getValue());
    		} else if ("Regex".equals(entry.getKey())) {
    			// setRegex takes a primitive boolean, so a null Regex value throws a
    			// NullPointerException on unboxing.
    			record.setRegex((Boolean)entry.getValue());
    		} else {
    			logger.error("Invalid configuration key of '{}' for {}",entry.getKey(), record.getId());
    			// An unknown key aborts before the save. Fields set from entries reached earlier
    			// remain on the in-memory record. The log line names the record by Id, not by
    			// Name.
    			throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
    		}
    	}
    	
    	logger.info("Saving Record: {}", record);
		// Runs once, after all entries have been applied.
		PersistenceUtils.save(record, TransmissionSettings.getInstance().getContext());
    } 
    
    

	/*******************************************************************************************************************************************************************
	 * Transmitter parent
	 *******************************************************************************************************************************************************************/
	@Override
	public RecordMeta<TransmitterMetricConvertRecord> getMeta() {
		return META;
	}
	
	public Long getTransmitterId() {
		return getLong(TransmitterId);
	}
	
	public void setTransmitterId(Long id) {
		setLong(TransmitterId, id);
	}
	
    public TransmitterRecord getNamespace() {
        // Looks up the parent by matching TransmitterRecord.Id against this rule's TransmitterId,
        // using the persistence session from the TransmissionSettings context.
        SQuery<TransmitterRecord> query = new SQuery<TransmitterRecord>(TransmitterRecord.META).eq(TransmitterRecord.Id, getTransmitterId());
        List<TransmitterRecord> recordList = TransmissionSettings.getInstance().getContext().getPersistenceInterface().getSession().query(query);
        
        // Returns a record only when exactly one matches; no match, several matches or a null list
        // all give null.
        if(recordList != null && recordList.size() == 1)
        {
            return recordList.get(0);
        } 
        else 
        {
            return null;
        }
    }
    
    /*******************************************************************************************************************************************************************
	 * Order index
	 *******************************************************************************************************************************************************************/
	public void setOrderIndex(Integer orderIndex) {
		setInt(OrderIndex, orderIndex);
	}
	
	/**
	 * Returns a primitive int, while the setter takes an Integer.
	 */
	public int getOrderIndex() {
		return getInt(OrderIndex);
	}
	
	/*******************************************************************************************************************************************************************
	 * Source
	 *******************************************************************************************************************************************************************/
	public void setSource(String source) {
		setString(Source, source);
	}
	
	public String getSource() {
		return getString(Source);
	}
	
	/*******************************************************************************************************************************************************************
	 * Replacement
	 *******************************************************************************************************************************************************************/
	public void setReplacement(String replacement) {
		setString(Replacement, replacement);
	}
	
	public String getReplacement() {
		String replacement = getString(Replacement);
		// A null column becomes "", so a rule with Source "a" and no Replacement yields "" for
		// replacement, and readConfig reports "" instead of null.
		return (replacement == null) ? "" : replacement;
	}
	
	/**
	 * Regex Status?
	 *  
	 */
	public void setRegex(boolean isRegex) {
		setBoolean(Regex, isRegex);
	}
	
	public boolean isRegex() {
		return getBoolean(Regex);
	}
	
}

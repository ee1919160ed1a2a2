/*
 * Stores one set of transmission server settings as a row in the gateway's local persistence
 * layer: a unique name, a description, a primary host id and three boolean flags. Scripting
 * reaches it through plain string-keyed maps. createConfig fills a newly created record, and
 * updateConfig edits an existing one. Both pass the map to updateProps, which applies each key and
 * saves the record, then notify the gateway context with ADD or UPDATE, and return readConfig's
 * snapshot. Every persistence call goes through the context held by the TransmissionSettings
 * singleton.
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
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerSetResource;
import com.inductiveautomation.ignition.gateway.localdb.persistence.BooleanField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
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

public class TransmissionServerSetRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(TransmissionServerSetRecord.class.getName());

	/**
	 * Binds this class to the table "TransmissionServersSetRecord". The field constants below are
	 * built against META, so it must stay declared above them; otherwise static initialisation
	 * would hand them a null META.
	 */
	public static final RecordMeta<TransmissionServerSetRecord> META = 
			new RecordMeta<TransmissionServerSetRecord>(TransmissionServerSetRecord.class, "TransmissionServersSetRecord");
	
	public RecordMeta<TransmissionServerSetRecord> getRecordMeta() {
		return META;
	}

	public static final IdentityField Id = new IdentityField(META);
	/**
	 * Returns the very array it receives, so a group of fields can be written as one varargs
	 * expression.
	 */
	private static SFieldMeta[] buildCategoryFields(SFieldMeta... fields) {
		return fields;
	}
	
	/**
	 * New records start with the name "New Set Name", and the field is marked unique, so a second
	 * record left at that default conflicts with the first.
	 */
	public static final StringField Name = new StringField(META, "Name", PersistentRecordUtils.DESC_FLAGS).setUnique(true).setDefault("New Set Name");
	public static final StringField Description = new StringField(META, "Description", PersistentRecordUtils.DESC_FLAGS);
	public static final StringField PrimaryHostId = new StringField(META, "PrimaryHostId", PersistentRecordUtils.DESC_FLAGS);
	public static final BooleanField RandomizeServerConnections = new BooleanField(META, "RandomizeServerConnections").setDefault(false);
    /**
     * Both RPC defaults come from constants on the resource class, so the record and the resource
     * start from the same values.
     */
    public static final BooleanField RpcClientEnabled = new BooleanField(META, "RpcClientEnabled").setDefault(TransmissionServerSetResource.DFLT_RPC_CLIENT_ENABLED);
    public static final BooleanField AutoReconnectRpcClient = new BooleanField(META, "AutoReconnectRpcClient").setDefault(TransmissionServerSetResource.DFLT_AUTO_RECONNECT_RPC_CLIENT);
		
    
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
	
	/**
	 * Name
	 */
	public void setName(String name) {
		setString(Name, name);
	}
	
	public String getName() {
		return getString(Name);
	}
	
	/**
	 * Description
	 */
	public void setDescription(String description) {
		setString(Description, description);
	}
	
	public String getDescription() {
		return getString(Description);
	}
	
	public void setPrimaryHostId(String id) {
		setString(PrimaryHostId, id);
	}
	
	public String getPrimaryHostId() {
		return getString(PrimaryHostId);
	}
	
	/**
	 * RandomizeServerConnections
	 */
	public void setRandomizeServerConnections(Boolean randomizeServerConnections) {
		setBoolean(RandomizeServerConnections, randomizeServerConnections);
	}
	
	public Boolean isRandomizeServerConnections() {
		return getBoolean(RandomizeServerConnections);
	}
	
    /**
     * RpcClientEnabled
     */
    public void setRpcClientEnabled(Boolean rpcClientEnabled)
    {
        setBoolean(RpcClientEnabled, rpcClientEnabled);
    }

    public Boolean getRpcClientEnabled()
    {
        return getBoolean(RpcClientEnabled);
    }

    /**
     * AutoReconnectRpcClient
     */
    public void setAutoReconnectRpcClient(Boolean autoReconnectRpcClient)
    {
        setBoolean(AutoReconnectRpcClient, autoReconnectRpcClient);
    }

    public Boolean getAutoReconnectRpcClient()
    {
        return getBoolean(AutoReconnectRpcClient);
    }
    
    /*******************************************************************************************************************************************************************
     * Methods
     *******************************************************************************************************************************************************************/
    @Override
    public RecordMeta<TransmissionServerSetRecord> getMeta() {
    	return META;
    }
    
    @Override
    public List<SFieldMeta> getManditoryFields() {
    	// Name is the only field that must be filled; every other column may be left empty.
    	return Arrays.asList(
    			Name
    			);
    }
    
    @Override
    public List<SFieldMeta> getRequiredUniqueFields() {
    	// Declares Name unique at record level as well, matching setUnique on the field.
    	return List.of(
    			Name
    			);
    }
    
	@Override
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
		// This record has no uniqueness rule scoped to a second field.
		return Collections.emptyList();
	}
	
    @Override
	public Map<String, Object> createConfig(String type, Map<String, Object> props) throws Exception
    {
        try
        {
        	// Steps run in a fixed order: create, apply props and save, notify ADD, then read
        	// back. If any key is rejected, neither the save nor the notify happens. The type
        	// argument is used only in the error log.
        	var record = TransmissionSettings.getInstance().getContext().getPersistenceInterface().createNew(META);
	        /* Update props */
	    	updateProps(record, props);
			PersistenceUtils.notify(record, RecordOperation.ADD, TransmissionSettings.getInstance().getContext());
	    	/* Get config */
	    	return readConfig(record);
        }
        catch(Exception e)
        {
            // Logs the type and props for context and rethrows the same exception, so the caller
            // sees the original failure.
            logger.error("Failed to configure via Python scripting for {} with props {}", type, props, e);
            throw e;
        }
        
    }
    
    @Override
    public Map<String, Object> readConfig() throws Exception {
    	return readConfig(this);
    }

    /**
     * Reads from the argument rather than from this. The keys are exactly those updateProps
     * accepts, so the returned map can be passed back into updateConfig unchanged.
     */
    public Map<String, Object> readConfig(TransmissionServerSetRecord record) throws Exception {
    	Map<String, Object> config = new HashMap<>();
    	
    	config.put("Id", record.getId());
    	config.put("Name", record.getName());
    	config.put("Description", record.getDescription());
    	config.put("PrimaryHostId", record.getPrimaryHostId());
    	config.put("RandomizeServerConnections", record.isRandomizeServerConnections());
    	config.put("RpcClientEnabled", record.getRpcClientEnabled());
    	config.put("AutoReconnectRpcClient", record.getAutoReconnectRpcClient());
    	
		return config;
    }
    
    @Override
	public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception
    {
        try
        {
        	// Passing any other record type causes a ClassCastException here, which is logged and
        	// rethrown below.
        	var record = (TransmissionServerSetRecord)scriptableRecord;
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
    
    /**
     * Each entry is matched against a fixed key list and sent to its setter. Only Id goes through
     * RecordUtils.toLong. The other keys use direct casts, so a mistyped value fails with a
     * ClassCastException, for example a String given for RandomizeServerConnections.
     */
    private void updateProps(TransmissionServerSetRecord record, Map<String, Object> props) throws Exception {
    	for (var entry : props.entrySet()) {
    		logger.trace("Handling entry: {}", entry);
    		if ("Id".equals(entry.getKey())) {
    			record.setId(RecordUtils.toLong(entry.getValue()));
    		} else if ("Name".equals(entry.getKey())) {
    			record.setName((String)entry.getValue());
    		} else if ("Description".equals(entry.getKey())) {
    			record.setDescription((String)entry.getValue());
    		} else if ("PrimaryHostId".equals(entry.getKey())) {
    			record.setPrimaryHostId((String)entry.getValue());
    		} else if ("RandomizeServerConnections".equals(entry.getKey())) {
    			record.setRandomizeServerConnections((Boolean)entry.getValue());
          } else if ("RpcClientEnabled".equals(entry.getKey())) {
              record.setRpcClientEnabled((Boolean)entry.getValue());
          } else if ("AutoReconnectRpcClient".equals(entry.getKey())) {
              record.setAutoReconnectRpcClient((Boolean)entry.getValue());
	    	} else {
				logger.error("Invalid configuration key of '{}' for {}",entry.getKey(), record.getName());
				// An unknown key throws before the save. Setters already applied for entries
				// reached earlier in the map's iteration order remain on the in-memory record.
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
	    	} 
    	}
    	
    	logger.info("Saving Record: {}", record);
    	// The save runs once, after every entry has been accepted.
    	PersistenceUtils.save(record, TransmissionSettings.getInstance().getContext());
    } 
    
}

/*
 * Contract for configuration records that expose their meta, their ID, their uniqueness
 * constraints, and JSON-driven create, read and update operations that return result maps.
 */
package com.valsaria.mqtt.common.gateway.record;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import simpleorm.dataset.SFieldMeta;

/**
 * This interface standardizes behavior of a configuration record.
 */
public interface ScriptableRecord {
    public <R extends PersistentRecord> RecordMeta<R> getRecordMeta();

    public Long getId();
    public void setId(Long id);

    public List<SFieldMeta> getRequiredUniqueFields();

    public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields();
    
    /**
     * createConfig and updateConfig take an output map and return a map, and all three config
     * operations may throw any Exception.
     */
    public Map<String, Object> createConfig(String jsonConfig, Map<String, Object> output) throws Exception;
    public Map<String, Object> readConfig() throws Exception;
    public Map<String, Object> updateConfig(ScriptableRecord originalRecord, Map<String, Object> output) throws Exception;
}

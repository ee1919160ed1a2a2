/*
 * Copies file-handling options from the namespace files record into EngineSettings, but only when
 * the record is updated. Adds and deletes are ignored, so settings change only through an update
 * of an existing record. No MQTT client restart happens here.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.engine.gateway.record.FilePolicy;
import com.valsaria.mqtt.engine.gateway.record.NamespaceFilesRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MENamespaceFilesRecordListener implements IRecordListener<NamespaceFilesRecord> {

    private static Logger logger = LoggerFactory.getLogger(MENamespaceFilesRecordListener.class.getName());

    private EngineSettings engineSettings;

    public MENamespaceFilesRecordListener(EngineSettings engineSettings) {
        this.engineSettings = engineSettings;
    }

    @Override
    public void recordAdded(NamespaceFilesRecord record) {
        //Not used
    }

    public void recordDeleted(KeyValue keyValue) {
        //Not used
    }

    @Override
    public void recordUpdated(NamespaceFilesRecord record) {
        handleRecord(record);
    }

    private void handleRecord(NamespaceFilesRecord record) {
        // A record with ignore-files set maps to Ignore; any other value maps to Store.
        FilePolicy filePolicy = record.getIgnoreFiles() ? FilePolicy.Ignore : FilePolicy.Store;
        engineSettings.setFilePolicy(filePolicy);
        // The remaining options are copied field by field with no checks, so each takes whatever
        // value the record holds.
        engineSettings.setFileHostType(record.getFileHostType());
        engineSettings.setBaseFileDirectory(record.getBaseFileDirectory());
        engineSettings.setAddTopicTokens(record.getAddTopicTokens());
        engineSettings.setFileStoringPolicy(record.getFileStoringPolicy());
        engineSettings.setBasicFileAttrPolicy(record.getBasicFileAttributesPolicy());
    }
}

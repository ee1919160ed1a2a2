/*
 * Mirrors certificate file record changes from the persistence layer into the EngineSettings
 * singleton, keyed by record id. Add and update both pass the record to the same add call under
 * its id. Delete removes the entry only when the engine already holds a record for that id.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.engine.gateway.record.EngineCertFileRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MECertFileRecordListener implements IRecordListener<EngineCertFileRecord> {
    private static Logger logger = LoggerFactory.getLogger(MECertFileRecordListener.class.getName());

    @Override
    public void recordAdded(EngineCertFileRecord record) {
        EngineSettings.getInstance().addCertFileRecord(record.getId(), record);
    }

    public void recordDeleted(KeyValue key) {
        // Only the key reaches a delete, so the id is the sole handle on the stored record.
        Long id = key.getAsLong();
        logger.debug("EngineCertFileRecord deleted");
        //Make sure the record is known to the Engine
        EngineCertFileRecord certFileRecord = EngineSettings.getInstance().getCertFileRecord(id);
        if (certFileRecord != null) {
            EngineSettings.getInstance().removeCertFileRecord(id);
        }
    }

    @Override
    public void recordUpdated(EngineCertFileRecord record) {
        // An update goes through the same call as an add, under the same id.
        EngineSettings.getInstance().addCertFileRecord(record.getId(), record);
    }
}

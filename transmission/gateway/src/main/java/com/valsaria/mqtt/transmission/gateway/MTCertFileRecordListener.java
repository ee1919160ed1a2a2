/*
 * Mirrors add, update and delete events for persisted TransmissionCertFileRecord rows into the
 * cached certificate-file records held by the TransmissionSettings singleton. Added and updated
 * records are both stored under their id, so an update simply replaces the earlier cache entry.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.transmission.gateway.record.TransmissionCertFileRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTCertFileRecordListener implements IRecordListener<TransmissionCertFileRecord> {

    private static Logger logger = LoggerFactory.getLogger(MTCertFileRecordListener.class.getName());

    @Override
    public void recordAdded(TransmissionCertFileRecord record) {
        TransmissionSettings.getInstance().addCertFileRecord(record.getId(), record);
    }

    public void recordDeleted(KeyValue key) {
        // A delete arrives only as a key, so the id is read as a long. The cache is then cleared
        // only when an entry exists for that id.
        Long id = key.getAsLong();
        logger.debug("TransmissionCertFileRecord deleted");
        TransmissionCertFileRecord certFileRecord = TransmissionSettings.getInstance().getCertFileRecord(id);
        if (certFileRecord != null) {
            TransmissionSettings.getInstance().removeCertFileRecord(id);
        }
    }

    @Override
    public void recordUpdated(TransmissionCertFileRecord record) {
        TransmissionSettings.getInstance().addCertFileRecord(record.getId(), record);
    }
}

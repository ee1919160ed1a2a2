/*
 * Forwards added and updated server-set records to ClientsManager.updateServerSetRecord. Both
 * events share one path through onRecordUpdate. Deletes are only logged with their id.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerSetRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTServerSetRecordListener implements IRecordListener<TransmissionServerSetRecord> {

    private static Logger logger = LoggerFactory.getLogger(MTServerSetRecordListener.class.getName());

    private ClientsManager clientsManager;

    /**
     * Only the clients manager is taken from the given settings; no other settings state is kept
     * here.
     */
    public MTServerSetRecordListener(TransmissionSettings settings) {
        this.clientsManager = settings.getClientsManager();
    }

    @Override
    public void recordUpdated(TransmissionServerSetRecord record) {
        logger.debug("TransmissionServerSetRecord updated {}", record.getId());
        onRecordUpdate(record);
    }

    @Override
    public void recordAdded(TransmissionServerSetRecord record) {
        logger.debug("TransmissionServerSetRecord added {}", record.getId());
        onRecordUpdate(record);
    }

    public void recordDeleted(KeyValue key) {
        Long id = key.getAsLong();
        logger.debug("TransmissionServerSetRecord deleted {}", id);
    }

    /**
     * The whole record is passed on unchanged for both add and update, and no comparison with a
     * previous version is made in this class.
     */
    private void onRecordUpdate(TransmissionServerSetRecord record){
        clientsManager.updateServerSetRecord(record);
    }
}

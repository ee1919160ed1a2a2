/*
 * Restarts the MQTT clients around a reload of the general transmission settings. Add and update
 * both go through onRecordUpdate, which stops the clients, copies the record's enabled flag into
 * the shared TransmissionSettings, and then starts the clients again. Delete only stops the
 * clients. Every callback holds clientLock, so two notifications cannot interleave their stop and
 * start steps.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.transmission.gateway.record.TransmissionGeneralRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTGeneralRecordListener implements IRecordListener<TransmissionGeneralRecord> {

    private static Logger logger = LoggerFactory.getLogger(MTGeneralRecordListener.class.getName());

    private TransmissionSettings settings;
    private ClientsManager clientsManager;

    /**
     * This is the single private monitor for all callbacks. onRecordUpdate takes it again while a
     * caller already holds it, which works because Java intrinsic locks are reentrant for the same
     * thread.
     */
    private final Object clientLock = new Object();

    public MTGeneralRecordListener(TransmissionSettings settings, ClientsManager clientsManager) {
        this.settings = settings;
        this.clientsManager = clientsManager;
    }

    @Override
    public void recordUpdated(TransmissionGeneralRecord record) {
        synchronized (clientLock) {
            logger.debug("TransmissionGeneralRecord updated");
            onRecordUpdate(record);
        }
    }

    @Override
    public void recordAdded(TransmissionGeneralRecord record) {
        synchronized (clientLock) {
            logger.debug("TransmissionGeneralRecord added");
            onRecordUpdate(record);
        }
    }

    public void recordDeleted(KeyValue keyValue) {
        synchronized (clientLock) {
            logger.debug("TransmissionGeneralRecord deleted - shutting down");
            clientsManager.stopClients();
        }
    }

    private void onRecordUpdate(TransmissionGeneralRecord record){
        synchronized (clientLock) {
            // Disable message transmission while the client is reloading settings
            clientsManager.stopClients();
            
            // Update the transmission settings
            settings.setEnabled(record.getEnabled());
            
            // Starting comes after setEnabled, so the clients come back only once the new enabled
            // value is stored.
            clientsManager.startClients();
        }
    }
}

/*
 * Keeps the Sparkplug B transmitter registry and the running transmitters in step with
 * TransmitterRecord changes. Enabled records are registered with the MTTransmitterRecordMonitor
 * singleton and added to ClientsManager, while disabled ones are left out. Delete and update both
 * unregister the old entry first. They then clear its refresh-required state, tell the transmitter
 * tag manager it is gone, and drop the transmitter from the clients manager. An update finally
 * re-adds the record if it is enabled.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.record.TransmitterRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTTransmitterRecordListener implements IRecordListener<TransmitterRecord> {

    private static Logger logger = LoggerFactory.getLogger(MTTransmitterRecordListener.class.getName());

    private TransmissionSettings settings;
    private ClientsManager clientsManager;

    MTTransmitterRecordMonitor transmitterRecordMonitor;

    public MTTransmitterRecordListener(TransmissionSettings settings) {
        this.settings = settings;
        this.clientsManager = settings.getClientsManager();
        transmitterRecordMonitor = MTTransmitterRecordMonitor.getInstance();
    }

    @Override
    public synchronized void recordAdded(TransmitterRecord record) {
        logger.debug("Record Added: {}", record.getId());
        if (record.isEnabled()) {
            transmitterRecordMonitor.registerRecord(record);
            clientsManager.addTransmitter(record);
        }
    }

    public void recordDeleted(KeyValue key) {
        Long id = key.getAsLong();
        logger.debug("Record Deleted: {}", id);
        // Unregistering returns the stored entry, and its name drives the refresh and tag cleanup.
        // When nothing was registered, those two steps are skipped and only removeTransmitter
        // runs.
        MTTransmitterRecordMonitor.MqttTransmissionRecord removedRecord = transmitterRecordMonitor.unregisterRecord(TransmitterType.SPARKPLUG_B, id);
        if (removedRecord != null) {
            clientsManager.clearTransmitterRefreshRequired(id, removedRecord.getTransmitterName());
            settings.getTransmitterTagManager().onTransmitterRemoved(removedRecord.getTransmitterName());
        }
        clientsManager.removeTransmitter(id);
    }

    @Override
    public synchronized void recordUpdated(TransmitterRecord record) {
        logger.debug("Record Updated: {}", record.getId());
        MTTransmitterRecordMonitor.MqttTransmissionRecord oldRecord = transmitterRecordMonitor.unregisterRecord(TransmitterType.SPARKPLUG_B, record.getId());
        // The registered name is preferred because the update may rename the transmitter. For
        // example, a rename from A to B must clear refresh state and tags for A. The record's
        // current name is used only when no entry was registered.
        String oldName = oldRecord != null ? oldRecord.getTransmitterName() : record.getName();
        clientsManager.clearTransmitterRefreshRequired(record.getId(), oldName);
        settings.getTransmitterTagManager().onTransmitterRemoved(oldName);
        clientsManager.removeTransmitter(record.getId());
        // A record switched to disabled is therefore removed and not re-added, which leaves it
        // stopped.
        if (record.isEnabled()) {
            transmitterRecordMonitor.registerRecord(record);
            clientsManager.addTransmitter(record);
        } 
    }
}

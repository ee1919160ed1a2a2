/*
 * Rebuilds the target MQTT server list whenever a TransmissionServerRecord is added, updated or
 * deleted. Each callback runs the same three steps in order: stop the clients, have
 * TargetServersManager reload the target servers, then start the clients. No client is therefore
 * started while the list is being replaced.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTServersRecordListener implements IRecordListener<TransmissionServerRecord> {

    private static Logger logger = LoggerFactory.getLogger(MTServersRecordListener.class.getName());

    private TargetServersManager serversManager;
    private ClientsManager clientsManager;

    /**
     * Both managers are fetched once from the settings given at construction and are kept for the
     * listener's lifetime.
     */
    public MTServersRecordListener(TransmissionSettings transmissionSettings) {
        this.serversManager = transmissionSettings.getTargetServersManager();
        this.clientsManager = transmissionSettings.getClientsManager();
    }

    @Override
    public synchronized void recordUpdated(TransmissionServerRecord transmissionServerRecord) {
        logger.info("TransmissionServerRecord updated: {} :: {}", transmissionServerRecord.getUrl(), transmissionServerRecord.getId());
        clientsManager.stopClients();
        serversManager.updateTargetServers();
        clientsManager.startClients();
    }

    @Override
    public synchronized void recordAdded(TransmissionServerRecord transmissionServerRecord) {
        logger.info("TransmissionServerRecord added: {} :: {}", transmissionServerRecord.getUrl(), transmissionServerRecord.getId());
        clientsManager.stopClients();
        serversManager.updateTargetServers();
        clientsManager.startClients();
    }

    public void recordDeleted(KeyValue key) {
        Long id = key.getAsLong();
        logger.info("TransmissionServerRecord deleted: {}", id);
        clientsManager.stopClients();
        // updateTargetServers takes no argument, so the rebuild reloads the whole list rather than
        // acting on the deleted id, which is only logged.
        serversManager.updateTargetServers();
        clientsManager.startClients();
    }
}

/*
 * Applies history-store configuration changes from persisted HistoryStoreRecord rows. An update is
 * handed to ClientsManager, and an add goes to the static HistoryStore.addHistoryStore. A delete
 * takes the store out of the TransmissionSettings singleton, disables it and, for a disk-backed
 * store, deletes its database.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.transmission.gateway.history.DiskBackedHistoryStore;
import com.valsaria.mqtt.transmission.gateway.history.HistoryStore;
import com.valsaria.mqtt.transmission.gateway.history.IHistoryStore;
import com.valsaria.mqtt.transmission.gateway.record.HistoryStoreRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTHistoryStoreRecordListener implements IRecordListener<HistoryStoreRecord> {

    private static Logger logger = LoggerFactory.getLogger(MTHistoryStoreRecordListener.class.getName());
    private ClientsManager clientsManager;

    /**
     * Only the clients manager is kept from the settings passed in; deletes reach the settings
     * through getInstance instead.
     */
    public MTHistoryStoreRecordListener(TransmissionSettings transmissionSettings) {
        this.clientsManager = transmissionSettings.getClientsManager();
    }

    @Override
    public void recordUpdated(HistoryStoreRecord record) {
        logger.debug("HistoryStoreRecord updated");
        clientsManager.updateHistoryStore(record);
    }

    @Override
    public void recordAdded(HistoryStoreRecord record) {
        logger.debug("HistoryStoreRecord added");
        HistoryStore.addHistoryStore(record);
    }

    public void recordDeleted(KeyValue key) {
        Long id = key.getAsLong();
        logger.debug("HistoryStoreRecord deleted");
        IHistoryStore historyStore = TransmissionSettings.getInstance().getHistoryStore(id);
        // The lookup guards removal, so a key with no registered store does nothing instead of
        // calling disable on a null result.
        if(historyStore != null) {
            IHistoryStore hs = TransmissionSettings.getInstance().removeHistoryStore(id);
            // The store is disabled first, so it is switched off before deleteDatabase removes its
            // backing data.
            hs.disable();
            if (hs instanceof DiskBackedHistoryStore) {
                ((DiskBackedHistoryStore) hs).deleteDatabase();
            }
        }
    }
}

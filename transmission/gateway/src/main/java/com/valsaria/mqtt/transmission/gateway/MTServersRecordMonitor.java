package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import simpleorm.dataset.SQuery;

/**
 * The persistent Transmission Server Records manager. This class maintains a map of server tracking records,
 * one for each Transmission Server Record, keyed by record id.
 */
public class MTServersRecordMonitor {
    /**
     * The instance is created lazily without synchronization, so two threads calling getInstance
     * at the same time can each build one and query the database twice.
     */
    private static MTServersRecordMonitor instance;

    /* Map of all the Transmission Server Tracking Records (simple) */
    private Map<Long, MTServerTrackingRecord> serverTrackingRecordsMap;

    public static MTServersRecordMonitor getInstance() {
        if (instance == null) {
            instance = new MTServersRecordMonitor();
        }
        return instance;
    }

    /**
     * Loads every stored server record once, at first use. Records changed later are picked up
     * only through registerRecord and unregisterRecord.
     */
    private MTServersRecordMonitor() {
        this.serverTrackingRecordsMap = new HashMap<>();
        List<TransmissionServerRecord> transmissionServerRecords = queryTransmissionServerRecords();
        transmissionServerRecords.forEach(this::registerRecord);
    }

    /**
     * Returns the map of all server tracking records.
     *
     * @return all server tracking records
     */
    public Map<Long, MTServerTrackingRecord> getRecords() {
        // Returns the live map, not a copy, so changes by callers alter this monitor's state.
        return serverTrackingRecordsMap;
    }

    /**
     * Returns a server tracking record based on the given server connection name.
     *
     * @param serverConnectionName a server connection name
     * @return the associated server tracking record
     */
    public MTServerTrackingRecord getRecord(String serverConnectionName) {
        MTServerTrackingRecord ret = null;
        for (Map.Entry<Long, MTServerTrackingRecord> entry: serverTrackingRecordsMap.entrySet()) {
            if (entry.getValue().getServerConnectionName().equals(serverConnectionName.trim())) {
                ret = entry.getValue();
                break;
            }
        }
        return ret;
    }

    /**
     * Register the given Transmission Server Record.
     *
     * @param transmissionServerRecord the given Transmission Server Record
     */
    public void registerRecord(TransmissionServerRecord transmissionServerRecord) {
        // A record whose id is already registered replaces the earlier tracking record.
        serverTrackingRecordsMap.put(transmissionServerRecord.getId(),
                new MTServerTrackingRecord(transmissionServerRecord));
    }

    /**
     * Unregister the Transmission Server Record with the given record id.
     *
     * @param id the given record id.
     */
    public MTServerTrackingRecord unregisterRecord(Long id) {
        return serverTrackingRecordsMap.remove(id);
    }

    /**
     * Query the server records for all existing MQTT servers associated with this Transmission Module instance.
     *
     * @return the server records for all existing MQTT servers associated with this Transmission Module instance
     */
    private List<TransmissionServerRecord> queryTransmissionServerRecords() {
        SQuery<TransmissionServerRecord> recordsQuery = new SQuery<>(TransmissionServerRecord.META);
        return TransmissionSettings.getInstance().getContext().getPersistenceInterface().query(recordsQuery);
    }

    /**
     * Simple container class for pertinent <code>TransmissionServerRecord</code> data.
     */
    public class MTServerTrackingRecord {
        private String serverConnectionName;
        private boolean serverConnectionEnabled;

        /**
         * Copies only the trimmed name and the enabled flag at registration time; later changes to
         * the source record are not seen here.
         */
        private MTServerTrackingRecord(TransmissionServerRecord transmissionServerRecord) {
            this.serverConnectionName = transmissionServerRecord.getName().trim();
            this.serverConnectionEnabled = transmissionServerRecord.isMqttServerConnectionEnabled();
        }

        public String getServerConnectionName() {
            return serverConnectionName;
        }

        public boolean isServerConnectionEnabled() {
            return serverConnectionEnabled;
        }
    }
}

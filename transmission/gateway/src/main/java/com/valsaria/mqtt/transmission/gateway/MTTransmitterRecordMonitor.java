package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.record.TransmitterRecord;
import com.valsaria.mqtt.transmission.gateway.record.UnsTransmitterRecord;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import simpleorm.dataset.SQuery;

/**
 * The persistent Transmitter Records manager. This class maintains a map of all Sparkplug B and UNS Transmitter
 * records, grouped by Transmitter Type.
 */
public class MTTransmitterRecordMonitor {

    /**
     * The instance is created lazily without synchronization, so concurrent first calls can build
     * more than one monitor.
     */
    private static MTTransmitterRecordMonitor instance;

    /*
     * Map of Transmitter records, keyed by Transmitter Type, then by Transmitter Record Id.
     */
    private final Map<TransmitterType,
                      Map<Long,
                      MqttTransmissionRecord>> mqttTransmissionRecordsMap = new HashMap<>();

    public static MTTransmitterRecordMonitor getInstance() {
        if (instance == null) {
            instance = new MTTransmitterRecordMonitor();
        }
        return instance;
    }

    /**
     * Both type maps must exist before the stored records are registered, because registerRecord
     * writes into the inner map without checking for it.
     */
    private MTTransmitterRecordMonitor() {
        // Prepare a map per Transmitter Type to take incoming Transmitter Records
        mqttTransmissionRecordsMap.put(TransmitterType.SPARKPLUG_B, new HashMap<>());
        mqttTransmissionRecordsMap.put(TransmitterType.UNS, new HashMap<>());

        // Populate the map with existing Transmitter Records

        List<TransmitterRecord> transmitterRecordList = queryMTTransmitterRecords();
        transmitterRecordList.forEach(this::registerRecord);

        // Sparkplug B and UNS records sit in separate inner maps, so the same id can appear once
        // under each type without conflict.
        List<UnsTransmitterRecord> unsTransmitterRecordList = queryMTUnsTransmitterRecords();
        unsTransmitterRecordList.forEach(this::registerRecord);
    }

    /**
     * Returns the map all MQTT Transmitter Transmission Records.
     *
     * @return the map all MQTT Transmitter Transmission Records
     */
    public Map<TransmitterType, Map<Long, MqttTransmissionRecord>> getRecords() {
        // Returns the live nested maps, not copies, so callers can change this monitor's contents.
        return mqttTransmissionRecordsMap;
    }

    /**
     * Register the given Mqtt Transmitter Transmission Record.
     *
     * @param record the given Mqtt Transmitter Transmission Record.
     */
    public void registerRecord(TransmitterRecord record) {
        // A record whose id is already registered for this type replaces the earlier one.
        mqttTransmissionRecordsMap.get(TransmitterType.SPARKPLUG_B)
                .put(record.getId(), new MqttTransmissionRecord(record));
    }

    /**
     * Register the given UNS Transmitter Transmission Record.
     *
     * @param record the given UNS Transmitter Transmission Record.
     */
    public void registerRecord(UnsTransmitterRecord record) {
        mqttTransmissionRecordsMap.get(TransmitterType.UNS)
                .put(record.getId(), new MqttTransmissionRecord(record));
    }

    /**
     * Unregister the Transmitter Transmission Record with the given record id.
     *
     * @param id the given transmitter record id.
     */
    public MqttTransmissionRecord unregisterRecord(TransmitterType transmitterType, Long id) {
        return mqttTransmissionRecordsMap.get(transmitterType).remove(id);
    }

    /**
     * Query the Transmitter records for all existing MQTT Transmitter Records associated with this Transmission Module instance.
     *
     * @return the server records for all existing MQTT Transmitter Records associated with this Transmission Module instance
     */
    private List<TransmitterRecord> queryMTTransmitterRecords() {
        SQuery<TransmitterRecord> recordsQuery = new SQuery<>(TransmitterRecord.META);
        return TransmissionSettings.getInstance().getContext().getPersistenceInterface().query(recordsQuery);
    }

    /**
     * Query the Transmitter records for all existing UNS Transmitter Records associated with this Transmission Module instance.
     *
     * @return the server records for all existing UNS Transmitter Records associated with this Transmission Module instance
     */
    private List<UnsTransmitterRecord> queryMTUnsTransmitterRecords() {
        SQuery<UnsTransmitterRecord> recordsQuery = new SQuery<>(UnsTransmitterRecord.META);
        return TransmissionSettings.getInstance().getContext().getPersistenceInterface().query(recordsQuery);
    }

    /**
     * Simple container class for all necessary data from a <code>TransmitterRecord</code> representing
     * an MQTT Transmitter records.
     */
    public class MqttTransmissionRecord {
        private final TransmitterType transmitterType;
        private final String transmitterName;
        private final boolean enabled;
        private final String tagProvider;
        private final List<TagPath> tagPaths;
        private final Long serverSetId;
        private final Long historyStoreId;
        private final String groupId;
        private final String edgeNodeId;

        /**
         * Marks the record as SPARKPLUG_B whatever it holds. The tag path list is kept as the
         * reference the record returns, not copied here.
         */
        private MqttTransmissionRecord(TransmitterRecord record) {
            this.transmitterType = TransmitterType.SPARKPLUG_B;
            this.transmitterName = record.getName();
            this.enabled = record.isEnabled();
            this.tagProvider = record.getTagProvider();
            this.tagPaths = record.getTagPaths();
            this.serverSetId = record.getSetId();
            this.historyStoreId = record.getHistoryStoreId();
            this.groupId = record.getGroupId();
            this.edgeNodeId = record.getEdgeNodeId();
        }

        /**
         * Same fields as the Sparkplug B constructor, but the type is always UNS.
         */
        private MqttTransmissionRecord(UnsTransmitterRecord record) {
            this.transmitterType = TransmitterType.UNS;
            this.transmitterName = record.getName();
            this.enabled = record.isEnabled();
            this.tagProvider = record.getTagProvider();
            this.tagPaths = record.getTagPaths();
            this.serverSetId = record.getSetId();
            this.historyStoreId = record.getHistoryStoreId();
            this.groupId = record.getGroupId();
            this.edgeNodeId = record.getEdgeNodeId();
        }

        public TransmitterType getTransmitterType() {
            return transmitterType;
        }

        public String getTransmitterName() {
            return transmitterName;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getTagProvider() {
            return tagProvider;
        }

        public List<TagPath> getTagPaths() {
            return tagPaths;
        }

        public Long getServerSetId() {
            return serverSetId;
        }

        public Long getHistoryStoreId() {
            return historyStoreId;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getEdgeNodeId() {
            return edgeNodeId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName())
                    .append(": [TransmitterName=")
                    .append(this.transmitterName)
                    .append(", enabled=")
                    .append(this.enabled)
                    .append(", tagProvider=")
                    .append(this.tagProvider)
                    .append(", servetSetId=")
                    .append(this.serverSetId)
                    .append(", historyStoreId=")
                    .append(this.historyStoreId)
                    .append(", Tag Paths=[")
                    .append(StringUtils.join(tagPaths, ", "))
                    .append("]")
                    .append(", groupId=")
                    .append(this.groupId)
                    .append(", edgeNodeId=")
                    .append(this.edgeNodeId)
                    .append(']');
            return sb.toString();
        }
    }
}

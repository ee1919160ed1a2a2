/*
 * Rebuilds the topic token filters for the three namespaces whenever any filter record is added,
 * updated or deleted, then restarts the MQTT clients. Each rebuild queries every stored filter
 * record and drops the invalid ones. Every remaining record becomes a map holding its trimmed
 * group and edge node values, which is filed under its namespace id. The three new lists replace
 * the old ones in EngineServersSettings. The clients are then shut down and started again, but the
 * start happens only while the license is active.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.engine.gateway.record.TopicTokenFilterRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;

public class METopicTokenFilterRecordListener implements IRecordListener<TopicTokenFilterRecord> {
    private static Logger logger = LoggerFactory.getLogger(METopicTokenFilterRecordListener.class.getName());

    private EngineServersSettings engineServersSettings;
    private EngineClientsMonitor monitor;
    private LicenseStateAccessor licenseStateAccessor;

    public METopicTokenFilterRecordListener(EngineServersSettings engineServersSettings, EngineClientsMonitor monitor, LicenseStateAccessor licenseStateAccessor) {
        this.engineServersSettings = engineServersSettings;
        this.monitor = monitor;
        this.licenseStateAccessor = licenseStateAccessor;
    }

    @Override
    public void recordUpdated(TopicTokenFilterRecord topicTokenFilterRecord) {
        // The changed record is not used; the whole table is re-read, so add, update and delete
        // all end in the same rebuild followed by a restart.
        updateEngineServersSettings();
        restartClients();
    }

    @Override
    public void recordAdded(TopicTokenFilterRecord topicTokenFilterRecord) {
        updateEngineServersSettings();
        restartClients();
    }

    @Override
    public void recordDeleted(KeyValue keyValue) {
        recordDeleted();
    }

    /**
     * This public overload lets other code trigger the rebuild and restart without a record key;
     * the KeyValue argument is ignored anyway.
     */
    public void recordDeleted() {
        updateEngineServersSettings();
        restartClients();
    }

    private void updateEngineServersSettings() {
        SQuery<TopicTokenFilterRecord> topicTokenFilterQuery = new SQuery<>(TopicTokenFilterRecord.META);
        // The query has no conditions, so it returns every TopicTokenFilterRecord, which is what
        // makes each rebuild complete rather than incremental.
        List<TopicTokenFilterRecord> topicTokenFilterRecords = engineServersSettings.getGatewayContext().getPersistenceInterface().query(topicTokenFilterQuery);

        List<Map<String, String>> elecsysTopicTokenFilters = new ArrayList<>();
        List<Map<String, String>> spaTopicTokenFilters = new ArrayList<>();
        List<Map<String, String>> spbTopicTokenFilters = new ArrayList<>();

        // With a null or empty result, the three empty lists are still stored, so the last filter
        // being deleted clears every previous filter.
        if (topicTokenFilterRecords != null && !topicTokenFilterRecords.isEmpty()) {
            for (TopicTokenFilterRecord topicTokenFilterRecord : topicTokenFilterRecords) {
                // A record is skipped when it has no namespace or when both group and edge node
                // are null or blank. For example, group "  " with edge node null is ignored, while
                // group " G1 " passes and is stored as "G1".
                if (topicTokenFilterRecord.getNamespaceId() == null || ((topicTokenFilterRecord.getGroupId() == null || topicTokenFilterRecord.getGroupId().trim().isEmpty()) && (topicTokenFilterRecord.getEdgeNodeId() == null || topicTokenFilterRecord.getEdgeNodeId().trim().isEmpty()))) {
                    logger.warn("Ignoring invalid TopicTokenFilterRecord: {} :: {} :: {}", topicTokenFilterRecord.getNamespaceId(), topicTokenFilterRecord.getGroupId(), topicTokenFilterRecord.getEdgeNodeId());
                } else if (topicTokenFilterRecord.getNamespaceId().equals(EngineGwHook.NAMESPACE_ELECSYS_RECORD_ID)){
                    // BED Namespace
                    HashMap<String, String> filters = new HashMap<>();
                    if (topicTokenFilterRecord.getGroupId() != null && !topicTokenFilterRecord.getGroupId().trim().isEmpty()) {
                        logger.debug("Adding BED Group filter {}", topicTokenFilterRecord.getGroupId().trim());
                        // Each map holds at most these two placeholder keys, and a key is present
                        // only when its value is non-blank; a record with only an edge node yields
                        // a one-entry map.
                        filters.put("#GROUP_FILTER_TAG#", topicTokenFilterRecord.getGroupId().trim());
                    }
                    if (topicTokenFilterRecord.getEdgeNodeId() != null && !topicTokenFilterRecord.getEdgeNodeId().trim().isEmpty()) {
                        logger.debug("Adding BED Edge Node filter {}", topicTokenFilterRecord.getEdgeNodeId().trim());
                        filters.put("#EDGE_NODE_FILTER_TAG#", topicTokenFilterRecord.getEdgeNodeId().trim());
                    }
                    elecsysTopicTokenFilters.add(filters);
                } else if (topicTokenFilterRecord.getNamespaceId().equals(EngineGwHook.NAMESPACE_SPARKPLUG_A_RECORD_ID)) {
                    HashMap<String, String> filters = new HashMap<>();
                    if (topicTokenFilterRecord.getGroupId() != null && !topicTokenFilterRecord.getGroupId().trim().isEmpty()) {
                        logger.debug("Adding Group filter {}", topicTokenFilterRecord.getGroupId().trim());
                        filters.put("#GROUP_FILTER_TAG#", topicTokenFilterRecord.getGroupId().trim());
                    }
                    if (topicTokenFilterRecord.getEdgeNodeId() != null && !topicTokenFilterRecord.getEdgeNodeId().trim().isEmpty()) {
                        logger.debug("Adding Edge Node filter {}", topicTokenFilterRecord.getEdgeNodeId().trim());
                        filters.put("#EDGE_NODE_FILTER_TAG#", topicTokenFilterRecord.getEdgeNodeId().trim());
                    }
                    spaTopicTokenFilters.add(filters);
                } else if (topicTokenFilterRecord.getNamespaceId().equals(EngineGwHook.NAMESPACE_SPARKPLUG_B_RECORD_ID)) {
                    HashMap<String, String> filters = new HashMap<>();
                    if (topicTokenFilterRecord.getGroupId() != null && !topicTokenFilterRecord.getGroupId().trim().isEmpty()) {
                        logger.debug("Adding Group filter {}", topicTokenFilterRecord.getGroupId().trim());
                        filters.put("#GROUP_FILTER_TAG#", topicTokenFilterRecord.getGroupId().trim());
                    }
                    if (topicTokenFilterRecord.getEdgeNodeId() != null && !topicTokenFilterRecord.getEdgeNodeId().trim().isEmpty()) {
                        logger.debug("Adding Edge Node filter {}", topicTokenFilterRecord.getEdgeNodeId().trim());
                        filters.put("#EDGE_NODE_FILTER_TAG#", topicTokenFilterRecord.getEdgeNodeId().trim());
                    }
                    spbTopicTokenFilters.add(filters);
                } else {
                    // A namespace id matching none of the three constants is logged and dropped,
                    // so it adds to no list.
                    logger.error("Invalid Namespace ID for topic token filter record: {}", topicTokenFilterRecord.getNamespaceId());
                }
            }
        }

        // Each setter receives a freshly built list, which replaces the previous filters instead
        // of being merged with them.
        engineServersSettings.setElecsysTopicTokenFilters(elecsysTopicTokenFilters);
        engineServersSettings.setSpaTopicTokenFilters(spaTopicTokenFilters);
        engineServersSettings.setSpbTopicTokenFilters(spbTopicTokenFilters);
    }

    private void restartClients() {
        logger.debug("Default namespaces changed - restarting the MQTT clients");

        // The running flag becomes the negation of what shutdownMqttClients returns, so a true
        // result from the shutdown marks the clients as not running.
        monitor.setClientsRunning(!engineServersSettings.shutdownMqttClients(false));
        if(licenseStateAccessor.isLicenseActive()) {
            // When the license is inactive, the clients are left shut down and the flag keeps the
            // value set by the shutdown step.
            monitor.setClientsRunning(engineServersSettings.startMqttClients());
        }
    }
}

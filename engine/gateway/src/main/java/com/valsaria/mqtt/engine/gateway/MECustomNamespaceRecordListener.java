/*
 * Applies custom namespace record changes to EngineServersSettings and then restarts the MQTT
 * clients. An update removes and re-adds the namespace under the same id. A delete marks the
 * namespace's string tags stale by name before removing it. An add only adds. Each restart shuts
 * the clients down and starts them again only while the license is active. The monitor records the
 * running state after each step.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.engine.gateway.model.StringTagCache;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MECustomNamespaceRecordListener implements IRecordListener<CustomNamespaceRecord> {

    private static Logger logger = LoggerFactory.getLogger(MECustomNamespaceRecordListener.class.getName());
    private EngineServersSettings engineServersSettings;
    private EngineClientsMonitor monitor;
    private LicenseStateAccessor licenseStateAccessor;

    public MECustomNamespaceRecordListener(EngineServersSettings engineServersSettings, EngineClientsMonitor monitor, LicenseStateAccessor licenseStateAccessor) {
        this.engineServersSettings = engineServersSettings;
        this.monitor = monitor;
        this.licenseStateAccessor = licenseStateAccessor;
    }

    @Override
    public void recordUpdated(CustomNamespaceRecord record) {
        logger.debug("Updating Custom Namespace {}", record.getName());
        engineServersSettings.removeCustomNamespace(record.getId());
        // The replace is done as remove-then-add under the same id.
        engineServersSettings.addCustomNamespace(record.getId(), record);
        // Update and delete pass true so clients unsubscribe on shutdown; an add passes false.
        restartClients(true);
    }

    @Override
    public void recordAdded(CustomNamespaceRecord record) {
        logger.debug("Adding Custom Namespace {}", record.getName());
        engineServersSettings.addCustomNamespace(record.getId(), record);
        restartClients(false);
    }

    public void recordDeleted(KeyValue key) {
        Long id = key.getAsLong();
        CustomNamespaceRecord customNamespaceRecord = engineServersSettings.getCustomNamespace(id);
        if (customNamespaceRecord != null) {
            logger.debug("Deleting Custom Namespace {}", customNamespaceRecord.getName());
            // The name is read from the record still held in settings, so this must run before
            // removeCustomNamespace below drops it.
            StringTagCache.getInstance().staleTags(customNamespaceRecord.getName());
        } else {
            logger.debug("Deleting Custom Namespace with ID {}", id);
        }
        engineServersSettings.removeCustomNamespace(id);
        restartClients(true);
    }

    private void restartClients(boolean unsubscribe) {
        // The running flag is set to the negation of the shutdown result. Without an active
        // license it keeps that value, so the monitor reports the clients as stopped.
        this.monitor.setClientsRunning(!engineServersSettings.shutdownMqttClients(unsubscribe));
        if (licenseStateAccessor.isLicenseActive()) {
            this.monitor.setClientsRunning(engineServersSettings.startMqttClients());
        }
    }

}

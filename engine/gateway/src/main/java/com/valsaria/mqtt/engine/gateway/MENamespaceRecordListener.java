/*
 * Restarts the MQTT clients whenever a default namespace record is updated; adds and deletes are
 * ignored. The record's contents are not read, so nothing is copied into settings here. A restart
 * shuts the clients down without unsubscribing, then starts them only while the license is active.
 * The monitor records the running state after each step.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.engine.gateway.record.NamespaceRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MENamespaceRecordListener implements IRecordListener<NamespaceRecord> {

    private static Logger logger = LoggerFactory.getLogger(MENamespaceRecordListener.class.getName());
    private EngineServersSettings engineServersSettings;
    private EngineClientsMonitor monitor;
    private LicenseStateAccessor licenseStateAccessor;


    public MENamespaceRecordListener(EngineServersSettings engineServersSettings, EngineClientsMonitor monitor,  LicenseStateAccessor licenseStateAccessor) {
        this.engineServersSettings = engineServersSettings;
        this.monitor = monitor;
        this.licenseStateAccessor = licenseStateAccessor;
    }

    @Override
    public void recordUpdated(NamespaceRecord namespace) {
        // The updated record itself is not used; only the restart happens.
        restartClients();
    }

    @Override
    public void recordAdded(NamespaceRecord record) {
        //Not used
    }

    public void recordDeleted(KeyValue keyValue) {
        //Not used
    }


    private void restartClients() {
    	logger.debug("Default namespaces changed - restarting the MQTT clients");
        // Passing false keeps subscriptions on shutdown. The running flag becomes the negation of
        // the shutdown result, and stays so without an active license.
        this.monitor.setClientsRunning(!engineServersSettings.shutdownMqttClients(false));
        if (licenseStateAccessor.isLicenseActive()) {
            this.monitor.setClientsRunning(engineServersSettings.startMqttClients());
        }
    }

}

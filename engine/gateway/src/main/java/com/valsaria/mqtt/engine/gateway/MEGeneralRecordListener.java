/*
 * Applies the engine's general settings record to EngineSettings and EngineServersSettings,
 * changing them while the MQTT clients are stopped. Add and update both run handleRecord. It stops
 * the clients and discards any sequence reorder manager, then copies each record field into
 * settings. It publishes primary host state to module tags and parses the JSON custom properties.
 * Last, it starts the clients again if the license is active. Delete resets a fixed set of options
 * to defaults and restarts the clients. The custom properties also switch static visibility flags
 * on server and custom namespace records.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.valsaria.mqtt.engine.gateway.model.CustomProperties;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineGeneralRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MEGeneralRecordListener implements IRecordListener<EngineGeneralRecord> {
    private static Logger logger = LoggerFactory.getLogger(MEGeneralRecordListener.class.getName());
    private EngineSettings engineSettings;
    private EngineServersSettings engineServersSettings;
    private EngineClientsMonitor monitor;
    private LicenseStateAccessor licenseStateAccessor;

    public MEGeneralRecordListener(EngineSettings engineSettings, EngineClientsMonitor monitor, LicenseStateAccessor licenseStateAccessor) {
        this.engineSettings = engineSettings;
        // Captured once at construction, so later changes use whatever servers settings object
        // existed then.
        this.engineServersSettings  = engineSettings.getEngineServersSettings();
        this.monitor = monitor;
        this.licenseStateAccessor = licenseStateAccessor;
    }

    @Override
    public void recordAdded(EngineGeneralRecord record) {
        logger.debug("Record Added: {}", record.getId());
        handleRecord(record);
    }

    public void recordDeleted(KeyValue keyValue) {
        logger.debug("Record Deleted: {}", keyValue.getAsLong());
        // Only the options set here are reset. Latch settings, control tag lists, the property
        // matcher and the file options keep their previous values.
        engineServersSettings.setEnabled(false);
        engineSettings.setPrimaryHostEnabled(true);
        engineSettings.setPrimaryHostId(null);
        engineServersSettings.setStoreHistoricalEvents(true);
        engineServersSettings.setEnableBdSeqChecking(true);
        engineServersSettings.setBlockNodeCmds(true);
        engineServersSettings.setBlockDeviceCmds(true);
        engineSettings.setBlockTagPropertyChanges(false);
        engineSettings.setMetricTimestampValidation(true);
        engineSettings.setCustomProperties(null);
        restartClients();
    }

    @Override
    public void recordUpdated(EngineGeneralRecord record) {
        logger.debug("Record Updated: {}", record.getId());
        handleRecord(record);
    }

    private void startClients() {
        if (licenseStateAccessor.isLicenseActive()) {
            monitor.setClientsRunning(engineServersSettings.startMqttClients());
        }
    }

    private void stopClients() {
        // The running flag becomes the negation of the shutdown result; false means no unsubscribe
        // on shutdown.
        monitor.setClientsRunning(!engineServersSettings.shutdownMqttClients(false));
    }

    private void restartClients() {
        stopClients();
        // Starting happens only with an active license; otherwise the flag from stopClients
        // remains.
        startClients();
    }

    private void handleRecord(EngineGeneralRecord record) {
        // Clients are stopped first so every setting below is applied while no client is running.
        stopClients();
        // Any reorder manager from a previous record is stopped and cleared on every apply. A new
        // one is created below only when the parsed reordering timeout is positive, so a record
        // without one leaves none running.
        if (engineSettings.getSequenceReorderManager() != null) {
            engineSettings.getSequenceReorderManager().stop();
            engineSettings.setSequenceReorderManager(null);
        }
        engineServersSettings.initializeEngineGeneralRecord(record);
        engineServersSettings.setEnabled(record.getEnabled());
        engineSettings.setPrimaryHostEnabled(record.isPrimaryHostEnabled());
        // A blank or whitespace-only id such as "  " is stored as null.
        engineSettings.setPrimaryHostId(record.getPrimaryHostId() == null || record.getPrimaryHostId().trim().isEmpty() ? null : record.getPrimaryHostId());
        engineServersSettings.setStoreHistoricalEvents(record.getStoreHistoricalEvents());
        engineServersSettings.setEnableBdSeqChecking(record.getEnableBdSeqChecking());
        engineSettings.setEnableLatching(record.getEnableLatching());
        engineSettings.setLatchTimeout(record.getLatchTimeout());
        engineSettings.setLatchTagMaps(record.getLatchTagList());
        engineSettings.setPrimaryHostControlTagList(record.getPrimaryHostControlTagList());
        engineSettings.setPropertyMatcher(record.getFilteredProperties());
        // Runs after the latch enable flag, timeout and tag maps above have been stored.
        EngineGwHook.setupLatchTags(record);
        engineSettings.setEnablePrimaryHostSubscriptions(record.getEnablePrimaryHostSubscriptions());
        ModuleTagUtils.updateModuleTagValue(engineSettings.getContext(), engineSettings.getManagedTagProvider(), engineSettings.getManagedTagProviderName(), "Engine Control/Primary Host/Enabled", DataType.Boolean, record.isPrimaryHostEnabled());
        // The module tag receives the raw record id, so a blank id is written as is even though
        // settings hold null for it.
        ModuleTagUtils.updateModuleTagValue(engineSettings.getContext(), engineSettings.getManagedTagProvider(), engineSettings.getManagedTagProviderName(), "Engine Control/Primary Host/ID", DataType.String, record.getPrimaryHostId());
        engineServersSettings.setBlockNodeCmds(record.getBlockNodeCommands());
        engineServersSettings.setBlockDeviceCmds(record.getBlockCommands());
        engineSettings.setBlockTagPropertyChanges(record.getBlockTagPropertyChanges());
        logger.trace("Setting MetricTimestampValidation to: {}", record.getMetricTimestampValidation());
        engineSettings.setMetricTimestampValidation(record.getMetricTimestampValidation());
        try{
            // A null or empty custom properties string takes the else branch, which turns off the
            // visibility flags, block-all and block-auto-rebirth.
            if (record.getCustomProperties() != null && !record.getCustomProperties().isEmpty()) {
                ObjectMapper mapper = new ObjectMapper();
                CustomProperties customProperties = mapper.readValue(record.getCustomProperties(), CustomProperties.class);
                engineSettings.setCustomProperties(customProperties);
                // One JSON flag drives both the clean-session visibility on server records and the
                // QoS 1 option visibility on custom namespace records.
                if (customProperties.isAllowCustomNamespacesQos1()) {
                    EngineServerRecord.setCleanSessionVisibility(true);
                    CustomNamespaceRecord.setQoS1OptionVisibility(true);
                } else {
                    EngineServerRecord.setCleanSessionVisibility(false);
                    CustomNamespaceRecord.setQoS1OptionVisibility(false);
                }
                engineServersSettings.setBlockAllCmds(customProperties.isBlockAllCmds());
                engineServersSettings.setBlockAutoRebirth(customProperties.isBlockAutoRebirth());
                // Only a positive reordering timeout starts a manager. It also registers a
                // writable reset tag and a count tag initialised to 0.
                if(customProperties.getReorderingTimeout() > 0L){
                    logger.info("Starting the reordering mechanism with timeout of {}", customProperties.getReorderingTimeout());
                    SequenceReorderManager sequenceReorderManager = new SequenceReorderManager("MQTT Engine", customProperties.getReorderingTimeout(), customProperties.isBlockAutoRebirth());
                    sequenceReorderManager.start();
                    EngineSettings.getInstance().setSequenceReorderManager(sequenceReorderManager);
                    ModuleTagUtils.initializeWritableModuleTag(EngineSettings.getInstance().getContext(),
                            EngineSettings.getInstance().getManagedTagProvider(), "MQTT Engine", "Engine Info/Reordered Mesg Reset", DataType.Boolean, false, new WriteHandler() {
                                @Override
                                public QualityCode write(TagPath target, Object value) {
                                    // Any write to the reset tag resets the count, whatever value
                                    // is written. The handler holds this particular manager
                                    // instance.
                                    sequenceReorderManager.resetReorderCount();
                                    return QualityCode.Good;
                                }
                            });
                    ModuleTagUtils.initializeModuleTag(EngineSettings.getInstance().getContext(),
                            EngineSettings.getInstance().getManagedTagProvider(), "MQTT Engine",
                            "Engine Info/Reordered Mesg Count", DataType.Int8, 0);
                }
            } else {
                EngineServerRecord.setCleanSessionVisibility(false);
                engineServersSettings.setBlockAllCmds(false);
                engineServersSettings.setBlockAutoRebirth(false);
                CustomNamespaceRecord.setQoS1OptionVisibility(false);
            }
        } catch (Exception e){
            logger.error("Failed to handle custom properties", e);
            EngineServerRecord.setCleanSessionVisibility(false);
            engineServersSettings.setBlockAllCmds(false);
            engineServersSettings.setBlockAutoRebirth(false);
            CustomNamespaceRecord.setQoS1OptionVisibility(false);
        }

        // Clients come back only after every setting is applied, and only while the license is
        // active.
        startClients();
    }
}

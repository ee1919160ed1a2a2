/*
 * Keeps custom namespace character-conversion rules in EngineServersSettings in step with stored
 * records. An add hands the new record to settings under the id of its owning custom namespace.
 * Updates and deletes instead refresh all conversions of the owning namespace. A delete first has
 * to find that namespace through settings, using the removed conversion record's id.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceConvertRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MECustomNamespaceConvertRecordListener implements IRecordListener<CustomNamespaceConvertRecord> {

    private static Logger logger = LoggerFactory.getLogger(MECustomNamespaceConvertRecordListener.class.getName());
    private EngineServersSettings engineServersSettings;

    public MECustomNamespaceConvertRecordListener( EngineServersSettings engineServersSettings) {
        this.engineServersSettings = engineServersSettings;
    }

    @Override
    public void recordAdded(CustomNamespaceConvertRecord customNamespaceConvertRecord) {
        engineServersSettings.addCustomNamespaceConversion(customNamespaceConvertRecord.getCustomNamespaceId(), customNamespaceConvertRecord);
    }

    public void recordDeleted(KeyValue keyValue) {
        // A delete delivers only the key, so the owning namespace must come from the settings
        // lookup below rather than from the record.
        Long customNamespaceConvertRecordId = keyValue.getAsLong();
        if (customNamespaceConvertRecordId != null) {
            Long customNamespaceRecordId = this.engineServersSettings.getCustomNamespaceIdForConvertRecord(customNamespaceConvertRecordId);
            // A null here means settings has no namespace on file for this conversion id; nothing
            // is refreshed and the error is logged.
            if (customNamespaceRecordId != null) {
                this.engineServersSettings.refreshCustomNamespaceConvertRecordsForCustomNamespace(customNamespaceRecordId);
            } else {
                logger.error("Failed to remove character conversion for customNamespaceRecordId={}", customNamespaceRecordId);
            }
        } else {
            logger.error("Failed to remove character conversion for {}", keyValue);
        }

    }

    @Override
    public void recordUpdated(CustomNamespaceConvertRecord customNamespaceConvertRecord) {
        // An update refreshes the owning namespace's whole conversion set rather than replacing
        // one entry.
        this.engineServersSettings.refreshCustomNamespaceConvertRecordsForCustomNamespace(customNamespaceConvertRecord.getCustomNamespaceId());
    }
}

/*
 * Keeps default namespace character-conversion rules in EngineServersSettings in step with stored
 * records. An add hands the new record to settings under the id of its owning default namespace.
 * Updates and deletes instead refresh all conversions of the owning namespace. A delete first has
 * to find that namespace through settings, using the removed conversion record's id.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.engine.gateway.record.DefaultNamespaceConvertRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MEDefaultNamespaceConvertRecordListener implements IRecordListener<DefaultNamespaceConvertRecord> {

    private static Logger logger = LoggerFactory.getLogger(MEDefaultNamespaceConvertRecordListener.class.getName());
    private EngineServersSettings engineServersSettings;

    public MEDefaultNamespaceConvertRecordListener( EngineServersSettings engineServersSettings) {
        this.engineServersSettings = engineServersSettings;
    }

    @Override
    public void recordAdded(DefaultNamespaceConvertRecord defaultNamespaceConvertRecord) {
        engineServersSettings.addDefaultNamespaceConversion(defaultNamespaceConvertRecord.getDefaultNamespaceId(), defaultNamespaceConvertRecord);
    }

    public void recordDeleted(KeyValue keyValue) {
        // A delete delivers only the key, so the owning default namespace must come from the
        // settings lookup below rather than from the record.
        Long defaultNamespaceConvertRecordId = keyValue.getAsLong();
        if (defaultNamespaceConvertRecordId != null) {
            Long defaultNamespaceRecordId = this.engineServersSettings.getDefaultNamespaceIdForConvertRecord(defaultNamespaceConvertRecordId);
            // A null here means settings has no default namespace on file for this conversion id;
            // nothing is refreshed and the error is logged.
            if (defaultNamespaceRecordId != null) {
                this.engineServersSettings.refreshDefaultNamespaceConvertRecordsForDefaultNamespace(defaultNamespaceRecordId);
            } else {
                logger.error("Failed to remove character conversion for defaultNamespaceRecordId={}", defaultNamespaceRecordId);
            }
        } else {
            logger.error("Failed to remove character conversion for {}", keyValue);
        }

    }

    @Override
    public void recordUpdated(DefaultNamespaceConvertRecord defaultNamespaceConvertRecord) {
        // An update refreshes the owning namespace's whole conversion set rather than replacing
        // one entry.
        this.engineServersSettings.refreshDefaultNamespaceConvertRecordsForDefaultNamespace(defaultNamespaceConvertRecord.getDefaultNamespaceId());
    }
}

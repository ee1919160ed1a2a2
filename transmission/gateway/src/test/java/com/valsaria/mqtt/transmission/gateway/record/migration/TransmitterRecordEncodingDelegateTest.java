/*
 * Encodes a TransmitterRecord that has no name through the migration encoding delegate and checks
 * the JSON result. The encoded record gets a non-null name, and aliased tags are turned off
 * because UDT conversion is disabled on the record. The encoding context supplies only the record;
 * its migration context is null.
 */
package com.valsaria.mqtt.transmission.gateway.record.migration;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valsaria.mqtt.transmission.gateway.record.TransmitterRecord;
import com.inductiveautomation.ignition.common.gson.JsonObject;
import com.inductiveautomation.ignition.gateway.config.migration.MigrationContext;
import com.inductiveautomation.ignition.gateway.config.migration.RecordEncodingContext;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;

import org.junit.jupiter.api.Test;

class TransmitterRecordEncodingDelegateTest {

    @Test
    void unnamedRecordGetsANameAndAliasingIsTurnedOffWithoutUdtConversion() {
        TransmitterRecord record = new TransmitterRecord();
        record.setAliasedTags(true);
        record.setConvertUdts(false);

        JsonObject json = TransmitterRecordEncodingDelegate.create().encodeRecord(new RecordEncodingContext() {
            @Override
            public PersistentRecord getPersistentRecord() {
                return record;
            }

            @Override
            public MigrationContext getMigrationContext() {
                return null;
            }
        }).getAsJsonObject();

        assertFalse(json.get("name").isJsonNull());
        assertFalse(json.get("aliasedTags").getAsBoolean());
    }
}

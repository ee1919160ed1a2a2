/*
 * Drives RecordGeneratorRecord's createConfig, readConfig and updateConfig the way script
 * functions do, against a StandinGateway installed in TransmissionSettings for each test and
 * removed afterwards. One test checks the EnableSignature value when a create leaves that prop
 * out. The other checks that a config that is read and passed back, changed only in RecordType,
 * keeps the stored signature password.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

/**
 * A record generator record created and updated by script, as the script functions do it.
 */
class RecordGeneratorRecordTest {

    private StandinGateway gateway;
    private GatewayContext previousContext;

    @BeforeEach
    void startGateway(@TempDir File dataFolder) {
        gateway = new StandinGateway(dataFolder);
        // The earlier context of the shared settings singleton is kept so stopGateway can restore
        // it.
        previousContext = TransmissionSettings.getInstance().getContext();
        TransmissionSettings.getInstance().setContext(gateway);
    }

    @AfterEach
    void stopGateway() {
        TransmissionSettings.getInstance().setContext(previousContext);
        gateway.shutdown();
    }

    /**
     * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException on
     * the last key; every value is a String, which is why boolean props are put in separately.
     */
    private static Map<String, Object> props(String... keyValues) {
        Map<String, Object> props = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    @Test
    void createdWithoutEnableSignatureHasItOff() throws Exception {
        Map<String, Object> config = new RecordGeneratorRecord().createConfig("record", props("TagProvider", "default",
                "TagFolderPath", "Line1", "RecordType", "Batch", "GroupId", "G", "EdgeNodeId", "E"));

        // With no EnableSignature prop given, the returned config holds Boolean false, not null.
        assertEquals(false, config.get("EnableSignature"));
    }

    @Test
    void readConfigPassedBackKeepsTheSignaturePassword() throws Exception {
        Map<String, Object> props = props("TagProvider", "default", "TagFolderPath", "Line1", "RecordType", "Batch", "GroupId", "G",
                "EdgeNodeId", "E", "SignaturePassword", "secret");
        props.put("EnableSignature", true);
        Map<String, Object> created = new RecordGeneratorRecord().createConfig("record", props);
        // The Id in the map returned by createConfig is used to load the stored record.
        RecordGeneratorRecord record = gateway.getPersistenceInterface().find(RecordGeneratorRecord.META, created.get("Id"));

        Map<String, Object> config = record.readConfig();
        config.put("RecordType", "Batch 2");
        // Whatever readConfig gives under the password key, feeding it back must change only
        // RecordType and leave secret stored.
        record.updateConfig(record, config);

        assertEquals("Batch 2", record.getRecordType());
        assertEquals("secret", record.getSignaturePassword());
    }
}

/*
 * Creates record generator resources through RecordGeneratorResourceHandler over a
 * TestRecordGateway. It checks that two generators on folder Line1, one with an override trigger
 * and one without, each publish only on their own trigger. After each test the handler is shut
 * down before the gateway.
 */
package com.valsaria.mqtt.transmission.gateway.resource.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.transmission.gateway.TestRecordGateway;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.RecordGeneratorResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionResourceValidatorsTest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Record generators publish the tags of their folder when their Publish tag turns true, which is
 * then reset to false.
 */
class RecordGeneratorResourceHandlerTest {

    private TestRecordGateway test;
    private RecordGeneratorResourceHandler handler;

    @BeforeEach
    void startGateway(@TempDir File dataFolder) throws Exception {
        test = new TestRecordGateway(dataFolder);
        handler = new RecordGeneratorResourceHandler(test.gateway, RecordGeneratorResource.META, TransmissionSettings.getInstance());
    }

    @AfterEach
    void stopGateway() {
        handler.shutdownHandler();
        test.shutdown();
    }

    private void createGenerator(String recordType, String publishTagPath) throws Exception {
        Map<String, Object> fields = new HashMap<>(Map.of("tagProvider", "default", "tagFolderPath", "Line1", "recordType", recordType,
                "groupId", "G", "edgeNodeId", "E", "overridePublishTag", publishTagPath != null));
        fields.put("publishTagPath", publishTagPath);
        // The recordType is also the resource name passed to create.
        handler.create(recordType, TransmissionResourceValidatorsTest.record(RecordGeneratorResource.class, fields));
    }

    @Test
    void overrideGeneratorSharingTheFolderPublishesOnlyOnItsOwnTrigger() throws Exception {
        createGenerator("Folder", null);
        createGenerator("Override", "[default]Triggers/Go");

        // This trigger passes only once Line1/Publish is reset to false, and only the Folder
        // generator publishes on it; Triggers/Go then adds Override.
        test.trigger("Line1/Publish");
        assertEquals(List.of("Folder"), test.published);

        test.trigger("Triggers/Go");
        assertEquals(List.of("Folder", "Override"), test.published);
    }
}

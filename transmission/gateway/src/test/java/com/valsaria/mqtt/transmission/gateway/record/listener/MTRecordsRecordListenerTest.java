/*
 * Builds MTRecordsRecordListener over RecordGeneratorRecords saved in a TestRecordGateway and
 * checks which records publish when a Publish tag is triggered. Records are stored before the
 * listener is created, and each test waits until the trigger tags exist before setting them.
 * TestRecordGateway.trigger waits for the tag to go back to false, so each assertion on published
 * runs after the listener has handled that trigger.
 */
package com.valsaria.mqtt.transmission.gateway.record.listener;

import static com.valsaria.mqtt.transmission.gateway.TestRecordGateway.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.transmission.gateway.TestRecordGateway;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.RecordGeneratorRecord;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Record generator records publish the tags of their folder when their Publish tag turns true,
 * which is then reset to false.
 */
class MTRecordsRecordListenerTest {

    private TestRecordGateway test;
    private MTRecordsRecordListener listener;

    @BeforeEach
    void startGateway(@TempDir File dataFolder) throws Exception {
        test = new TestRecordGateway(dataFolder);
    }

    @AfterEach
    void stopGateway() {
        // listener stays null when a test fails before creating it, and the gateway is still shut
        // down.
        if (listener != null) {
            listener.shutdown();
        }
        test.shutdown();
    }

    private void storeRecord(long id, String recordType, String tagProvider, String publishTagPath) {
        RecordGeneratorRecord record = test.gateway.getPersistenceInterface().createNew(RecordGeneratorRecord.META);
        record.setId(id);
        record.setTagProvider(tagProvider);
        record.setTagFolderPath("Line1");
        record.setRecordType(recordType);
        record.setGroupID("G");
        record.setEdgeNodeID("E");
        // A record with no publish tag path does not override and uses its folder's Publish tag,
        // which is Line1/Publish in these tests.
        record.setOverridePublishTag(publishTagPath != null);
        record.setPublishTagPath(publishTagPath);
        record.setEnableSignature(false);
        test.gateway.getPersistenceInterface().save(record);
    }

    @Test
    void overrideRecordSharingTheFolderPublishesOnlyOnItsOwnTrigger() throws Exception {
        storeRecord(1L, "Folder", "default", null);
        storeRecord(2L, "Override", "default", "[default]Triggers/Go");
        // Created after both records are saved, so it must pick them up from persistence when it
        // starts.
        listener = new MTRecordsRecordListener(TransmissionSettings.getInstance());
        await(() -> test.read("Line1/Publish") != null && test.read("Triggers/Go") != null, "the Publish tags created");

        // Both records use folder Line1, but only the one without an override answers
        // Line1/Publish, so published holds just Folder; Triggers/Go then adds Override.
        test.trigger("Line1/Publish");
        assertEquals(List.of("Folder"), test.published);

        test.trigger("Triggers/Go");
        assertEquals(List.of("Folder", "Override"), test.published);
    }

    @Test
    void publishTagIsResetWhenTheRecordCannotBeBuilt() throws Exception {
        // The record's tags are in a provider that is not there
        storeRecord(1L, "Override", "Plant", "[default]Triggers/Go");
        listener = new MTRecordsRecordListener(TransmissionSettings.getInstance());
        // Only the override trigger is awaited, since the Plant provider that should hold the
        // record's folder is absent.
        await(() -> test.read("Triggers/Go") != null, "the Publish tag created");

        // trigger itself asserts that Triggers/Go returns to false, so the tag is reset even
        // though the record cannot be built, and nothing is published.
        test.trigger("Triggers/Go");
        assertEquals(List.of(), test.published);
    }
}

package com.valsaria.mqtt.transmission.gateway.record.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.RecordGeneratorRecord;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

/**
 * Record generator records publish the tags of their folder when their Publish tag turns true,
 * which is then reset to false.
 */
class MTRecordsRecordListenerTest {

    private StandinGateway gateway;
    private GatewayContext previousContext;
    private ClientsManager previousClientsManager;
    private MTRecordsRecordListener listener;
    /** The types of the records published. */
    private final List<String> published = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startGateway(@TempDir File dataFolder) throws Exception {
        gateway = new StandinGateway(dataFolder);
        TransmissionSettings settings = TransmissionSettings.getInstance();
        previousContext = settings.getContext();
        previousClientsManager = settings.getClientsManager();
        settings.setContext(gateway);
        settings.setClientsManager(new ClientsManager(gateway, settings, null) {
            @Override
            public void publishRecord(String groupId, String edgeNodeId, String deviceId, Record record) {
                published.add(record.getType());
            }
        });
        TagConfiguration tag = BasicTagConfiguration.createNew(TagPathParser.parseSafe("default", "Line1/Count"));
        tag.set(WellKnownTagProps.DataType, DataType.Int4);
        tag.set(WellKnownTagProps.Value, new BasicQualifiedValue(7));
        TagUtils.configureTag(gateway, "default", tag, true);
    }

    @AfterEach
    void stopGateway() {
        if (listener != null) {
            listener.shutdown();
        }
        TransmissionSettings.getInstance().setContext(previousContext);
        TransmissionSettings.getInstance().setClientsManager(previousClientsManager);
        gateway.shutdown();
    }

    private void storeRecord(long id, String recordType, String tagProvider, String publishTagPath) {
        RecordGeneratorRecord record = gateway.getPersistenceInterface().createNew(RecordGeneratorRecord.META);
        record.setId(id);
        record.setTagProvider(tagProvider);
        record.setTagFolderPath("Line1");
        record.setRecordType(recordType);
        record.setGroupID("G");
        record.setEdgeNodeID("E");
        record.setOverridePublishTag(publishTagPath != null);
        record.setPublishTagPath(publishTagPath);
        record.setEnableSignature(false);
        gateway.getPersistenceInterface().save(record);
    }

    private Object read(String path) {
        QualifiedValue value = TagUtils.getTagValue(gateway, "default", TagPathParser.parseSafe("default", path));
        return value == null ? null : value.getValue();
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /** Sets the trigger tag true and waits until the listener has reset it to false. */
    private void trigger(String path) throws Exception {
        TagUtils.setTagValue(gateway, "default", path, new BasicQualifiedValue(true, QualityCode.Good));
        await(() -> Boolean.FALSE.equals(read(path)), path + " reset to false");
        Thread.sleep(500);
    }

    @Test
    void overrideRecordSharingTheFolderPublishesOnlyOnItsOwnTrigger() throws Exception {
        storeRecord(1L, "Folder", "default", null);
        storeRecord(2L, "Override", "default", "[default]Triggers/Go");
        listener = new MTRecordsRecordListener(TransmissionSettings.getInstance());
        await(() -> read("Line1/Publish") != null && read("Triggers/Go") != null, "the Publish tags created");

        trigger("Line1/Publish");
        assertEquals(List.of("Folder"), published);

        trigger("Triggers/Go");
        assertEquals(List.of("Folder", "Override"), published);
    }

    @Test
    void publishTagIsResetWhenTheRecordCannotBeBuilt() throws Exception {
        // The record's tags are in a provider that is not there
        storeRecord(1L, "Override", "Plant", "[default]Triggers/Go");
        listener = new MTRecordsRecordListener(TransmissionSettings.getInstance());
        await(() -> read("Triggers/Go") != null, "the Publish tag created");

        trigger("Triggers/Go");
        assertEquals(List.of(), published);
    }
}

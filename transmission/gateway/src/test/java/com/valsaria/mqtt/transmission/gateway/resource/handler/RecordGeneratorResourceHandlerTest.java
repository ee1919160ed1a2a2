package com.valsaria.mqtt.transmission.gateway.resource.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.RecordGeneratorResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionResourceValidatorsTest;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

/**
 * Record generators publish the tags of their folder when their Publish tag turns true, which is
 * then reset to false.
 */
class RecordGeneratorResourceHandlerTest {

    private StandinGateway gateway;
    private GatewayContext previousContext;
    private ClientsManager previousClientsManager;
    private RecordGeneratorResourceHandler handler;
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
        handler = new RecordGeneratorResourceHandler(gateway, RecordGeneratorResource.META, settings);
    }

    @AfterEach
    void stopGateway() {
        handler.shutdownHandler();
        TransmissionSettings.getInstance().setContext(previousContext);
        TransmissionSettings.getInstance().setClientsManager(previousClientsManager);
        gateway.shutdown();
    }

    private void createGenerator(String recordType, String publishTagPath) throws Exception {
        Map<String, Object> fields = new HashMap<>(Map.of("tagProvider", "default", "tagFolderPath", "Line1", "recordType", recordType,
                "groupId", "G", "edgeNodeId", "E", "overridePublishTag", publishTagPath != null));
        fields.put("publishTagPath", publishTagPath);
        handler.create(recordType, TransmissionResourceValidatorsTest.record(RecordGeneratorResource.class, fields));
    }

    private Object read(String path) {
        QualifiedValue value = TagUtils.getTagValue(gateway, "default", TagPathParser.parseSafe("default", path));
        return value == null ? null : value.getValue();
    }

    /** Sets the trigger tag true and waits until the handler has reset it to false. */
    private void trigger(String path) throws Exception {
        TagUtils.setTagValue(gateway, "default", path, new BasicQualifiedValue(true, QualityCode.Good));
        BooleanSupplier reset = () -> Boolean.FALSE.equals(read(path));
        for (int i = 0; i < 100 && !reset.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(reset.getAsBoolean(), path + " reset to false");
        Thread.sleep(500);
    }

    @Test
    void overrideGeneratorSharingTheFolderPublishesOnlyOnItsOwnTrigger() throws Exception {
        createGenerator("Folder", null);
        createGenerator("Override", "[default]Triggers/Go");

        trigger("Line1/Publish");
        assertEquals(List.of("Folder"), published);

        trigger("Triggers/Go");
        assertEquals(List.of("Folder", "Override"), published);
    }
}

/*
 * Wraps a StandinGateway for the record generator tests and installs it in the
 * TransmissionSettings singleton, together with a ClientsManager whose publishRecord only appends
 * the record type to published. The previous context and clients manager are kept so shutdown can
 * put them back, which keeps tests that share the singleton apart. read, await and trigger let a
 * test set a trigger tag, wait for the code under test to reset it, and then inspect published.
 */
package com.valsaria.mqtt.transmission.gateway;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.mqtt.common.util.TagUtils;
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

import standin.StandinGateway;

/**
 * A stand-in gateway for the record generator tests: the module's settings point at it, the tag
 * Line1/Count (Int4, 7) is in its default provider, and the records published are kept by type.
 */
public final class TestRecordGateway {

    public final StandinGateway gateway;
    /** The types of the records published. */
    public final List<String> published = new CopyOnWriteArrayList<>();
    /**
     * Saved before the settings are replaced, so shutdown can restore the singleton's earlier
     * state.
     */
    private final GatewayContext previousContext;
    private final ClientsManager previousClientsManager;

    public TestRecordGateway(File dataFolder) throws Exception {
        gateway = new StandinGateway(dataFolder);
        TransmissionSettings settings = TransmissionSettings.getInstance();
        previousContext = settings.getContext();
        previousClientsManager = settings.getClientsManager();
        settings.setContext(gateway);
        // publishRecord is overridden so nothing is sent anywhere; it may run on a thread other
        // than the test's, which the CopyOnWriteArrayList in published allows for.
        settings.setClientsManager(new ClientsManager(gateway, settings, null) {
            @Override
            public void publishRecord(String groupId, String edgeNodeId, String deviceId, Record record) {
                published.add(record.getType());
            }
        });
        // Line1 is the folder the generator tests point at, so it holds at least this one tag for
        // a record to publish.
        TagConfiguration tag = BasicTagConfiguration.createNew(TagPathParser.parseSafe("default", "Line1/Count"));
        tag.set(WellKnownTagProps.DataType, DataType.Int4);
        tag.set(WellKnownTagProps.Value, new BasicQualifiedValue(7));
        TagUtils.configureTag(gateway, "default", tag, true);
    }

    public void shutdown() {
        TransmissionSettings.getInstance().setContext(previousContext);
        TransmissionSettings.getInstance().setClientsManager(previousClientsManager);
        gateway.shutdown();
    }

    public Object read(String path) {
        QualifiedValue value = TagUtils.getTagValue(gateway, "default", TagPathParser.parseSafe("default", path));
        // A null QualifiedValue gives null, which callers' await conditions treat as the tag not
        // being there yet.
        return value == null ? null : value.getValue();
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Checks the condition up to 100 times with 100 ms between, about 10 s in all, then
        // asserts it once more so a timeout fails with the given message.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    /** Sets the trigger tag true and waits until it has been reset to false. */
    public void trigger(String path) throws Exception {
        TagUtils.setTagValue(gateway, "default", path, new BasicQualifiedValue(true, QualityCode.Good));
        // Boolean.FALSE.equals treats a null read as not yet reset, so only an actual false ends
        // the wait; the 500 ms pause after it puts that much more time before the caller checks
        // published.
        await(() -> Boolean.FALSE.equals(read(path)), path + " reset to false");
        Thread.sleep(500);
    }
}

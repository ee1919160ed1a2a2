/*
 * Checks that TransmitterPage's onBeforeCommit lets an enabled transmitter with no history store
 * be saved next to another enabled transmitter, storing 0 as its history store id. The settings
 * context is a proxy GatewayContext whose only answer is a StandinPersistence. A WicketTester over
 * a MockApplication is set up so Wicket components can be built outside a server.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.transmission.gateway.MTTransmitterRecordMonitor;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TransmitterRecord;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandinPersistence;

class TransmitterPageTest {

    private final StandinPersistence persistence = new StandinPersistence();
    private final WicketTester tester = new WicketTester(new MockApplication());

    @AfterEach
    void tearDown() {
        tester.destroy();
        // The test sets the proxy on the TransmissionSettings singleton, so it is cleared here to
        // keep later tests from seeing it.
        TransmissionSettings.getInstance().setContext(null);
    }

    /**
     * Only builds the record; the caller decides whether it is saved or registered.
     */
    private TransmitterRecord transmitter(String name, String edgeNodeId, Long historyStoreId) {
        TransmitterRecord record = persistence.createNew(TransmitterRecord.META);
        record.setName(name);
        record.setTagProvider("default");
        record.setTagPath("MQTT Tags");
        record.setGroupId("G");
        record.setEdgeNodeId(edgeNodeId);
        record.setHistoryStoreId(historyStoreId);
        return record;
    }

    @Test
    void enabledTransmitterWithoutHistoryStoreIsSavedBesideAnotherEnabledOne() throws Exception {
        // Every GatewayContext method other than getPersistenceInterface returns null from this
        // proxy.
        TransmissionSettings.getInstance().setContext((GatewayContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GatewayContext.class}, (proxy, method, args) -> "getPersistenceInterface".equals(method.getName()) ? persistence : null));
        // The existing transmitter has history store 0 and is saved and registered with the
        // MTTransmitterRecordMonitor singleton, so the new one is checked against it.
        TransmitterRecord other = transmitter("Other", "E1", 0L);
        persistence.save(other);
        MTTransmitterRecordMonitor.getInstance().registerRecord(other);

        // No history store chosen on the form: the save goes on with none (0)
        TransmitterRecord record = transmitter("New", "E2", null);
        // onBeforeCommit gets null as its first argument and the new record as the only list
        // entry; the record is changed in place, so its history store id can be read straight
        // after.
        new TransmitterPage(null, null, record).onBeforeCommit(null, List.of(record));
        assertEquals(0L, record.getHistoryStoreId());
    }
}

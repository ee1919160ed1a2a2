/*
 * Checks that server resources created through the resource handlers become the enabled server
 * definitions of their server set, and that deleting one removes it. The test places a clients
 * manager, a server sets manager and a target servers manager into the shared settings singleton,
 * then registers both handlers built on those same settings. It then creates two sets and four
 * servers, reading the enabled URLs and the primary host back from the settings. Because the
 * settings object is a process-wide singleton, clearSettings nulls each manager and handler and
 * drops the server definitions after every test.
 */
package com.valsaria.mqtt.transmission.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionResourceValidatorsTest;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionServerSetResource;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerResourceHandler;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmissionServerSetResourceHandler;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TargetServersManagerTest {

    /**
     * Shared singleton, so anything a test writes here stays for later tests unless clearSettings
     * removes it.
     */
    private final TransmissionSettings settings = TransmissionSettings.getInstance();

    @AfterEach
    void clearSettings() {
        settings.setServerResourceHandler(null);
        settings.setServerSetResourceHandler(null);
        settings.setTargetServersManager(null);
        settings.setServerSetsManager(null);
        settings.setClientsManager(null);
        // Nulling the managers does not empty the definitions the settings hold, so they are
        // cleared separately.
        settings.clearServerDefinitions();
    }

    /**
     * Only the URL, the set name and the connection flag are given; every other record component
     * is passed as null.
     */
    private static TransmissionServerResource server(String url, String serverSet, boolean enabled) throws Exception {
        return TransmissionResourceValidatorsTest.record(TransmissionServerResource.class,
                Map.of("url", url, "serverSet", serverSet, "mqttServerConnectionEnabled", enabled));
    }

    private List<String> enabledUrls(String serverSet) {
        // Keeps the order in which the settings return the enabled definitions, which the list
        // assertions below rely on.
        return settings.getEnabledServerDefinitions(serverSet).stream().map(s -> s.getDefinition().getUrl().toString()).toList();
    }

    @Test
    void serverResourcesBecomeTheEnabledServersOfTheirSet() throws Exception {
        // Without an active licence the clients are not started again after each change
        settings.setClientsManager(new ClientsManager(null, settings, new LicenseStateAccessor()) {});
        settings.setServerSetsManager(new MTServerSetsManager(null));
        settings.setTargetServersManager(new TargetServersManager(settings));
        TransmissionServerSetResourceHandler serverSets = new TransmissionServerSetResourceHandler(null, TransmissionServerSetResource.META, settings);
        settings.setServerSetResourceHandler(serverSets);
        TransmissionServerResourceHandler servers = new TransmissionServerResourceHandler(null, TransmissionServerResource.META, settings);
        settings.setServerResourceHandler(servers);

        // Each create is awaited with get() before the next call, so the state read by the
        // assertions is complete.
        serverSets.create("Default", TransmissionResourceValidatorsTest.record(TransmissionServerSetResource.class, Map.of("primaryHostId", "HostA"))).get();
        serverSets.create("Other", TransmissionResourceValidatorsTest.record(TransmissionServerSetResource.class, Map.of())).get();
        servers.create("S1", server("tcp://localhost:1883", "Default", true)).get();
        servers.create("S2", server("tcp://localhost:1884", "Default", false)).get();
        servers.create("S3", server("tcp://localhost:1885", "Default", true)).get();
        servers.create("S4", server("tcp://localhost:1886", "Other", true)).get();

        // S2 is disabled and S4 belongs to Other, so Default lists only S1 and S3, in creation
        // order.
        assertEquals(List.of("tcp://localhost:1883", "tcp://localhost:1885"), enabledUrls("Default"));
        assertEquals(List.of("tcp://localhost:1886"), enabledUrls("Other"));
        // The primaryHostId of the Default set resource is reported as that set's primary host.
        assertEquals("HostA", settings.getPrimaryHost("Default"));

        // After S1 is deleted, only S3 remains enabled in Default.
        servers.delete("S1").get();
        assertEquals(List.of("tcp://localhost:1885"), enabledUrls("Default"));
    }
}

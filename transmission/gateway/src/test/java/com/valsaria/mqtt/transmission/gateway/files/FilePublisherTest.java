/*
 * Tests how FilePublisher reports its state through the virtual metrics of a FilesResource. Before
 * each test, a files resource is built for tag provider default, folder Files and group G with
 * edge node E, and a publisher is built for a temporary a.csv. changedMetrics drains the metrics
 * marked for update, so each assertion sees only the changes made since the previous call. The
 * first test runs the publisher on its own thread while no client is connected. The second test
 * calls the status setter directly.
 */
package com.valsaria.mqtt.transmission.gateway.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valsaria.mqtt.common.model.FilePublishMetric;
import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionFilesResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionResourceValidatorsTest;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilePublisherTest {

    /**
     * JUnit gives each test a fresh temporary directory, so a.csv never carries over between
     * tests.
     */
    @TempDir
    Path dir;

    private FilesResource filesResource;
    private FilePublisher publisher;

    @BeforeEach
    void createPublisher() throws Exception {
        TransmissionFilesResource config = TransmissionResourceValidatorsTest.record(TransmissionFilesResource.class,
                Map.of("tagProvider", "default", "tagFolderPath", "Files", "groupId", "G", "edgeNodeId", "E"));
        filesResource = new FilesResource(TransmissionSettings.getInstance(), new DecodedResource<>("Files", config, true, null));
        // writeString creates a.csv holding "1,2,3" and returns its path, which is turned into the
        // File to publish.
        publisher = new FilePublisher(TransmissionSettings.getInstance(), filesResource, Files.writeString(dir.resolve("a.csv"), "1,2,3").toFile());
    }

    /** The metric values changed since the last call, by metric name. */
    private Map<String, Object> changedMetrics() {
        Map<String, Object> changed = new HashMap<>();
        // Reading the metrics to update also clears them, which is why a second call right after
        // returns an empty map.
        filesResource.getVirtualMetrics().getMetricsToUpdate().forEach(m -> changed.put(m.getName(), m.getQualifiedValue().getValue()));
        return changed;
    }

    @Test
    void publishingWithoutAConnectedClientFailsAndResetsTheTrigger() throws Exception {
        // No Transmission client is connected to the primary host of G/E
        Thread thread = new Thread(publisher);
        thread.start();
        // Waits at most ten seconds; if the publisher is still running, the assertions below read
        // whatever state it reached.
        thread.join(10_000);

        assertFalse(publisher.isPublishSuccessful());
        // Status code TCLIENT_NOT_CONNECTED, no file in transit, progress 0, and the PUBLISH_FILE
        // trigger set back to false.
        assertEquals(Map.of(FilePublishMetric.PUBLISH_FILE_STATUS_CODE.getName(), FilePublishStatus.TCLIENT_NOT_CONNECTED.getCode(),
                FilePublishMetric.PUBLISH_FILE_IN_TRANSIT.getName(), "N/A",
                FilePublishMetric.PUBLISH_FILE_PROGRESS.getName(), (byte) 0,
                FilePublishMetric.PUBLISH_FILE.getName(), false), changedMetrics());
        // Each change is handed out once
        assertEquals(Map.of(), changedMetrics());
    }

    @Test
    void statusTagsTrackTheFileInTransitAndTheLastPublishedFile() {
        // A part acknowledged mid-file names the file in transit but keeps the status code
        publisher.setStatusCodeTags(FilePublishStatus.CONTINUE, false);
        assertEquals(Map.of(FilePublishMetric.PUBLISH_FILE_IN_TRANSIT.getName(), "a.csv"), changedMetrics());

        // SUCCESS records a.csv as the last published file, clears the file in transit to "N/A"
        // and sets the status code.
        publisher.setStatusCodeTags(FilePublishStatus.SUCCESS);
        assertEquals(Map.of(FilePublishMetric.PUBLISH_FILE_LAST_PUBLISHED.getName(), "a.csv",
                FilePublishMetric.PUBLISH_FILE_IN_TRANSIT.getName(), "N/A",
                FilePublishMetric.PUBLISH_FILE_STATUS_CODE.getName(), FilePublishStatus.SUCCESS.getCode()), changedMetrics());
    }
}

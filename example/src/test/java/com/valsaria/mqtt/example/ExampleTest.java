package com.valsaria.mqtt.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the three gateway hooks in the stand-in gateway as the example does, and waits for the
 * quickstart tag that transmission publishes to appear under the engine's edge nodes.
 */
class ExampleTest {

    @Test
    void transmittedQuickstartTagAppearsUnderEngineEdgeNodes(@TempDir File dataFolder) throws Exception {
        Example example = new Example(dataFolder);
        example.start();
        try {
            TagProvider engine = example.gateway.getTagManager().getTagProvider("MQTT Engine");
            TagPath edgeNodes = TagPathParser.parse("[MQTT Engine]Edge Nodes");
            List<TagPath> found = List.of();
            for (long end = System.currentTimeMillis() + 120_000; found.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(1000);
                found = engine.browseAsync(edgeNodes, new BrowseFilter().setRecursive(true), SecurityContext.systemContext())
                        .get().getResults().stream().map(node -> node.getFullPath())
                        .filter(path -> path.toStringPartial().matches("Edge Nodes/My MQTT Group/[^/]+/PLC 1/Example Tag"))
                        .toList();
            }
            assertEquals(1, found.size(), "the transmitted Example Tag under [MQTT Engine]Edge Nodes");
            assertEquals(1, engine.readAsync(found, SecurityContext.systemContext()).get().get(0).getValue());
        } finally {
            example.stop();
        }
    }
}

/*
 * When a trigger tag path has a mapped latch tag and latching is enabled, sets that latch tag true
 * in the managed tag provider. It then blocks the calling thread, polling the latch every 5 ms
 * until the tag reads false. With a positive timeout, it gives up once the counted sleep time
 * reaches the limit and forces the latch false itself. Any exception during setting or waiting is
 * logged, not thrown, so the caller continues either way.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LatchHandler {

    private static Logger logger = LoggerFactory.getLogger(LatchHandler.class.getName());
    private final GatewayContext gatewayContext;
    private final ManagedTagProvider managedTagProvider;
    private final String managedTagProviderName;
    private final boolean latchEnabled;
    /**
     * Compared against a counter that grows by 5 for each 5 ms sleep, so it is in milliseconds of
     * sleep time; a value of zero or below selects the unbounded wait.
     */
    private final long latchTimeout;
    /**
     * Maps a trigger tag path string to the latch tag path it controls; lookup is by exact string,
     * so a differently formatted path for the same tag gets no latch.
     */
    private final Map<String, String> latchTags;

    public LatchHandler(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider,
                        String managedTagProviderName, boolean latchEnabled,
                        long latchTimeout, Map<String, String> latchTags) {
        this.gatewayContext = gatewayContext;
        this.managedTagProvider = managedTagProvider;
        this.managedTagProviderName = managedTagProviderName;
        this.latchEnabled = latchEnabled;
        this.latchTimeout = latchTimeout;
        this.latchTags = latchTags;
    }

    public void handle(String triggerTagPathString) {
        if (latchEnabled && latchTags.containsKey(triggerTagPathString)) {
            try {
                String latchTag = latchTags.get(triggerTagPathString);
                logger.debug("Setting the latch on {}", latchTag);
                // The latch goes true before the wait starts; the wait loop exits only once this
                // value reads false again.
                managedTagProvider.updateValue(latchTag, true, QualityCode.Good);
                waitForLatchRelease(triggerTagPathString, latchTag);

            } catch (Exception e) {
                logger.error("Failed to handle the latch tag", e);
            }
        } else {
            logger.trace("No-op with latchEnabled={}, triggerTagPath={}, and latchTags={}",
                    latchEnabled, triggerTagPathString, latchTags);
        }
    }

    private void waitForLatchRelease(String triggerTagPath, String latchTagPath) throws InterruptedException {
        logger.trace("Waiting for latch {} to go false", latchTagPath);
        if (latchEnabled) {
            // Example with latchTimeout 12 and a latch that stays true: the counter goes 0, 5, 10,
            // 15, and the loop stops at 15. Time spent reading the tag is not counted.
            if (latchTimeout > 0) {
                int sleepCounter = 0;
                while ((sleepCounter < latchTimeout) && (boolean)TagUtils.getTagValue(gatewayContext,
                        managedTagProviderName,
                        TagPathParser.parseSafe(managedTagProviderName, latchTagPath)).getValue()) {
                    Thread.sleep(5);
                    sleepCounter += 5;
                }
                // Reaching the limit means the latch was never released, so it is cleared here
                // rather than left true.
                if (sleepCounter >= latchTimeout) {
                    logger.warn("Timeout waiting for latch {} on trigger tag {} - resetting the latch",
                            latchTagPath, triggerTagPath);
                    managedTagProvider.updateValue(latchTagPath, false, QualityCode.Good);
                }
            } else {
                // No timeout is configured, so this polls with no bound; if the latch is never set
                // false, the calling thread stays here.
                while (((boolean) TagUtils.getTagValue(gatewayContext, managedTagProviderName, TagPathParser.parseSafe(latchTagPath)).getValue())) {
                    Thread.sleep(5);
                }
            }
            Thread.sleep(5);
            logger.trace("Latch {} is now false - moving on", latchTagPath);
        }
    }
}

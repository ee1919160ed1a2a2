/*
 * Runs a loop that, every two seconds, checks each registered client's Primary Host control tags
 * against their expected quality level and value. When every tag of a client matches, the client
 * is connected if it is neither connected nor connecting, and its namespace subscriptions are set
 * up. Otherwise, a connected client has its subscriptions removed and is disconnected. Clients are
 * added and removed through a map that other threads can change while the loop runs. The loop ends
 * once stopThread has been called.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.model.PrimaryHostControlContext;
import com.valsaria.mqtt.common.model.PrimaryHostControlTag;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrimaryHostControlWorker implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(PrimaryHostControlWorker.class.getName());

    private GatewayContext gatewayContext;

    private Map<String, PrimaryHostControlContext> controlContextMap;
    private EngineSettings engineSettings;

    // Get tag values every 2 seconds
    private final int interval = 2;
    // Throttle logging every 30 seconds
    private final int logThrottleInterval = 15;
    /**
     * Counts loop passes. Trace output is written only on passes that are a multiple of
     * logThrottleInterval, so with a 2 second interval it appears every 15 × 2 = 30 seconds.
     */
    private int counter = 0;

    /**
     * Checked once per pass, so after stopThread the current pass and its sleep finish before the
     * loop exits.
     */
    private boolean keepRunning;

    /**
     * This constructor leaves gatewayContext null. setGatewayContext must be called before run,
     * because every tag read passes that context to TagUtils.
     */
    public PrimaryHostControlWorker() {
        this.controlContextMap = new ConcurrentHashMap<>();
        this.engineSettings = EngineSettings.getInstance();
        this.keepRunning = true;
    }

    public PrimaryHostControlWorker(GatewayContext gatewayContext) {
        this.gatewayContext = gatewayContext;
        this.controlContextMap = new ConcurrentHashMap<>();
        this.engineSettings = EngineSettings.getInstance();
        this.keepRunning = true;
    }

    /**
     * The caller's map is used directly, not copied, so the caller and the worker see the same set
     * of clients.
     */
    public PrimaryHostControlWorker(GatewayContext gatewayContext, Map<String, PrimaryHostControlContext> controlContextMap) {
        this.gatewayContext = gatewayContext;
        this.controlContextMap = controlContextMap;
        this.engineSettings = EngineSettings.getInstance();
        this.keepRunning = true;
    }

    public void stopThread() {
        this.keepRunning = false;
    }

    public GatewayContext getGatewayContext() {
        return gatewayContext;
    }

    public void setGatewayContext(GatewayContext gatewayContext) {
        this.gatewayContext = gatewayContext;
    }

    public void addControlContext(String clientId, PrimaryHostControlContext controlContext) {
        if (controlContext != null) {
            this.controlContextMap.put(clientId, controlContext);
        } else {
            logger.warn("Not adding NULL PrimaryHostControlContext");
        }
    }

    /**
     * A null or empty id is ignored with a warning and removes nothing.
     */
    public void removeControlContext(String clientId) {
        if (clientId != null && !clientId.isEmpty()) {
            this.controlContextMap.remove(clientId);
        } else {
            logger.warn("ClientId NULL or empty.... Not removing PrimaryHostControlContext");
        }
    }

    public String getThreadName() {
        return Thread.currentThread().getName();
    }

    @Override
    public void run() {
        logger.info("Primary Host control worker started on thread {}", getThreadName());

        while (keepRunning) {
            try {
                // The map is read while the loop runs; a client removed meanwhile from another
                // thread is skipped for this pass.
                for (String clientId : controlContextMap.keySet()) {
                    // Starts as false, so a client with no control tags never sets it to true and
                    // is treated as failing, which means it is disconnected.
                    boolean evaluation = false;
                    PrimaryHostControlContext controlContext = controlContextMap.get(clientId);
                    if (controlContext == null) {
                        continue;
                    }

                    // Control Tags
                    for (PrimaryHostControlTag tag : controlContext.getControlTags()) {
                        TagPath latchTagPath = TagPathParser.parseSafe(tag.getTagPath());
                        QualifiedValue qv = TagUtils.getTagValue(gatewayContext, TagUtils.getTagProviderName(latchTagPath), latchTagPath);

                        // The evaluation fails on a missing value, a different quality level or an
                        // unequal value, and the break skips the remaining tags, so the result is
                        // an AND over all tags. Equality is Java equals, so an expected Integer 1
                        // does not match an actual Long 1; the data type is logged but never
                        // compared.
                        if (qv == null || tag.getQuality() != qv.getQuality().getLevel() || !tag.getValue().equals(qv.getValue())) {
                            evaluation = false;

                            if (!isLoggingThrottled()) {
                                logger.trace("Primary Host Control Tag Evaluation Failed!");
                                logger.trace("\t Control Tag Path: {}", tag.getTagPath());
                                logger.trace("\t Control Tag Expected Quality: {}", tag.getQuality());
                                logger.trace("\t Control Tag Actual Quality: {}", qv == null ? "null" : qv.getQuality());
                                logger.trace("\t Control Tag Expected DataType: {}", tag.getDataType());
                                logger.trace("\t Control Tag Actual DataType: {}", qv == null || qv.getValue() == null ? "null" : qv.getValue().getClass().getTypeName());
                                logger.trace("\t Control Tag Expected Value: {}", tag.getValue());
                                logger.trace("\t Control Tag Actual Value: {}", qv == null ? "null" : qv.getValue());
                            }

                            break;
                        } else {
                            // This only records a pass so far; a later failing tag resets it to
                            // false, so true survives only when every tag matched.
                            evaluation = true;

                            if (!isLoggingThrottled()) {
                                logger.trace("Primary Host Control Tag Evaluation Succeeded");
                                logger.trace("\t Control Tag Path: {}", tag.getTagPath());
                                logger.trace("\t Control Tag Expected Quality: {}", tag.getQuality());
                                logger.trace("\t Control Tag Actual Quality: {}", qv.getQuality());
                                logger.trace("\t Control Tag Expected DataType: {}", tag.getDataType());
                                // The match above required tag.getValue().equals(qv.getValue()),
                                // and equals returns false for null, so the actual value is
                                // non-null here.
                                logger.trace("\t Control Tag Actual DataType: {}", qv.getValue().getClass().getTypeName());
                                logger.trace("\t Control Tag Expected Value: {}", tag.getValue());
                                logger.trace("\t Control Tag Actual Value: {}", qv.getValue());
                            }
                        }
                    }

                    // Connect or disconnect the client
                    CirrusClient cirrusClient = controlContext.getClient();

                    if (!isLoggingThrottled()) {
                        logger.trace("Evaluating Primary Host control tags on thread {} for client {} connecting to {}", getThreadName(), cirrusClient.getClientId(), cirrusClient.getMqttServerUrl());
                    }

                    if (evaluation) {
                        // Skipping clients that are connected or already connecting keeps this 2
                        // second loop from stacking connect attempts.
                        if (!cirrusClient.isConnected() && !cirrusClient.isAttemptingConnect()) {
                            logger.info("Primary Host control tag evaluation succeeded. Connecting client {} to {} and publishing STATE message", cirrusClient.getClientId(), cirrusClient.getMqttServerUrl());

                            // Connect client with namespace subscribe
                            try {
                                // Set the reconnect and attempt to connect
                                cirrusClient.setAutoReconnect(true);
                                // If connect throws, the subscription setup is skipped. The client
                                // is then retried on a later pass unless it reports itself
                                // connected or connecting.
                                cirrusClient.connect();
                                logger.debug("MQTT Client {} successfully connected", cirrusClient.getClientId());

                                // Setup the subscriptions (if needed)
                                engineSettings.getEngineServersSettings().setupMqttClientSubscriptions(cirrusClient, controlContext.getNamespaces());
                                logger.debug("MQTT Client {} subscribed to all configured topics", cirrusClient.getClientId());
                            } catch (Exception e) {
                                logger.error("MQTT Client {} failed to connect", cirrusClient.getClientId(), e);
                            }
                        }
                    } else {
                        // Only a connected client that is not already disconnecting is touched, so
                        // repeated failing passes do not issue repeated disconnects.
                        if (cirrusClient.isConnected() && !cirrusClient.isDisconnectInProgress()) {
                            logger.info("Primary Host control tag evaluation failed. Disconnecting client {} from {}", cirrusClient.getClientId(), cirrusClient.getMqttServerUrl());

                            // Disconnect client with namespace unsubscribe
                            try {
                                logger.debug("MQTT Client {} unsubscribed from all configured topics", cirrusClient.getClientId());
                                // Subscriptions are removed while the client is still connected,
                                // before the disconnect call below.
                                engineSettings.getEngineServersSettings().removeMqttClientSubscriptions(cirrusClient, true);

                                // Disconnect the client
                                cirrusClient.setAutoReconnect(false);
                                logger.debug("Attempting disconnect {}", cirrusClient.getClientId());
                                cirrusClient.disconnect(0L, 1L, false, true);
                                logger.debug("MQTT Client {} successfully disconnected", cirrusClient.getClientId());
                            } catch (Exception e) {
                                logger.error("MQTT Client {} failed to disconnect", cirrusClient.getClientId(), e);
                            }
                        }
                    }
                }

                // The sleep follows a full pass over all clients, so each client is checked about
                // every 2000 ms plus the time the pass takes.
                Thread.sleep(interval * 1000);
            } catch (InterruptedException e ) {
                logger.warn("Sleep interrupted");
            } catch (Exception ex) {
                logger.error("Primary Host control tag worker {} failed to evaluate control tags", getThreadName(), ex);
                try {
                    Thread.sleep(interval * 1000);
                } catch (InterruptedException ie) {
                    logger.warn("Sleep interrupted");
                }
            }

            // Incremented after every pass, including failed ones, so the logging throttle
            // advances regardless of errors.
            counter++;
        }
    }

    /**
     * Returns false, meaning logging is allowed, only when counter is 0, 15, 30 and so on; all
     * other passes are throttled.
     */
    private boolean isLoggingThrottled() {
        return counter % logThrottleInterval == 0 ? false : true;
    }
}

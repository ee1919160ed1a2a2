/*
 * Defines what the history code needs from a publishing client: its group and edge node identity,
 * the underlying CirrusClient, a generic publish call, methods to get the next sequence number and
 * decrement it, a shared lock object, primary-host connection state and payload encoding.
 */
package com.valsaria.mqtt.edge.history;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.util.exception.CirrusException;

import java.io.IOException;

import org.eclipse.tahu.SparkplugException;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;

public interface HistoryClient {

    String getGroupId();

    EdgeNodeDescriptor getEdgeNodeDescriptorObject();

    CirrusClient getCirrusClient();

    // Generic publish method
    void performPublish(Topic topic, SparkplugBPayload payload, int qos, boolean retain) throws Exception;

    long getNextSeqNum();

    void decSeqNum();

    Object getClientLock();

    boolean isConnectedToPrimaryHost();

    byte[] getBytesToPublish(SparkplugBPayload spBPayload, boolean useCompression) throws IOException, SparkplugException, CirrusException;

    /**
     * Default text is "topic: " followed by the topic's toString().
     */
    default String getTopicDescription(Topic topic) {
        return "topic: " + topic.toString();
    }


}

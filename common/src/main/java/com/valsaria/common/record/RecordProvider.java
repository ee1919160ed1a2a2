/*
 * Publishes records to a GatewayObservable as string-keyed maps. Each notify call builds a map
 * holding the group, the edge node and the record converted by RecordUtils.recordToObject, then
 * passes it to observable.notify. Device records also carry a device entry, so receivers can tell
 * the two kinds apart by whether that key is present.
 */
package com.valsaria.common.record;

import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.mqtt.common.gateway.GatewayObservable;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful for notifying registered listeners of updates
 */
public class RecordProvider {

    private static Logger logger = LoggerFactory.getLogger(RecordProvider.class.getName());

    private final GatewayObservable observable;
    /**
     * Appears only in debug log lines, to tell providers apart.
     */
    private final String name;

    public RecordProvider(String name, GatewayObservable observable) {
        this.name = name;
        this.observable = observable;
    }

    public void notifyEdgeNodeRecord(String groupId, String edgeNodeId, Record record) {
        logger.debug("Provider {} Notify Edge Node Record edgeNodeId={}", name, edgeNodeId);
        observable.notify(getEdgeNodeRecordMap(groupId, edgeNodeId, record));
    }

    public void notifyDeviceRecord(String groupId, String edgeNodeId, String deviceId, Record record) {
        logger.debug("Provider {} Notify Device Record edgeNodeId={}, deviceId={}", name, edgeNodeId, deviceId);
        observable.notify(getDeviceRecordMap(groupId, edgeNodeId, deviceId, record));
    }

    private Map<String, Object> getEdgeNodeRecordMap(String groupId, String edgeNodeId, Record record) {
        Map<String, Object> map = new HashMap<>();
        map.put("group", groupId);
        map.put("edge", edgeNodeId);
        map.put("record", RecordUtils.recordToObject(record));
        return map;
    }

    /**
     * Reuses the edge node map and adds only the device key, so both map shapes share the same
     * group, edge and record keys.
     */
    private Map<String, Object> getDeviceRecordMap(String groupId, String edgeNodeId, String device, Record record) {
        Map<String, Object> map = getEdgeNodeRecordMap(groupId, edgeNodeId, record);
        map.put("device", device);
        return map;
    }


}

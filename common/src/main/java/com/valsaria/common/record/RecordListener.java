/*
 * Callback that receives records tied either to an edge node or to a device under one.
 */
package com.valsaria.common.record;

import com.valsaria.common.sparkplug.model.record.Record;

public interface RecordListener {

    void handleEdgeNodeRecord(String groupId, String edgeNodeId, Record record);

    void handleDeviceRecord(String groupId, String edgeNodeId, String deviceId, Record record);
}

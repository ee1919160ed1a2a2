/*
 * A persistent record type bound to the "mqtt_connectionsettings" table through its shared META
 * descriptor; it declares no fields of its own.
 */
package com.valsaria.mqtt.engine.gateway;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

public class MQTTConnectionSettings extends PersistentRecord {

    private static final long serialVersionUID = 1L;
    public static final RecordMeta<MQTTConnectionSettings> META = new RecordMeta<MQTTConnectionSettings>(MQTTConnectionSettings.class, "mqtt_connectionsettings");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}

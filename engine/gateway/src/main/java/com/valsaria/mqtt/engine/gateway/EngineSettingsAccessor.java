/*
 * Lists what engine components need from the module that owns them: the gateway context, MQTT
 * clients keyed by server name, a sink for MqttCmd objects, general and namespace-conversion
 * records (default conversions selected by namespace id, custom ones by custom namespace id), the
 * record provider, the tag event manager, and flags for historical event storage and bdSeq
 * checking.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.record.RecordProvider;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineGeneralRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.List;
import java.util.Map;

import org.eclipse.tahu.mqtt.MqttServerName;

public interface EngineSettingsAccessor {
    public GatewayContext getGatewayContext();
    public void addMqttCmd(MqttCmd cmd);
    public Map<MqttServerName, CirrusClient> getMqttClients();
    public String getSelectedDiagnosticsNode();
    public EngineGeneralRecord getEngineGeneralRecord();
    public Map<Integer, NamespaceConvertRecord> getDefaultNamespaceConversions(Long selectedNamespace);
    public List<CustomNamespaceRecord> getCustomNamespaceRecords();
    public Map<Integer, NamespaceConvertRecord> getCustomNamespaceConversions(Long selectedCustomNamespaceId);
    public EngineTagEventManager getTagEventManager();
    public RecordProvider getEngineRecordProvider();
    public boolean isStoreHistoricalEvents();
    public boolean isEnableBdSeqChecking();
}

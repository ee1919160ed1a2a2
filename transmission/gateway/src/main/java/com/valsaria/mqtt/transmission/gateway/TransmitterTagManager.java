/*
 * Publishes status information about one MQTT client as managed Ignition tags under a
 * caller-supplied prefix. handleCustomTags writes the connection status, server URL and client ID
 * on every call, then calls updateDynamicTags. updateDynamicTags refreshes queue and in-flight
 * counters at most once every ten seconds, using the timestamp held in dynamicTagStartTime. When
 * the multi-client index is -1, handleCustomTags also publishes the primary host ID, a latency tag
 * and a writable tag whose write handler switches latency checking on the client. For any other
 * index it reports the client's free publish permits instead.
 */
package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.agent.AgentTagCallback;
import com.valsaria.mqtt.common.gateway.agent.AgentTagManager;
import com.valsaria.mqtt.common.gateway.agent.EndpointsManager;
import com.valsaria.mqtt.common.util.ModuleTagUtils;
import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the MQTT client tags on top of the agent tag handling inherited from AgentTagManager,
 * reusing its gateway context and managed tag provider for every write.
 */
public class TransmitterTagManager extends AgentTagManager {

	private static Logger logger = LoggerFactory.getLogger(TransmitterTagManager.class.getName());
	
	/**
	 * Time of the last dynamic tag refresh. It starts at construction, so the first refresh
	 * happens only once ten seconds have passed.
	 */
	private long dynamicTagStartTime = System.currentTimeMillis();
	
	TransmitterTagManager(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider, String managedTagProviderName,
			EndpointsManager endpointsManager, String moduleInfoRootTagPrefix, String moduleControlRootTagPrefix,
			String agentTagPathToken) {
		super(gatewayContext, managedTagProvider, managedTagProviderName, endpointsManager, moduleInfoRootTagPrefix, moduleControlRootTagPrefix,
				agentTagPathToken);
	}

	/**
	 * Handles the persistance of extra information for the agent tag managers
	 * @param clientTagPrefix
	 * @param agentTagCallback
	 * @param cirrusClient
	 * @param primaryHostId
	 * @param multiClientIndex
	 */
	public void handleCustomTags(String clientTagPrefix, AgentTagCallback agentTagCallback, final CirrusClient cirrusClient, 
			String primaryHostId, Integer multiClientIndex) {
		// cirrusClient must not be null here, because its URL and client ID are dereferenced; only
		// updateDynamicTags tolerates a null client. Each tag path joins the client prefix with
		// the tag name.
		ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
				StringUtils.join(new String[] { clientTagPrefix, "Connection Status" }), DataType.String,
				cirrusClient.isConnected() ? "Connected" : "Not Connected", "A read-only tag showing the connection status of the MQTT Client");

		ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
				StringUtils.join(new String[] { clientTagPrefix, "Target Server URL" }), DataType.String,
				cirrusClient.getMqttServerUrl().toString(), "The URL of the target MQTT Server to connect to");

		ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
				StringUtils.join(new String[] { clientTagPrefix, "MQTT Client ID" }), DataType.String,
				cirrusClient.getClientId().toString(), "The Client ID for the MQTT Client");

		// Called on every pass but throttled internally, so most calls leave the dynamic tags
		// unchanged.
		updateDynamicTags(clientTagPrefix, cirrusClient);
		
		// multiClientIndex is compared as a boxed Integer, so a null index throws
		// NullPointerException. Exactly -1 selects the single-client tag set; any other value
		// selects the permit tag.
		if (multiClientIndex.equals(-1)) {
			ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
					StringUtils.join(new String[] { clientTagPrefix, "Primary Host ID" }), DataType.String,
					primaryHostId, "The Primary Host ID configured for this MQTT Client");

			// Set the initial state for the round-trip latency check tags
			ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
					StringUtils.join(new String[] { clientTagPrefix, "Command Latency" }), DataType.Int8, -1L, "The amount of time for a test MQTT command message to be sent and received back by the MQTT Client", "ms");

			// The tag starts false. Writes from Ignition are routed to the handler below, which is
			// the only place in this class that changes the client's latency check flag.
			ModuleTagUtils.initializeWritableModuleTag(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
					StringUtils.join(new String[] { clientTagPrefix, "Enable Latency Check" }), DataType.Boolean, false, "Writeable tag to enable command latency checking for each MQTT Client",
					new WriteHandler() {

						@Override
						public QualityCode write(TagPath tagPath, Object value) {
							// The written value is passed through a QualifiedValue and unwrapped
							// again, so the plain value is what gets converted to a boolean and
							// stored.
							QualifiedValue qv = BasicQualifiedValue.fromObject(value);
							value = qv.getValue();
							boolean state = TypeUtilities.toBool(value);
							cirrusClient.setDoLatencyCheck(state);

	
							// The handler pushes the written value into the provider itself, so
							// the tag shows the new state with Good quality once the client flag
							// is set.
							getManagedTagProvider().updateValue(tagPath.toStringPartial(), value,QualityCode.Good);
							return QualityCode.Good;
						}
					});

		} else {
			// Report the available in-flight permits for this client
			ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
					StringUtils.join(new String[] { clientTagPrefix, "In-flight Permits Free" }), DataType.Int4, agentTagCallback.getAvailablePublishPermits(),
					"The number of available slots for sending additional QoS1 and QoS2 messages");
		}
	}
	
	public void updateDynamicTags(String clientTagPrefix, CirrusClient cirrusClient) {
		long now = System.currentTimeMillis();
		// Example: with the start time at 1,000 ms, a call at 9,000 ms (difference 8,000) does
		// nothing. A call at 11,000 ms (difference 10,000) refreshes the tags and moves the start
		// to 11,000.
		if (now - dynamicTagStartTime >= 10000) {
			// A null client or a null debug state only logs at trace level; no tags are written on
			// this pass.
			if ((cirrusClient == null) || (cirrusClient.getClientStateDebug() == null)) {
				logger.trace("getClientStateDebug is null for {}", cirrusClient != null ? cirrusClient.getClientId() : null);
			}
			else {
				logger.trace("getClientStateDebug for {}: {}", cirrusClient.getClientId(), cirrusClient.getClientStateDebug());
		
				// The counters come from the client's debug state under the keys pendingMessages,
				// maxInflight and actualInFlight, fetched again for each key; the pending count is
				// the size of the Vector stored there.
				int pendingMessageCount = ((Vector<Object>) cirrusClient.getClientStateDebug().get("pendingMessages")).size();
				int bufferedMessageCount = cirrusClient.getBufferedMessageCount();  // This is the count of buffered messages
				int maxInFlightMessagesAllowed = (Integer) cirrusClient.getClientStateDebug().get("maxInflight");
				int actualInFlightCount = (Integer) cirrusClient.getClientStateDebug().get("actualInFlight");
				
				
				ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
						StringUtils.join(new String[] { clientTagPrefix, "Actual In Flight Count" }), DataType.Int4, actualInFlightCount, "The number of actual in-flight messages for this MQTT Client");
				
				ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
						StringUtils.join(new String[] { clientTagPrefix, "Buffered Message Count" }), DataType.Int4, bufferedMessageCount, "The number of buffered messages in this MQTT Client");
				
				ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
						StringUtils.join(new String[] { clientTagPrefix, "In Flight Message Count" }), DataType.Int4, actualInFlightCount, "The number of in-flight messages for this MQTT Client");
				
				ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
						StringUtils.join(new String[] { clientTagPrefix, "Max In Flight Allowed" }), DataType.Int4, maxInFlightMessagesAllowed, "The maximum number of in-flight messages allowed");
	
				ModuleTagUtils.updateModuleTagValue(getGatewayContext(), getManagedTagProvider(), getManagedTagProviderName(),
						StringUtils.join(new String[] { clientTagPrefix, "Pending Message Count" }), DataType.Int4, pendingMessageCount, "The number of pending messages waiting to be published");
			}
			// The timestamp moves even when nothing was read, so a client without debug state is
			// retried only after another full ten seconds.
			this.dynamicTagStartTime = now;
		}
	}
}

/*
 * Starts a StandinGateway in a temporary folder, creates one server record named "Server" and
 * attaches a RecordingClient to the broker definition found by that client's server name.
 * getMqttClients must list the client until clearMqttClients empties it.
 */
package com.valsaria.mqtt.engine.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

/**
 * The engine's MQTT clients are those its server definitions hold.
 */
class EngineServersSettingsTest {

	@Test
	void clientsClearedAtShutdownAreNoLongerListed(@TempDir File dataFolder) throws Exception {
		StandinGateway gateway = new StandinGateway(dataFolder);
		try {
			EngineServerRecord record = gateway.getPersistenceInterface().createNew(EngineServerRecord.META);
			record.setId(1L);
			record.setName("Server");
			record.setUrl("tcp://localhost:1883");
			EngineServersSettings settings = new EngineServersSettings(null, null, null, null);
			settings.initializeEngineServerRecords(List.of(record));
			CirrusClient client = new CommandWorkerTest.RecordingClient();
			// The lookup works because RecordingClient's server name is "Server", the same as the
			// record's name.
			settings.getBrokerDefinition(client.getMqttServerName()).setMqttClient(client);
			assertEquals(Map.of(client.getMqttServerName(), client), settings.getMqttClients());

			settings.clearMqttClients();
			assertTrue(settings.getMqttClients().isEmpty());
		} finally {
			// Runs even when an assertion fails, so the gateway is shut down after every run.
			gateway.shutdown();
		}
	}
}

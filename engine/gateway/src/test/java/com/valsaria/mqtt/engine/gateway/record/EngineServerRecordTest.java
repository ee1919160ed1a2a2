/*
 * Runs two script-style config calls on EngineServerRecord against a StandinGateway, each after
 * EngineSettings.initContext so records reach its persistence. One reads a saved server's config,
 * adds a name to its FilteredNamespaces set and writes it back. The other creates a server with a
 * mistyped value and expects nothing stored.
 */
package com.valsaria.mqtt.engine.gateway.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simpleorm.dataset.SQuery;
import standin.StandinGateway;

/**
 * A server record changed by script, as the engine's updateConfig hands the props on.
 */
class EngineServerRecordTest {

	@Test
	void theFilteredNamespacesReadFromAServerCanBeWrittenBack(@TempDir File dataFolder) throws Exception {
		StandinGateway gateway = new StandinGateway(dataFolder);
		EngineSettings.initContext(gateway);
		PersistenceInterface persistence = gateway.getPersistenceInterface();
		EngineServerRecord record = persistence.createNew(EngineServerRecord.META);
		record.setName("Server");
		record.setFilteredNamespaces("Sparkplug A");
		persistence.save(record);

		@SuppressWarnings("unchecked")
		Set<String> namespaces = (Set<String>) record.readConfig().get("FilteredNamespaces");
		namespaces.add("Kura");
		record.updateConfig(record, Map.of("FilteredNamespaces", namespaces));
		// persistence.find reads the record back from storage, so the assertion sees what was
		// saved, which must hold both the original name and Kura.
		assertEquals(Set.of("Sparkplug A", "Kura"), persistence.find(EngineServerRecord.META, record.getId()).getFilteredNamespaces());
	}

	@Test
	void aServerCreatedByScriptWithAWrongValueTypeFailsToTheCaller(@TempDir File dataFolder) throws Exception {
		StandinGateway gateway = new StandinGateway(dataFolder);
		EngineSettings.initContext(gateway);

		assertThrows(ClassCastException.class,
				() -> new EngineServerRecord().createConfig("Servers", Map.of("Name", "Other", "Enabled", "yes")));
		assertTrue(gateway.getPersistenceInterface().query(new SQuery<>(EngineServerRecord.META)).isEmpty());
	}
}

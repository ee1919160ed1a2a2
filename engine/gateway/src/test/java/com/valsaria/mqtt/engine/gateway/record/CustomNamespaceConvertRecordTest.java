/*
 * Checks that createConfig with a key the conversion record does not know throws to the caller and
 * leaves no CustomNamespaceConvertRecord stored. EngineSettings is pointed at a StandinGateway
 * first so the record reaches that gateway's persistence.
 */
package com.valsaria.mqtt.engine.gateway.record;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.mqtt.engine.gateway.EngineSettings;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simpleorm.dataset.SQuery;
import standin.StandinGateway;

/**
 * A custom namespace conversion created by script, as the engine's createConfig hands the props on.
 */
class CustomNamespaceConvertRecordTest {

	@Test
	void aConversionCreatedByScriptWithAnUnknownKeyFailsToTheCaller(@TempDir File dataFolder) throws Exception {
		StandinGateway gateway = new StandinGateway(dataFolder);
		EngineSettings.initContext(gateway);

		// Any Exception type passes; the empty query afterwards shows that the failed create saved
		// nothing.
		assertThrows(Exception.class, () -> new CustomNamespaceConvertRecord().createConfig("Cust Namespace Convert",
				Map.of("CustomNamespaceId", 1, "Source", "a", "Unknown", true)));
		assertTrue(gateway.getPersistenceInterface().query(new SQuery<>(CustomNamespaceConvertRecord.META)).isEmpty());
	}
}

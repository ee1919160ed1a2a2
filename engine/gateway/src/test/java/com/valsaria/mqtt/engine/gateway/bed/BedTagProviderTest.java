/*
 * Configures a register tag at address 40001 under the folder "Edge Nodes/G/E/D/" over the
 * in-memory TestGateway, updates it through that address, and checks the value lands at the folder
 * plus the register name.
 */
package com.valsaria.mqtt.engine.gateway.bed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.engine.gateway.TestGateway;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * BED register tags are configured and then updated by name or by their alias.
 */
class BedTagProviderTest {

	@Test
	void aRegisterConfiguredWithAnAliasIsUpdatedByThatAlias() throws Exception {
		TestGateway gateway = new TestGateway().install();
		BedTagProvider provider = new BedTagProvider(new BedAliasedMap());
		provider.configureRegisterTag("Level", 40001, "Edge Nodes/G/E/D/", DataType.Int4, 8, 0, "0",
				QualityCode.Good, new Date());
		// The update names only the address 40001, so the provider must map it back to the "Level"
		// path.
		provider.updateRegisterValueByAlias(40001, 7, QualityCode.Good, new Date());
		assertEquals(7, gateway.values.get("Edge Nodes/G/E/D/Level"));
	}
}

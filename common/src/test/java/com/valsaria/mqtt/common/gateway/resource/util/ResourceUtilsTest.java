/*
 * Covers the reflective helpers for record-based resource configs. They update record components
 * by case-insensitive name, either merged into the current values or replacing them, read a record
 * back into a map with nulls dropped and secrets masked, and join validation errors into one
 * string.
 */
package com.valsaria.mqtt.common.gateway.resource.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inductiveautomation.ignition.gateway.config.ValidationErrors;
import com.inductiveautomation.ignition.gateway.secrets.SecretConfig;

class ResourceUtilsTest {

	enum Mode { ON, OFF }

	/**
	 * Mixes a boxed Integer, a primitive boolean, an enum and a secret, so each kind of component
	 * is exercised.
	 */
	record Server(String url, Integer keepAlive, boolean enabled, Mode mode, SecretConfig password) {}

	private final Server server = new Server("tcp://localhost:1883", 30, true, Mode.ON, null);

	@Test
	void scriptedUpdatesMergeFieldsByNameIgnoringCase() {
		Server merged = ResourceUtils.updateFields(server, Map.of("KEEPALIVE", 60), true);
		assertEquals(new Server("tcp://localhost:1883", 60, true, Mode.ON, null), merged);

		Map<String, Object> clear = new HashMap<>();
		clear.put("url", null);
		assertEquals(null, ResourceUtils.updateFields(server, clear, true).url(), "an explicit null clears the field");

		Map<String, Object> replace = new HashMap<>(Map.of("url", "ssl://h:8883", "enabled", false));
		Server replaced = ResourceUtils.updateFields(server, replace, false);
		// Without merge, any component missing from the map becomes null, so keepAlive, mode and
		// password are cleared.
		assertEquals(new Server("ssl://h:8883", null, false, null, null), replaced, "without merge unset fields are emptied");
		// This map leaves out enabled, and a primitive boolean cannot hold null, so an exception
		// is expected.
		assertThrows(RuntimeException.class, () -> ResourceUtils.updateFields(server, Map.of("url", "x"), false),
				"a primitive field cannot be emptied");
		assertEquals(new Server("tcp://localhost:1883", 30, true, Mode.OFF, null), ResourceUtils.updateField(server, "MODE", Mode.OFF));
	}

	@Test
	void readBackHidesSecretsAndLeavesOutNulls() throws Exception {
		Map<String, Object> map = ResourceUtils.toMapNoNull(new Server(null, 30, true, Mode.OFF, null));
		// The null url is left out, the enum is written by its name, and the password key appears
		// masked even though its value is null.
		assertEquals(Map.of("keepAlive", 30, "enabled", true, "mode", "OFF", "password", "******"), map);
	}

	@Test
	void validationErrorsAreJoinedGeneralMessagesFirst() {
		ValidationErrors errors = new ValidationErrors.Builder().addFieldMessage("url", "bad url")
				.addMessage("general").addFieldMessage("url", "too long").build();
		// General messages come first, then each field message as [name] text, all joined with ";
		// ".
		assertEquals("general; [url] bad url; [url] too long", ResourceUtils.formatValidationErrors(errors));
	}
}

/*
 * Drives the record service end to end through a gateway context built from a dynamic proxy, whose
 * module manager holds one engine hook under a single module id. The test registers two listeners,
 * one with no module id and one tied to another module id. It then pushes edge node and device
 * records through a provider built on the same hook, and sends one plain notification. The checks
 * are that only the first listener receives the records and that unregistering it stops delivery.
 */
package com.valsaria.common.record;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.modules.ModuleInfo;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.gateway.model.GatewayModuleHook;
import com.inductiveautomation.ignition.gateway.model.ModuleManager;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.mqtt.common.gateway.GatewayObservable;

class RecordServiceTest {

	/** An engine hook as the record service finds it: a module hook that can be observed. */
	static class EngineHook extends GatewayObservable implements GatewayModuleHook {
		public void setup(GatewayContext context) {}
		public void startup(LicenseState activationState) {}
		public void shutdown() {}
	}

	/**
	 * Only getModuleManager answers on the proxy, and every other method of the context returns
	 * null. The module manager returns the module only for the exact id given and null for any
	 * other id.
	 */
	private static GatewayContext gatewayWith(String moduleId, GatewayModuleHook hook) {
		GatewayModule module = new GatewayModule() {
			public GatewayModuleHook getHook() { return hook; }
			public ModuleInfo getInfo() { return null; }
		};
		ModuleManager modules = new ModuleManager() {
			public GatewayModule getModule(String id) { return moduleId.equals(id) ? module : null; }
			public List<GatewayModule> getGatewayModules() { return List.of(module); }
			public List<ModuleInfo> getActiveModules() { return List.of(); }
		};
		return (GatewayContext) Proxy.newProxyInstance(GatewayContext.class.getClassLoader(),
				new Class<?>[] { GatewayContext.class },
				(proxy, method, args) -> method.getName().equals("getModuleManager") ? modules : null);
	}

	@Test
	void engineRecordsReachTransmissionListenersUntilUnregistered() {
		EngineHook engine = new EngineHook();
		// The hook is registered under the engine module id, so the service can find this
		// observable hook through the context.
		RecordService service = RecordService.getService(gatewayWith("com.valsaria.mqtt.engine.gateway", engine));
		RecordProvider provider = new RecordProvider("MQTTEngine", engine);
		List<String> received = new ArrayList<>();
		UUID id = service.registerListener(new RecordListener() {
			public void handleEdgeNodeRecord(String group, String edge, Record record) {
				received.add(group + "/" + edge + " " + record.getType() + " " + record.getFieldMap().get("flow").getValue().getValue());
			}
			public void handleDeviceRecord(String group, String edge, String device, Record record) {
				received.add(group + "/" + edge + "/" + device + " " + record.getType());
			}
		});
		// This listener is tied to a module id that the context does not hold, and the expected
		// list has no "other" entry, so it receives nothing.
		service.registerListener(new RecordListener() {
			public void handleEdgeNodeRecord(String group, String edge, Record record) { received.add("other"); }
			public void handleDeviceRecord(String group, String edge, String device, Record record) { received.add("other"); }
		}, "com.valsaria.emersonroc");

		// A single Int32 field named flow with value 7, which the first listener reads back
		// through the field map.
		Record record = new Record.RecordBuilder("Meter", new Date(1)).field(Field.newField("flow", BasicType.Int32, 7)).createRecord();
		provider.notifyEdgeNodeRecord("G", "E", record);
		provider.notifyDeviceRecord("G", "E", "D", record);
		// A notification that is not a record; the expected list shows it adds no entry.
		engine.notify(Map.of("group", "G"));
		service.unregisterListener(id);
		// Sent after the first listener was unregistered, so the expected list still holds just
		// two entries: the edge record with its flow value 7, and the device record.
		provider.notifyEdgeNodeRecord("G", "E", record);

		assertEquals(List.of("G/E Meter 7", "G/E/D Meter"), received);
		service.shutdown();
	}
}

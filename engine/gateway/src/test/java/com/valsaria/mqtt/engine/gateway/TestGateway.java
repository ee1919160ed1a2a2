/*
 * A managed tag provider kept in memory, paired with a gateway context built from dynamic proxies,
 * for engine tests. The constructor makes a tag manager proxy whose getManagedProvider answers
 * this instance, then a context proxy whose getTagManager answers that tag manager; every other
 * call on either proxy answers null. install() hands the context and this provider to
 * EngineSettings, so engine code reaches this object through them. Tag updates land in values and
 * write handlers in writeHandlers, both keyed by the path with any leading bracketed provider name
 * removed, and tests read these maps directly.
 */
package com.valsaria.mqtt.engine.gateway;

import com.inductiveautomation.ignition.common.config.PropertySet;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;
import com.inductiveautomation.ignition.gateway.tags.model.GatewayTagManager;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugDevice;
import com.valsaria.mqtt.engine.gateway.sparkplug.SparkplugEdgeNode;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * The engine's "MQTT Engine" managed tag provider kept in memory, and a gateway context whose tag
 * manager hands it out; everything else the context offers answers null.
 */
public class TestGateway implements ManagedTagProvider {
	/**
	 * Provider name that tests pass to EngineSettings, parse tag paths against and give the
	 * handlers they build.
	 */
	public static final String PROVIDER = "MQTT Engine";

	/**
	 * Tag values by stripped path; a ConcurrentHashMap rejects null values, so configured-only
	 * tags and null updates are stored as an empty string.
	 */
	public final Map<String, Object> values = new ConcurrentHashMap<>();
	/**
	 * Write handlers the engine registers, by stripped path, so a test can call one the way the
	 * gateway would on a tag write.
	 */
	public final Map<String, WriteHandler> writeHandlers = new ConcurrentHashMap<>();
	public final GatewayContext context;

	/** The edge nodes the engine knows, by key. */
	public static class Nodes<N extends SparkplugEdgeNode> implements EdgeNodeAccessor<N, SparkplugDevice, Long> {
		/**
		 * Edge nodes by the key the engine passes; the three getters and removers read and change
		 * only this map.
		 */
		final Map<String, N> nodes = new ConcurrentHashMap<>();
		public String getManagedTagProviderName() { return PROVIDER; }
		public Map<String, N> getEdgeNodes() { return nodes; }
		public N getEdgeNode(String key) { return nodes.get(key); }
		public void addEdgeNode(String key, N node) { nodes.put(key, node); }
		public void removeAllEdgeNodes() { nodes.clear(); }
		public void removeEdgeNodesByGroup(String groupId) { }
		public void removeEdgeNode(String key) { nodes.remove(key); }
	}

	/**
	 * The tag manager proxy is built first because the context's answer captures it; both answers
	 * compare only method names, so overloads of getManagedProvider all return this provider.
	 */
	public TestGateway() {
		GatewayTagManager tagManager = proxy(GatewayTagManager.class,
				(method, args) -> method.getName().equals("getManagedProvider") ? this : null);
		context = proxy(GatewayContext.class, (method, args) -> method.getName().equals("getTagManager") ? tagManager : null);
	}

	/** Makes this the engine's tag provider and context. */
	public TestGateway install() {
		// Both are static engine settings, so engine code that looks up the context or the
		// provider by name finds this gateway.
		EngineSettings.initContext(context);
		EngineSettings.initTagProvider(this, PROVIDER);
		return this;
	}

	/** An implementation of the interface answering through the function. */
	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
		// hashCode, equals and toString are answered here by identity and the interface's simple
		// name, so proxies work as map keys and print readably without the answer seeing those
		// calls; every other call returns the answer's result as is, and a null for a primitive
		// return type makes the proxy throw NullPointerException.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
			switch (method.getName()) {
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == args[0];
				case "toString": return type.getSimpleName();
				default: return answer.apply(method, args);
			}
		});
	}

	/**
	 * "[MQTT Engine]Edge Nodes/G/E/Temp" becomes "Edge Nodes/G/E/Temp"; a path not starting with
	 * '[' is returned unchanged.
	 */
	private static String strip(String path) {
		return path.startsWith("[") ? path.substring(path.indexOf(']') + 1) : path;
	}

	@Override
	public void configureTag(String path, PropertySet properties) {
		// putIfAbsent keeps a value an earlier updateValue stored, so reconfiguring a tag does not
		// clear it.
		values.putIfAbsent(strip(path), "");
	}

	@Override
	public void updateValue(String path, Object value, QualityCode quality) {
		values.put(strip(path), value == null ? "" : value);
	}

	@Override
	public void updateValue(String path, Object value, QualityCode quality, Date timestamp) {
		// The timestamp is dropped; only the value is kept.
		updateValue(path, value, quality);
	}

	@Override
	public void registerWriteHandler(String path, WriteHandler handler) {
		writeHandlers.put(strip(path), handler);
	}

	@Override
	public void removeTag(String path) {
		values.remove(strip(path));
	}

	/**
	 * Nothing to release, and tags stay in values whatever removeTags says.
	 */
	@Override
	public void shutdown(boolean removeTags) {
	}
}

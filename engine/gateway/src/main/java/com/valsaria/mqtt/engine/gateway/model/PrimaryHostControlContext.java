package com.valsaria.mqtt.engine.gateway.model;

import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.mqtt.common.model.PrimaryHostControlTag;

import java.util.List;
import java.util.Set;

/**
 * What the Primary Host control worker needs for one MQTT client: the client it connects or
 * disconnects, the control tags that must all match, and the namespaces to subscribe on connect.
 */
public class PrimaryHostControlContext {

	private final CirrusClient client;
	/**
	 * Both collections are stored as given, not copied, so later changes by the caller show
	 * through the getters.
	 */
	private final List<PrimaryHostControlTag> controlTags;
	private final Set<String> namespaces;

	public PrimaryHostControlContext(CirrusClient client, List<PrimaryHostControlTag> controlTags, Set<String> namespaces) {
		this.client = client;
		this.controlTags = controlTags;
		this.namespaces = namespaces;
	}

	public CirrusClient getClient() {
		return client;
	}

	public List<PrimaryHostControlTag> getControlTags() {
		return controlTags;
	}

	public Set<String> getNamespaces() {
		return namespaces;
	}
}

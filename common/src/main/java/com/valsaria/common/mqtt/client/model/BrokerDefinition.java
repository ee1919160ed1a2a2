/*
 * Holds one MQTT server's connection settings, fixed at construction, together with the one
 * mutable part: the client currently bound to them. Both constructors end in the same field
 * assignments. The second delegates to the first with no namespace filter, and neither keeps the
 * will topic, the will payload or the three file names, only the file contents. Callers read the
 * settings through getters and attach or replace the client with setMqttClient, which holds the
 * only state that changes after construction.
 */
package com.valsaria.common.mqtt.client.model;

import java.util.Set;

import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.eclipse.tahu.mqtt.RandomStartupDelay;

import com.valsaria.common.mqtt.client.CirrusClient;

/**
 * The settings of one MQTT server connection, as read from the gateway's record or resource, and the client
 * currently connected with them.
 */
public class BrokerDefinition {

	/**
	 * Kept as Object so callers of either constructor can pass whatever id their record uses; it
	 * is returned as given and not compared here.
	 */
	private final Object ignitionRecordId;
	private final MqttServerName mqttServerName;
	private final MqttServerUrl url;
	private final boolean mqttServerConnectionEnabled;
	private final MqttClientId clientId;
	private final boolean autoGenerateClientId;
	private final String username;
	private final String password;
	private final boolean cleanSession;
	private final int keepalive;
	/**
	 * The three byte arrays are stored as passed, not copied, so later changes by the caller show
	 * through the getters.
	 */
	private final byte[] caFileContents;
	private final byte[] clientCertContents;
	private final byte[] clientPrivateKeyContents;
	private final String keyPassword;
	private final boolean hostnameVerificationEnabled;
	/**
	 * Stored and returned as the same array, like the byte arrays above.
	 */
	private final String[] alpnExtensions;
	private final RandomStartupDelay randomStartupDelay;
	/**
	 * Null when the definition is built through the second constructor.
	 */
	private final Set<String> filteredNamespaces;

	/**
	 * Null until setMqttClient is called.
	 */
	private CirrusClient mqttClient;

	/**
	 * The engine's form: the record's id identifies the definition, and namespaces may be filtered. The will topic
	 * and payload and the three file names before the file contents are not used.
	 */
	public BrokerDefinition(Object ignitionRecordId, MqttServerName mqttServerName, MqttServerUrl url,
			boolean mqttServerConnectionEnabled, MqttClientId clientId, boolean autoGenerateClientId, String username,
			String password, String lwtTopic, String lwtPayload, boolean cleanSession, int keepalive, String caFile,
			String clientCertFile, String clientPrivateKeyFile, byte[] caFileContents, byte[] clientCertContents,
			byte[] clientPrivateKeyContents, String keyPassword, boolean hostnameVerificationEnabled,
			String[] alpnExtensions, RandomStartupDelay randomStartupDelay, Set<String> filteredNamespaces) {
		this.ignitionRecordId = ignitionRecordId;
		this.mqttServerName = mqttServerName;
		this.url = url;
		this.mqttServerConnectionEnabled = mqttServerConnectionEnabled;
		this.clientId = clientId;
		this.autoGenerateClientId = autoGenerateClientId;
		this.username = username;
		this.password = password;
		this.cleanSession = cleanSession;
		this.keepalive = keepalive;
		this.caFileContents = caFileContents;
		this.clientCertContents = clientCertContents;
		this.clientPrivateKeyContents = clientPrivateKeyContents;
		this.keyPassword = keyPassword;
		this.hostnameVerificationEnabled = hostnameVerificationEnabled;
		this.alpnExtensions = alpnExtensions;
		this.randomStartupDelay = randomStartupDelay;
		this.filteredNamespaces = filteredNamespaces;
	}

	/**
	 * The transmission's form: no namespace filter; the three trailing flags are not used.
	 */
	public BrokerDefinition(Object ignitionRecordId, MqttServerName mqttServerName, MqttServerUrl url,
			boolean mqttServerConnectionEnabled, MqttClientId clientId, boolean autoGenerateClientId, String username,
			String password, String lwtTopic, String lwtPayload, boolean cleanSession, int keepalive, String caFile,
			String clientCertFile, String clientPrivateKeyFile, byte[] caFileContents, byte[] clientCertContents,
			byte[] clientPrivateKeyContents, String keyPassword, boolean hostnameVerificationEnabled,
			String[] alpnExtensions, RandomStartupDelay randomStartupDelay, boolean flag1, boolean flag2,
			boolean flag3) {
		// Passes null as the namespace filter; flag1, flag2 and flag3 are read nowhere, so the two
		// forms differ only in filteredNamespaces.
		this(ignitionRecordId, mqttServerName, url, mqttServerConnectionEnabled, clientId, autoGenerateClientId,
				username, password, lwtTopic, lwtPayload, cleanSession, keepalive, caFile, clientCertFile,
				clientPrivateKeyFile, caFileContents, clientCertContents, clientPrivateKeyContents, keyPassword,
				hostnameVerificationEnabled, alpnExtensions, randomStartupDelay, null);
	}

	public Object getIgnitionRecordId() {
		return ignitionRecordId;
	}

	public MqttServerName getMqttServerName() {
		return mqttServerName;
	}

	public MqttServerUrl getUrl() {
		return url;
	}

	public boolean isMqttServerConnectionEnabled() {
		return mqttServerConnectionEnabled;
	}

	public MqttClientId getClientId() {
		return clientId;
	}

	public boolean autoGenerateClientId() {
		return autoGenerateClientId;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean isCleanSession() {
		return cleanSession;
	}

	public int getKeepalive() {
		return keepalive;
	}

	/**
	 * Returns the stored array itself, so writing into it changes this definition's settings.
	 */
	public byte[] getCaFileContents() {
		return caFileContents;
	}

	public byte[] getClientCertContents() {
		return clientCertContents;
	}

	public byte[] getClientPrivateKeyContents() {
		return clientPrivateKeyContents;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public boolean isHostnameVerificationEnabled() {
		return hostnameVerificationEnabled;
	}

	public String[] getAlpnExtensions() {
		return alpnExtensions;
	}

	public RandomStartupDelay getRandomStartupDelay() {
		return randomStartupDelay;
	}

	/**
	 * May be null, as the second constructor leaves it, so callers must check before iterating.
	 */
	public Set<String> getFilteredNamespaces() {
		return filteredNamespaces;
	}

	public CirrusClient getMqttClient() {
		return mqttClient;
	}

	/**
	 * Replaces any client already attached without closing it; the settings themselves stay as
	 * constructed.
	 */
	public void setMqttClient(CirrusClient mqttClient) {
		this.mqttClient = mqttClient;
	}
}

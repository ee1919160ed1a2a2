/*
 * Extends the Tahu MQTT client with TLS set up from PEM bytes and with read-only views into the
 * Paho client that Tahu holds. Each constructor hands the connection and birth/will settings to
 * TahuClient and then calls setTls. setTls builds MqttConnectOptions with hostname verification
 * and, when a CA, a client certificate or ALPN protocols are given, an SSL socket factory backed
 * by in-memory trust and key stores. Private keys are parsed from PEM as PKCS#8, encrypted PKCS#8
 * or PKCS#1; PKCS#1 keys are wrapped into PKCS#8 with hand-built DER. The in-flight, buffered and
 * debug views read TahuClient's private client field by reflection and return 0 or null when it is
 * unavailable.
 */
package com.valsaria.common.mqtt.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.tahu.mqtt.ClientCallback;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.eclipse.tahu.mqtt.MqttServerUrl;
import org.eclipse.tahu.mqtt.RandomStartupDelay;
import org.eclipse.tahu.mqtt.TahuClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MQTT client of the engine, transmission and agents: a TahuClient that also takes its TLS material
 * (CA certificate, client certificate, private key and key password, all as PEM file contents), hostname
 * verification and ALPN protocols, and reports the in-flight state of the underlying Paho client.
 */
public class CirrusClient extends TahuClient {

	private static Logger logger = LoggerFactory.getLogger(CirrusClient.class.getName());

	/**
	 * Group 1 captures the label after BEGIN and group 2 the base64 body, up to an END line
	 * carrying the same label through the back-reference; readPrivateKey uses only the first such
	 * block.
	 */
	private static final Pattern PEM_PATTERN =
			Pattern.compile("-----BEGIN ([A-Z ]+)-----([A-Za-z0-9+/=\\s]+)-----END \\1-----");

	/**
	 * A client without birth or will messages.
	 */
	public CirrusClient(MqttClientId clientId, MqttServerName mqttServerName, MqttServerUrl mqttServerUrl,
			String username, String password, boolean cleanSession, int keepAlive, ClientCallback callback,
			RandomStartupDelay randomStartupDelay, byte[] caFileContents, byte[] clientCertContents,
			byte[] clientPrivateKeyContents, String keyPassword, boolean hostnameVerification, String[] alpnExtensions) {
		// The TLS options are applied once Tahu is constructed, through setMqttConnectOptions in
		// setTls.
		super(clientId, mqttServerName, mqttServerUrl, username, password, cleanSession, keepAlive, callback,
				randomStartupDelay, false);
		setTls(caFileContents, clientCertContents, clientPrivateKeyContents, keyPassword, hostnameVerification,
				alpnExtensions);
	}

	/**
	 * A client that publishes the birth message on connect and leaves the will (QoS 1) with the server, as a
	 * Sparkplug host application does with its STATE topic.
	 */
	public CirrusClient(MqttClientId clientId, MqttServerName mqttServerName, MqttServerUrl mqttServerUrl,
			String username, String password, boolean cleanSession, int keepAlive, ClientCallback callback,
			RandomStartupDelay randomStartupDelay, String birthTopic, byte[] birthPayload, boolean birthRetain,
			String lwtTopic, byte[] lwtPayload, boolean lwtRetain, byte[] caFileContents, byte[] clientCertContents,
			byte[] clientPrivateKeyContents, String keyPassword, boolean hostnameVerification, String[] alpnExtensions) {
		// Delegates with useSparkplugStatePayload set to false.
		this(clientId, mqttServerName, mqttServerUrl, username, password, cleanSession, keepAlive, callback,
				randomStartupDelay, false, birthTopic, birthPayload, birthRetain, lwtTopic, lwtPayload, lwtRetain,
				caFileContents, clientCertContents, clientPrivateKeyContents, keyPassword, hostnameVerification,
				alpnExtensions);
	}

	/**
	 * As above, choosing whether the birth and will payloads are Sparkplug STATE payloads.
	 */
	public CirrusClient(MqttClientId clientId, MqttServerName mqttServerName, MqttServerUrl mqttServerUrl,
			String username, String password, boolean cleanSession, int keepAlive, ClientCallback callback,
			RandomStartupDelay randomStartupDelay, boolean useSparkplugStatePayload, String birthTopic,
			byte[] birthPayload, boolean birthRetain, String lwtTopic, byte[] lwtPayload, boolean lwtRetain,
			byte[] caFileContents, byte[] clientCertContents, byte[] clientPrivateKeyContents, String keyPassword,
			boolean hostnameVerification, String[] alpnExtensions) {
		// The 1 before lwtRetain is the will QoS named in the doc of the constructor above.
		super(clientId, mqttServerName, mqttServerUrl, username, password, cleanSession, keepAlive, callback,
				randomStartupDelay, false, useSparkplugStatePayload, birthTopic, birthPayload, birthRetain, lwtTopic,
				lwtPayload, 1, lwtRetain);
		setTls(caFileContents, clientCertContents, clientPrivateKeyContents, keyPassword, hostnameVerification,
				alpnExtensions);
	}

	/**
	 * Free slots for more QoS 1 and QoS 2 messages: the in-flight maximum less the messages in flight.
	 */
	public int getAvailablePublishPermits() {
		MqttAsyncClient client = getPahoClient();
		// Example: with an in-flight maximum of 10 and 3 messages in flight, 7 permits remain;
		// before a Paho client exists, the full maximum is returned.
		return getMaxInflightMessages() - (client != null ? client.getInFlightMessageCount() : 0);
	}

	/**
	 * The number of messages Paho holds in its offline buffer; 0 when no offline buffer is set up.
	 */
	public int getBufferedMessageCount() {
		MqttAsyncClient client = getPahoClient();
		try {
			return client != null ? client.getBufferedMessageCount() : 0;
		} catch (NullPointerException e) {
			// Paho has no offline buffer unless buffer options were given
			return 0;
		}
	}

	/**
	 * Paho's client state (pendingMessages, maxInflight, actualInFlight, ...), or null before the first connect.
	 */
	public Properties getClientStateDebug() {
		try {
			MqttAsyncClient client = getPahoClient();
			if (client == null) {
				return null;
			}
			// comms is a private field of MqttAsyncClient, so it is read by reflection; any
			// failure here, such as the field being absent, ends in the catch and returns null.
			Field commsField = MqttAsyncClient.class.getDeclaredField("comms");
			commsField.setAccessible(true);
			org.eclipse.paho.client.mqttv3.internal.ClientComms comms =
					(org.eclipse.paho.client.mqttv3.internal.ClientComms) commsField.get(client);
			return comms != null && comms.getClientState() != null ? comms.getClientState().getDebug() : null;
		} catch (Exception e) {
			logger.debug("Failed to get the client state of {}", getClientId(), e);
			return null;
		}
	}

	private MqttAsyncClient getPahoClient() {
		try {
			// TahuClient keeps its Paho client in a private field named client, which is null
			// until Tahu creates it; the callers treat null as no client yet.
			Field clientField = TahuClient.class.getDeclaredField("client");
			clientField.setAccessible(true);
			return (MqttAsyncClient) clientField.get(this);
		} catch (Exception e) {
			logger.debug("Failed to get the MQTT client of {}", getClientId(), e);
			return null;
		}
	}

	private void setTls(byte[] caFileContents, byte[] clientCertContents, byte[] clientPrivateKeyContents,
			String keyPassword, boolean hostnameVerification, String[] alpnExtensions) {
		MqttConnectOptions options = new MqttConnectOptions();
		// Hostname verification is set even when no TLS material is given.
		options.setHttpsHostnameVerificationEnabled(hostnameVerification);
		boolean hasAlpn = alpnExtensions != null && alpnExtensions.length > 0;
		// A CA, a client certificate or ALPN each turns on the custom socket factory; a private
		// key alone doesn't.
		if (caFileContents != null || clientCertContents != null || hasAlpn) {
			try {
				SSLSocketFactory factory = createSocketFactory(caFileContents, clientCertContents,
						clientPrivateKeyContents, keyPassword);
				// With ALPN, the TLS factory is wrapped so that each socket it makes offers the
				// protocols.
				options.setSocketFactory(hasAlpn ? new AlpnSocketFactory(factory, alpnExtensions) : factory);
			} catch (Exception e) {
				// On failure the error is logged and the options are still set, without a socket
				// factory.
				logger.error("Failed to set up TLS for {}", getClientId(), e);
			}
		}
		// Hands the options to Tahu for its connects.
		setMqttConnectOptions(options);
	}

	private static SSLSocketFactory createSocketFactory(byte[] caFileContents, byte[] clientCertContents,
			byte[] clientPrivateKeyContents, String keyPassword) throws Exception {
		TrustManagerFactory tmf = null;
		// Without a CA, tmf stays null and SSLContext.init falls back to the default trust
		// managers.
		if (caFileContents != null) {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initializes an empty key store so entries can be added to it.
			trustStore.load(null, null);
			int i = 0;
			for (Certificate cert : readCertificates(caFileContents)) {
				// Each certificate in the file gets its own alias (ca-0, ca-1, ...), so every CA
				// in a bundle is trusted.
				trustStore.setCertificateEntry("ca-" + i++, cert);
			}
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
		}
		KeyManagerFactory kmf = null;
		// The key entry needs both the certificate and the key; with either one missing, no key
		// managers are passed to the context.
		if (clientCertContents != null && clientPrivateKeyContents != null) {
			// A missing password becomes an empty one, used both to protect the entry and to
			// initialize the key manager factory, and the two must match.
			char[] password = keyPassword != null ? keyPassword.toCharArray() : new char[0];
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			// The certificates of the client file form the chain in file order, as setKeyEntry
			// takes it.
			keyStore.setKeyEntry("client", readPrivateKey(clientPrivateKeyContents, keyPassword), password,
					readCertificates(clientCertContents).toArray(new Certificate[0]));
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
		}
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null random source lets SSLContext use its default.
		sslContext.init(kmf != null ? kmf.getKeyManagers() : null, tmf != null ? tmf.getTrustManagers() : null, null);
		return sslContext.getSocketFactory();
	}

	private static java.util.Collection<? extends Certificate> readCertificates(byte[] contents) throws Exception {
		// generateCertificates reads every certificate in the bytes, not just the first.
		return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(contents));
	}

	/**
	 * Reads a PEM private key: PKCS#8 (plain or encrypted with the key password) or PKCS#1 RSA.
	 */
	private static PrivateKey readPrivateKey(byte[] contents, String keyPassword) throws Exception {
		// Decodes as US-ASCII because PEM is ASCII text; find skips any text before the first
		// BEGIN line.
		Matcher matcher = PEM_PATTERN.matcher(new String(contents, StandardCharsets.US_ASCII));
		if (!matcher.find()) {
			throw new IOException("No PEM private key found");
		}
		String type = matcher.group(1);
		// Whitespace and line breaks are removed before decoding.
		byte[] der = Base64.getMimeDecoder().decode(matcher.group(2).replaceAll("\\s", ""));
		PKCS8EncodedKeySpec keySpec;
		// Encrypted PKCS#8 is decrypted with a key derived from the password, which yields a plain
		// PKCS#8 spec.
		if ("ENCRYPTED PRIVATE KEY".equals(type)) {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
			// PBES2 keys name their actual scheme (e.g. PBEWithHmacSHA256AndAES_256) in the parameters
			String algorithm = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString()
					: info.getAlgName();
			SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE,
					skf.generateSecret(new PBEKeySpec(keyPassword != null ? keyPassword.toCharArray() : new char[0])),
					info.getAlgParameters());
			keySpec = info.getKeySpec(cipher);
		} else if ("RSA PRIVATE KEY".equals(type)) {
			// PKCS#1 holds only the RSA key itself, so it is wrapped into PKCS#8 first.
			keySpec = new PKCS8EncodedKeySpec(wrapPkcs1(der));
		} else {
			// Any other label, such as PRIVATE KEY, is taken as plain PKCS#8.
			keySpec = new PKCS8EncodedKeySpec(der);
		}
		// The key algorithm isn't read from the key data, so the RSA, EC and DSA key factories are
		// tried in turn and the first to accept the spec wins; if all three reject it, the method
		// throws.
		for (String algorithm : new String[] { "RSA", "EC", "DSA" }) {
			try {
				return KeyFactory.getInstance(algorithm).generatePrivate(keySpec);
			} catch (Exception e) {
				// try the next algorithm
			}
		}
		throw new IOException("Unsupported private key");
	}

	/**
	 * Wraps a PKCS#1 RSA key into a PKCS#8 PrivateKeyInfo.
	 */
	private static byte[] wrapPkcs1(byte[] pkcs1) {
		// Fixed DER bytes that go before the key inside the PrivateKeyInfo body.
		byte[] algorithm = { 0x02, 0x01, 0x00, 0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
				(byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00 };
		// The PKCS#1 bytes become an OCTET STRING (tag 0x04), then prefix and octet string are
		// joined and wrapped in a SEQUENCE (tag 0x30).
		byte[] octetString = derEncode(0x04, pkcs1);
		byte[] body = new byte[algorithm.length + octetString.length];
		System.arraycopy(algorithm, 0, body, 0, algorithm.length);
		System.arraycopy(octetString, 0, body, algorithm.length, octetString.length);
		return derEncode(0x30, body);
	}

	private static byte[] derEncode(int tag, byte[] content) {
		int length = content.length;
		// DER length: below 0x80 it is one byte; otherwise the byte 0x80 plus the count of length
		// bytes comes first, followed by the length big-endian. Example: 300 content bytes (0x12C)
		// need 2 length bytes, so the header is tag, 0x82, 0x01, 0x2C.
		int lengthBytes = length < 0x80 ? 0 : length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
		byte[] out = new byte[2 + lengthBytes + length];
		out[0] = (byte) tag;
		if (lengthBytes == 0) {
			out[1] = (byte) length;
		} else {
			out[1] = (byte) (0x80 | lengthBytes);
			for (int i = 0; i < lengthBytes; i++) {
				out[2 + i] = (byte) (length >> (8 * (lengthBytes - 1 - i)));
			}
		}
		System.arraycopy(content, 0, out, 2 + lengthBytes, length);
		return out;
	}

	/**
	 * Hands socket creation on to the TLS socket factory and offers the ALPN protocols on every socket.
	 */
	private static class AlpnSocketFactory extends SSLSocketFactory {

		private final SSLSocketFactory delegate;
		private final String[] protocols;

		AlpnSocketFactory(SSLSocketFactory delegate, String[] protocols) {
			this.delegate = delegate;
			this.protocols = protocols;
		}

		/**
		 * Non-SSL sockets are returned unchanged. For SSL sockets, the protocols are set on a
		 * parameters object, which has to be written back with setSSLParameters to take effect.
		 */
		private Socket alpn(Socket socket) {
			if (socket instanceof SSLSocket) {
				SSLParameters params = ((SSLSocket) socket).getSSLParameters();
				params.setApplicationProtocols(protocols);
				((SSLSocket) socket).setSSLParameters(params);
			}
			return socket;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket() throws IOException {
			// An unconnected socket gets its protocols before any handshake, so they are offered
			// once it connects.
			return alpn(delegate.createSocket());
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			// Layers TLS over the already connected socket s and then sets the protocols.
			return alpn(delegate.createSocket(s, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return alpn(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return alpn(delegate.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return alpn(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException {
			return alpn(delegate.createSocket(address, port, localAddress, localPort));
		}
	}
}

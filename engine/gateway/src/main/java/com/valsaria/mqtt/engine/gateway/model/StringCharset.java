package com.valsaria.mqtt.engine.gateway.model;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets a custom namespace can decode String payloads with; the constant names are the ones
 * stored in the namespace record.
 */
public enum StringCharset {
	/**
	 * The names are persisted, so renaming or removing a constant breaks stored namespaces that
	 * use it.
	 */
	US_ASCII(StandardCharsets.US_ASCII),
	ISO_8859_1(StandardCharsets.ISO_8859_1),
	UTF_8(StandardCharsets.UTF_8),
	/**
	 * Reads a byte order mark if present, otherwise decodes as big-endian.
	 */
	UTF_16(StandardCharsets.UTF_16),
	UTF_16BE(StandardCharsets.UTF_16BE),
	UTF_16LE(StandardCharsets.UTF_16LE);

	private final Charset charset;

	private StringCharset(Charset charset) {
		this.charset = charset;
	}

	public Charset getCharset() {
		return charset;
	}
}

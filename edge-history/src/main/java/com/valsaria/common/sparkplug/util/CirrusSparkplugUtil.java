/*
 * Decodes raw Sparkplug B bytes into a SparkplugBPayload and encodes payloads back to bytes. Every
 * decodePayload overload fills in defaults and ends in the four-argument version. That version
 * tries the Cirrus decoder first and, if anything in that path throws, decodes again with the
 * legacy array decoder. The result is then optionally decompressed through CirrusPayloadUtil. Each
 * call builds its own decoder or encoder, so no state is shared between calls.
 */
package com.valsaria.common.sparkplug.util;

import com.valsaria.tahu.message.CirrusSparkplugBPayloadDecoder;
import com.valsaria.tahu.message.CirrusSparkplugBPayloadEncoder;

import org.eclipse.tahu.message.PayloadDecoder;
import org.eclipse.tahu.message.SparkplugBPayloadEncoder;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.model.MetricDataTypeMap;
import org.eclipse.tahu.util.SparkplugUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CirrusSparkplugUtil extends SparkplugUtil {
	
	private static Logger logger = LoggerFactory.getLogger(CirrusSparkplugUtil.class.getName());
		
	/**
	 * Decodes with warnings on, so a fallback to the legacy decoder is logged at warn level.
	 */
	public static SparkplugBPayload decodePayload(byte[] rawPayload, MetricDataTypeMap metricDataTypeMap, boolean decompress) throws Exception {
		return decodePayload(rawPayload, metricDataTypeMap, decompress, true);
	}
	
	/**
	 * The catch covers decompression as well as decoding, so a decompress failure on a well-formed
	 * payload also sends it to the legacy decoder. If the legacy path throws too, that second
	 * exception reaches the caller, and the first is visible only in the trace log.
	 */
	public static SparkplugBPayload decodePayload(byte[] rawPayload, MetricDataTypeMap metricDataTypeMap, boolean decompress, boolean logWarning) throws Exception {
		try {		
			PayloadDecoder<SparkplugBPayload> decoder = new CirrusSparkplugBPayloadDecoder();
	
			SparkplugBPayload payload = decoder.buildFromByteArray(rawPayload, metricDataTypeMap);		
			
			// The check keeps the JSON string from being built when trace logging is off.
			if (logger.isTraceEnabled())
				logger.trace("Decoded Sparkplug B JSON Payload: {}", CirrusPayloadUtil.toJsonString(payload));
			
			return decompress ? CirrusPayloadUtil.decompress(payload, metricDataTypeMap) : payload;		
		} catch (Exception e) {
			if (logWarning)
				logger.warn("Received invalid payload - trying to decode with legacy decoder");
			// This trace line is written even when logWarning is false, and it carries the stack
			// trace of the first failure.
			logger.trace("Received invalid payload - trying to decode with legacy decoder", e);
			// Fall back to the legacy array decoder
			PayloadDecoder<SparkplugBPayload> decoder = new LegacyArraySparkplugBDecoder();
	
			SparkplugBPayload payload = decoder.buildFromByteArray(rawPayload, metricDataTypeMap);		
			
			if (logger.isTraceEnabled())
				logger.trace("Decoded Sparkplug B JSON Payload with Legacy Array Decoder: {}", CirrusPayloadUtil.toJsonString(payload));
			
			return decompress ? CirrusPayloadUtil.decompress(payload, metricDataTypeMap) : payload;		
		}
	}
	
	/**
	 * Decompression and fallback warnings both default to on.
	 */
	public static SparkplugBPayload decodePayload(byte[] rawPayload, MetricDataTypeMap metricDataTypeMap)  throws Exception {
		return decodePayload(rawPayload, metricDataTypeMap, true);
	}

	/**
	 * Decodes without a data type map, with decompression on and fallback warnings on.
	 */
	public static SparkplugBPayload decodePayload(byte[] rawPayload) throws Exception {
		return decodePayload(rawPayload, null);
	}

	/**
	 * Encodes with the standard encoding, keeping the data type bytes.
	 */
	public static byte[] encodePayload(SparkplugBPayload payload) throws Exception {
		return encodePayload(payload, false, false);
	}

	/**
	 * useCirrusEncoder goes to the encoder's constructor and stripDataTypeBytes to getBytes. The
	 * no-flag overload passes false for both.
	 */
	public static byte[] encodePayload(SparkplugBPayload payload, boolean useCirrusEncoder, boolean stripDataTypeBytes) throws Exception {
		SparkplugBPayloadEncoder encoder = new CirrusSparkplugBPayloadEncoder(useCirrusEncoder);

		if (logger.isTraceEnabled())
			logger.trace("Encoding Sparkplug B JSON Payload: {}", CirrusPayloadUtil.toJsonString(payload));
		
		return encoder.getBytes(payload, stripDataTypeBytes);
	}
}

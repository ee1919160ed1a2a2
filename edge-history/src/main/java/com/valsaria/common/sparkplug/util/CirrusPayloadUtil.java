package com.valsaria.common.sparkplug.util;

import com.valsaria.tahu.message.CirrusSparkplugBPayloadDecoder;
import com.valsaria.tahu.message.CirrusSparkplugBPayloadEncoder;

import java.io.IOException;
import java.util.Date;

import org.eclipse.tahu.SparkplugException;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.Metric.MetricBuilder;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.SparkplugBPayload.SparkplugBPayloadBuilder;
import org.eclipse.tahu.model.MetricDataTypeMap;
import org.eclipse.tahu.util.CompressionAlgorithm;
import org.eclipse.tahu.util.GZipUtil;
import org.eclipse.tahu.util.PayloadUtil;

/**
 * Tahu's payload helpers (toJsonString among them), with compression and decompression going
 * through the Cirrus encoder and decoder so the Cirrus-only types survive.
 */
public class CirrusPayloadUtil extends PayloadUtil {

	/**
	 * A payload whose uuid marks it compressed is inflated and decoded from its body, using the
	 * algorithm named by its "algorithm" metric (DEFLATE when there is none). Any other payload is
	 * returned as it is.
	 */
	public static SparkplugBPayload decompress(SparkplugBPayload payload, MetricDataTypeMap metricDataTypeMap) throws Exception {
		// A null payload is returned as null. An uncompressed payload passes through untouched.
		if (payload == null || !UUID_COMPRESSED.equals(payload.getUuid())) {
			return payload;
		}

		// Stays DEFLATE when there is no "algorithm" metric or its value is null.
		CompressionAlgorithm algorithm = CompressionAlgorithm.DEFLATE;
		if (payload.getMetrics() != null) {
			// When there are several "algorithm" metrics, the last one wins.
			for (Metric metric : payload.getMetrics()) {
				if (METRIC_ALGORITHM.equals(metric.getName()) && metric.getValue() != null) {
					algorithm = CompressionAlgorithm.parse(metric.getValue().toString());
				}
			}
		}

		byte[] bytes;
		// Only GZIP and DEFLATE can be read. Any other parsed algorithm throws.
		if (algorithm == CompressionAlgorithm.GZIP) {
			bytes = GZipUtil.decompress(payload.getBody());
		} else if (algorithm == CompressionAlgorithm.DEFLATE) {
			bytes = inflateBytes(payload.getBody());
		} else {
			throw new SparkplugException("Unknown or unsupported compression algorithm: " + algorithm);
		}
		// Returns the decoded inner payload, not the wrapper, so the wrapper's own seq and
		// timestamp are dropped.
		return new CirrusSparkplugBPayloadDecoder().buildFromByteArray(bytes, metricDataTypeMap);
	}

	/**
	 * Encodes the payload with the Cirrus encoder and returns a payload carrying the compressed
	 * bytes as its body, the compressed uuid and an "algorithm" metric naming the algorithm.
	 */
	public static SparkplugBPayload compress(SparkplugBPayload payload, boolean useCirrusEncoder,
			CompressionAlgorithm algorithm, boolean stripDataTypes) throws IOException, SparkplugException {
		// stripDataTypes applies to the inner encoding. decompress takes a data type map for
		// decoding that inner payload.
		byte[] encoded = new CirrusSparkplugBPayloadEncoder(useCirrusEncoder).getBytes(payload, stripDataTypes);

		byte[] compressed;
		if (algorithm == CompressionAlgorithm.GZIP) {
			try {
				compressed = GZipUtil.compress(encoded);
			} catch (Exception e) {
				// Wrapped so that the GZIP failure fits the IOException in the signature.
				throw new IOException("Failed to compress the payload with GZIP", e);
			}
		} else if (algorithm == CompressionAlgorithm.DEFLATE) {
			compressed = deflateBytes(encoded);
		} else {
			throw new SparkplugException("Unknown or unsupported compression algorithm: " + algorithm);
		}

		// The wrapper keeps the original seq and timestamp, using the current time when the
		// timestamp is null. Its only metric is "algorithm".
		return new SparkplugBPayloadBuilder()
				.setTimestamp(payload.getTimestamp() != null ? payload.getTimestamp() : new Date())
				.setSeq(payload.getSeq())
				.setUuid(UUID_COMPRESSED)
				.setBody(compressed)
				.addMetric(new MetricBuilder(METRIC_ALGORITHM, MetricDataType.String, algorithm.toString()).createMetric())
				.createPayload();
	}
}

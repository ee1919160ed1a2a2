// Stand-in for the Kura payload classes: a small working codec of the Kura protobuf payload.
package org.eclipse.kura.core.cloud;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.eclipse.kura.message.KuraPayload;
import org.eclipse.kura.message.KuraPosition;

/**
 * Writes a Kura payload in the Kura protobuf wire format: timestamp (field 1), position (2),
 * metrics (5000, each with name, value type and the value field of that type) and body (5001).
 */
public class CloudPayloadProtoBufEncoderImpl implements CloudPayloadEncoder {

    // Metric value types of the Kura protobuf schema
    static final int TYPE_DOUBLE = 0;
    static final int TYPE_FLOAT = 1;
    static final int TYPE_INT64 = 2;
    static final int TYPE_INT32 = 3;
    static final int TYPE_BOOL = 4;
    static final int TYPE_STRING = 5;
    static final int TYPE_BYTES = 6;

    private final KuraPayload kuraPayload;

    public CloudPayloadProtoBufEncoderImpl(KuraPayload kuraPayload) {
        this.kuraPayload = kuraPayload;
    }

    @Override
    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        if (kuraPayload.getTimestamp() != null) {
            out.writeInt64(1, kuraPayload.getTimestamp().getTime());
        }
        if (kuraPayload.getPosition() != null) {
            out.writeByteArray(2, encodePosition(kuraPayload.getPosition()));
        }
        for (Map.Entry<String, Object> metric : kuraPayload.metrics().entrySet()) {
            if (metric.getValue() != null) {
                out.writeByteArray(5000, encodeMetric(metric.getKey(), metric.getValue()));
            }
        }
        if (kuraPayload.getBody() != null) {
            out.writeByteArray(5001, kuraPayload.getBody());
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] encodePosition(KuraPosition position) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        // Latitude and longitude are required by the schema
        out.writeDouble(1, position.getLatitude() == null ? 0 : position.getLatitude());
        out.writeDouble(2, position.getLongitude() == null ? 0 : position.getLongitude());
        if (position.getAltitude() != null) {
            out.writeDouble(3, position.getAltitude());
        }
        if (position.getPrecision() != null) {
            out.writeDouble(4, position.getPrecision());
        }
        if (position.getHeading() != null) {
            out.writeDouble(5, position.getHeading());
        }
        if (position.getSpeed() != null) {
            out.writeDouble(6, position.getSpeed());
        }
        if (position.getTimestamp() != null) {
            out.writeInt64(7, position.getTimestamp().getTime());
        }
        if (position.getSatellites() != null) {
            out.writeInt32(8, position.getSatellites());
        }
        if (position.getStatus() != null) {
            out.writeInt32(9, position.getStatus());
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static byte[] encodeMetric(String name, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeString(1, name);
        if (value instanceof Double) {
            out.writeEnum(2, TYPE_DOUBLE);
            out.writeDouble(3, (Double) value);
        } else if (value instanceof Float) {
            out.writeEnum(2, TYPE_FLOAT);
            out.writeFloat(4, (Float) value);
        } else if (value instanceof Long) {
            out.writeEnum(2, TYPE_INT64);
            out.writeInt64(5, (Long) value);
        } else if (value instanceof Integer) {
            out.writeEnum(2, TYPE_INT32);
            out.writeInt32(6, (Integer) value);
        } else if (value instanceof Boolean) {
            out.writeEnum(2, TYPE_BOOL);
            out.writeBool(7, (Boolean) value);
        } else if (value instanceof String) {
            out.writeEnum(2, TYPE_STRING);
            out.writeString(8, (String) value);
        } else if (value instanceof byte[]) {
            out.writeEnum(2, TYPE_BYTES);
            out.writeByteArray(9, (byte[]) value);
        } else {
            throw new IOException("Unsupported metric type " + value.getClass().getName() + " for metric " + name);
        }
        out.flush();
        return bytes.toByteArray();
    }
}

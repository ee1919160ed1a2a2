// Stand-in for the Kura payload classes: a small working codec of the Kura protobuf payload.
package org.eclipse.kura.core.cloud;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.Date;

import org.eclipse.kura.message.KuraPayload;
import org.eclipse.kura.message.KuraPosition;

/**
 * Reads a Kura payload from the Kura protobuf wire format written by
 * {@link CloudPayloadProtoBufEncoderImpl}; unknown fields are skipped.
 */
public class CloudPayloadProtoBufDecoderImpl {

    private final byte[] bytes;

    public CloudPayloadProtoBufDecoderImpl(byte[] bytes) {
        this.bytes = bytes;
    }

    public KuraPayload buildFromByteArray() throws IOException {
        KuraPayload payload = new KuraPayload();
        // Unlike Kura, which unpacks a gzip-compressed payload first, this stub reads the bytes as
        // protobuf exactly as they come.
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1:
                    payload.setTimestamp(new Date(in.readInt64()));
                    break;
                case 2:
                    payload.setPosition(decodePosition(in.readByteArray()));
                    break;
                case 5000:
                    decodeMetric(payload, in.readByteArray());
                    break;
                case 5001:
                    payload.setBody(in.readByteArray());
                    break;
                default:
                    in.skipField(tag);
            }
        }
        return payload;
    }

    private static KuraPosition decodePosition(byte[] bytes) throws IOException {
        KuraPosition position = new KuraPosition();
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: position.setLatitude(in.readDouble()); break;
                case 2: position.setLongitude(in.readDouble()); break;
                case 3: position.setAltitude(in.readDouble()); break;
                case 4: position.setPrecision(in.readDouble()); break;
                case 5: position.setHeading(in.readDouble()); break;
                case 6: position.setSpeed(in.readDouble()); break;
                case 7: position.setTimestamp(new Date(in.readInt64())); break;
                case 8: position.setSatellites(in.readInt32()); break;
                case 9: position.setStatus(in.readInt32()); break;
                default: in.skipField(tag);
            }
        }
        return position;
    }

    /**
     * Adds the metric under its name with the value of its declared type.
     */
    private static void decodeMetric(KuraPayload payload, byte[] bytes) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(bytes);
        String name = null;
        int type = -1;
        Object[] values = new Object[7];
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (tag >>> 3) {
                case 1: name = in.readString(); break;
                case 2: type = in.readEnum(); break;
                case 3: values[CloudPayloadProtoBufEncoderImpl.TYPE_DOUBLE] = in.readDouble(); break;
                case 4: values[CloudPayloadProtoBufEncoderImpl.TYPE_FLOAT] = in.readFloat(); break;
                case 5: values[CloudPayloadProtoBufEncoderImpl.TYPE_INT64] = in.readInt64(); break;
                case 6: values[CloudPayloadProtoBufEncoderImpl.TYPE_INT32] = in.readInt32(); break;
                case 7: values[CloudPayloadProtoBufEncoderImpl.TYPE_BOOL] = in.readBool(); break;
                case 8: values[CloudPayloadProtoBufEncoderImpl.TYPE_STRING] = in.readString(); break;
                case 9: values[CloudPayloadProtoBufEncoderImpl.TYPE_BYTES] = in.readByteArray(); break;
                default: in.skipField(tag);
            }
        }
        if (name == null || type < 0 || type >= values.length) {
            // Kura reports a malformed payload with KuraInvalidMessageException, but this stub
            // throws IOException.
            throw new IOException("Invalid Kura metric: name=" + name + ", type=" + type);
        }
        payload.addMetric(name, values[type]);
    }
}

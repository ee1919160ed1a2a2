// Stand-in for the Kura payload classes: a small working codec of the Kura protobuf payload.
package org.eclipse.kura.core.cloud;

import java.io.IOException;

/**
 * Turns a Kura payload into the bytes sent over MQTT.
 */
public interface CloudPayloadEncoder {

    public byte[] getBytes() throws IOException;
}

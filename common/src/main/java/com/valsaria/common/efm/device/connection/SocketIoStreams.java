package com.valsaria.common.efm.device.connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The input and output streams of an open socket to an EFM device.
 */
public class SocketIoStreams {
    private final DataInputStream dataInputStream;
    private final DataOutputStream dataOutputStream;

    /**
     * Both streams are kept as passed in, with no null check. The getters return those same
     * instances.
     */
    public SocketIoStreams(DataInputStream dataInputStream, DataOutputStream dataOutputStream) {
        this.dataInputStream = dataInputStream;
        this.dataOutputStream = dataOutputStream;
    }

    public DataInputStream getDataInputStream() {
        return dataInputStream;
    }

    public DataOutputStream getDataOutputStream() {
        return dataOutputStream;
    }
}

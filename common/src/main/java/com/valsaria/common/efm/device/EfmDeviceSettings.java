/*
 * Immutable value holding a device's host, port and descriptor, with equality and hashing over all
 * three so it can key maps and sets.
 */
package com.valsaria.common.efm.device;

import java.util.Objects;

/**
 * The address of an EFM device and the descriptor its connections are named with; equal settings identify
 * the same device.
 */
public class EfmDeviceSettings {
    private final String host;
    private final int port;
    private final String descriptor;

    public EfmDeviceSettings(String host, int port, String descriptor) {
        this.host = host;
        this.port = port;
        this.descriptor = descriptor;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EfmDeviceSettings)) {
            return false;
        }
        EfmDeviceSettings that = (EfmDeviceSettings) o;
        // Uses instanceof, so an instance of a subclass can equal a plain one; null host or
        // descriptor fields compare equal to each other through Objects.equals.
        return port == that.port && Objects.equals(host, that.host) && Objects.equals(descriptor, that.descriptor);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, which keeps equal settings in the same hash
        // bucket.
        return Objects.hash(host, port, descriptor);
    }

    @Override
    public String toString() {
        return "EfmDeviceSettings [host=" + host + ", port=" + port + ", descriptor=" + descriptor + "]";
    }
}

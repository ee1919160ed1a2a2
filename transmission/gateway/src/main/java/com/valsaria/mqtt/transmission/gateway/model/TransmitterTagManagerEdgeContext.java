/*
 * Holds an info-tag prefix and a client-tag prefix, both fixed at construction, together with a
 * tracker of its own. Because each context creates a new InfoTagTracker, its statistics start at
 * zero and change only through the instance that getInfoTagTracker returns.
 */
package com.valsaria.mqtt.transmission.gateway.model;

public class TransmitterTagManagerEdgeContext {

    private final InfoTagTracker infoTagTracker;
    private final String infoTagPrefix;
    private final String clientTagPrefix;


    public TransmitterTagManagerEdgeContext(String infoTagPrefix, String clientTagPrefix) {
        this.infoTagTracker = new InfoTagTracker();
        this.infoTagPrefix = infoTagPrefix;
        this.clientTagPrefix = clientTagPrefix;
    }

    public InfoTagTracker getInfoTagTracker() {
        return infoTagTracker;
    }

    public String getInfoTagPrefix() {
        return infoTagPrefix;
    }

    public String getClientTagPrefix() {
        return clientTagPrefix;
    }
}

/*
 * Two store kinds, each holding a display label that toString returns in place of the constant
 * name.
 */
package com.valsaria.mqtt.edge.history;

public enum HistoryStoreType {
    IN_MEMORY ("In-Memory"),
    DISK_BACKED ("Disk-Backed");

    private String label;

    private HistoryStoreType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}

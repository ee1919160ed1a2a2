package com.valsaria.mqtt.edge.history;

/**
 * Class represents a disk-backed history partition table schema.
 */
public class DiscBackedHistoryPartitionTable {

    /* The name of the partition table */
    private String name;

    /* The disk space used by this partition table */
    private Long diskSpaceUsed;

    public DiscBackedHistoryPartitionTable() {
        // Disk usage starts as null, meaning not yet measured, rather than zero.
        this.diskSpaceUsed = null;
    }

}

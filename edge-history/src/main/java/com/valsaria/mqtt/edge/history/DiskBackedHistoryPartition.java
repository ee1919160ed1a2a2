package com.valsaria.mqtt.edge.history;

import com.valsaria.mqtt.edge.history.model.PartitionPeriod;

/**
 * Class represents a disk-backed history partition schema, holding a partition's name,
 * period, period index, start time and usage attributes.
 */
public class DiskBackedHistoryPartition implements Comparable<DiskBackedHistoryPartition> {

    /* The name of the partition */
    private String name;

    /* The partiton period enum of this partition */
    private PartitionPeriod period;

    /* The partition period index of this partition */
    private Long periodIndex;

    /* The start time of this partition */
    private Long startTime;

    /* The disk space used by this partition table */
    private Long diskSpaceUsed;

    /* The number of entries in this parition/table */
    private Integer numOfEntriesInternal;

    /**
     * Disk usage starts null and the entry count is left unset until the setters are called.
     */
    public DiskBackedHistoryPartition(String name, PartitionPeriod period, Long periodIndex, Long startTime) {

        /* Store off the input attributes to the Partition table entry */
        this.name = name;
        this.period = period;
        this.periodIndex = periodIndex;
        this.startTime = startTime;
        this.diskSpaceUsed = null;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the period
     */
    public PartitionPeriod getPeriod() {
        return period;
    }

    /**
     * @return the periodIndex
     */
    public Long getPeriodIndex() {
        return periodIndex;
    }

    /**
     * @return the startTime
     */
    public Long getStartTime() {
        return startTime;
    }

    /**
     * Orders partitions by name alone, so sorting relies on names encoding their order; a null
     * name throws NullPointerException.
     */
    @Override
    public int compareTo(DiskBackedHistoryPartition o) {
        return this.name.compareTo(o.getName());
    }

    /**
     * Getter for the disk space used by the partition
     *
     * @return the disk space used
     */
    public Long getDiskSpaceUsed() {
        return diskSpaceUsed;
    }

    /**
     * Setter for the disk space used by the partition
     *
     * @param diskSpaceUsed - the disk space used by the partition
     */
    public void setDiskSpaceUsed(Long diskSpaceUsed) {
        this.diskSpaceUsed = diskSpaceUsed;
    }

    /**
     * Getter for numOfEntriesInternal
     *
     * @return the numOfEntriesInternal
     */
    public Integer getNumOfEntriesInternal() {
        return this.numOfEntriesInternal;
    }

    /**
     * Setter for numOfEntriesInternal
     *
     * @param numOfEntriesInternal the numOfEntriesInternal to set
     */
    public void setNumOfEntriesInternal(Integer numOfEntriesInternal) {
        this.numOfEntriesInternal = numOfEntriesInternal;
    }

}

package com.valsaria.ingest.sparkplug.config;

import com.valsaria.ingest.sparkplug.IngestServerSetPair;

/* The container of the sparkplug ingestion configuration data */
public class IngestConfig {

    /* If ingestion is enabled for this ingestor */
    private final boolean enabled;

    /* The type of this ingestor */
    private final String ingestType;

    /* The user assigned setting name of the ingestor */
    private final String settingName;

    /* The server set pair associated with the ingestor */
    private final IngestServerSetPair serverSetPair;

    /**
     * The constructor is protected, so instances come only from subclasses or this package; every
     * field is final and fixed at construction.
     */
    protected IngestConfig(boolean enabled, String ingestType, String settingName,
                           IngestServerSetPair serverSetPair) {
        this.enabled = enabled;
        this.ingestType = ingestType;
        this.settingName = settingName;
        this.serverSetPair = serverSetPair;
    }

    /**
     * Getter for the enabled
     *
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Getter for the ingestType
     *
     * @return the ingestType
     */
    public String getIngestType() {
        return ingestType;
    }

    /**
     * Getter for the settingName
     *
     * @return the settingName
     */
    public String getSettingName() {
        return settingName;
    }

    /**
     * Getter for the serverSetPair
     *
     * @return the serverSetPair
     */
    public IngestServerSetPair getServerSetPair() {
        // Returns the pair passed at construction as is; it may be null if the caller passed null.
        return serverSetPair;
    }

}

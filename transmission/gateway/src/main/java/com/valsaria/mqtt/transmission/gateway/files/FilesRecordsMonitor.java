package com.valsaria.mqtt.transmission.gateway.files;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Record-based counterpart of the files resource monitor: holds the running files records by the
 * id of their persistent record.
 */
public class FilesRecordsMonitor {

    private static FilesRecordsMonitor instance;

    private final Map<Long, FilesRecord> filesRecords = new ConcurrentHashMap<>();

    private FilesRecordsMonitor() {
    }

    /**
     * Synchronized so threads racing on the first call all get the same instance; the map it holds
     * is concurrent, so later access needs no lock.
     */
    public static synchronized FilesRecordsMonitor getInstance() {
        if (instance == null) {
            instance = new FilesRecordsMonitor();
        }
        return instance;
    }

    public Map<Long, FilesRecord> getFilesRecords() {
        return filesRecords;
    }
}

/*
 * Holds a CFX file in memory as a header, an optional meter config, three lists of records and a
 * terminator, and writes them back to disk. One factory starts an empty file with a default header
 * and a terminator built from a CfxConfig. The other factory parses an existing file, using the
 * offsets and counts held in the config to walk each record section. After the lists change,
 * updateCfxTerminatorFields must run before toFile, so that the terminator's counts and start
 * offsets match the bytes toFile writes. toFile keeps a backup while writing and adds an .md5 file
 * on success.
 */
package com.valsaria.common.flowcal.cfx;

import com.valsaria.common.flowcal.cfx.alarm.CfxAlarmRecord;
import com.valsaria.common.flowcal.cfx.event.CfxEventRecord;
import com.valsaria.common.flowcal.cfx.history.CfxPeriodicHistoryRecord;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.util.FileValidationUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfxFile {

    private static Logger logger = LoggerFactory.getLogger(CfxFile.class.getName());

    private final String filePath;

    /**
     * Shared working values (counts, section start offsets, history end time) that
     * updateCfxTerminatorFields fills in and then copies into the terminator.
     */
    private CfxConfig cfxConfig;

    private CfxHeader cfxHeader;
    private CfxTerminator cfxTerminator;
    /**
     * Stays null for instances from the three-argument getInstance unless set later, and toFile
     * then skips it.
     */
    private CfxMeterConfig cfxMeterConfig;

    private List<CfxEventRecord> cfxEventRecords;
    private List<CfxAlarmRecord> cfxAlarmRecords;
    private List<CfxPeriodicHistoryRecord> cfxPeriodicHistoryRecords;

    /**
     * Builds an in-memory file only and writes nothing to disk. The meter config is left null, and
     * on any exception the error is logged and null is returned.
     */
    public static CfxFile getInstance(String meterId, String directory, CfxConfig cfxConfig) {

        CfxFile instance = null;

        String fullFilePath = CfxUtil.formCfxFilePath(meterId, directory);

        try {
            // Creates the target directory, and any missing parents, up front so that a later
            // toFile has somewhere to write.
            if (!Files.isDirectory(Paths.get(directory))) {
                Files.createDirectories(Paths.get(directory));
            }
            instance = new CfxFile(fullFilePath, cfxConfig);
            instance.cfxHeader = CfxHeader.getInstance();
            instance.cfxTerminator = CfxTerminator.getInstance(cfxConfig);
        } catch (Exception e) {
            logger.error("Failed to create an instance of CfxFile for '{}'", fullFilePath, e);
        }

        return instance;
    }

    /**
     * Parses an existing file. It returns null if the path is missing, is a directory, or lacks a
     * readable header, meter config or terminator.
     */
    public static CfxFile getInstance(String meterId, String filePath) {

        String errMsg = StringUtils.join(new String[]{"Can't create an instance of the ", CfxFile.class.getSimpleName(), " class."});

        Path path = Paths.get(filePath);

        if (Files.exists(path) && !Files.isDirectory(path)) {

            CfxFile cfxFile = null;

            // Read the CfxHeader from the CFX file
            CfxHeader header = CfxHeader.getInstance(filePath);

            // Read the CfxMeterConfig from the CFX file
            CfxMeterConfig meterConfig = CfxMeterConfig.getInstance(filePath);

            // Read the CfxTerminator from the CFX file
            CfxTerminator terminator = CfxTerminator.getInstance(filePath);

            // All CFX components must be there to continue
            if (header != null && meterConfig != null && terminator != null) {

                // The config starts from the meter number alone; the terminator then updates it,
                // and the loops below take their start offsets and counts from it.
                CfxConfig cfxConfig = new CfxConfig(meterConfig.getMeterNumber());
                terminator.updateCfxConfig(cfxConfig);

                cfxFile = new CfxFile(filePath, cfxConfig);

                cfxFile.cfxHeader = header;
                cfxFile.cfxMeterConfig = meterConfig;
                cfxFile.cfxTerminator = terminator;

                // Parse CfxEventRecords
                int evtStart = cfxConfig.getMeterEventStart();
                // Records are laid out back to back, so each read starts where the previous record
                // ended. For example, with a start of 200 and records of 30 bytes, they are read
                // at 200, 230 and 260. A null result is logged and the offset is not advanced, so
                // the list can end up shorter than the count.
                for (int evtCnt = 0; evtCnt < cfxConfig.getMeterEventCount(); evtCnt++) {

                    CfxEventRecord cfxEventRecord = CfxEventRecord.getInstance(meterId, filePath, evtStart);

                    if (cfxEventRecord != null) {
                        cfxFile.cfxEventRecords.add(cfxEventRecord);
                        evtStart = evtStart + cfxEventRecord.getSize();
                    } else {
                        logger.error("Failed to read CfxEventRecord from the {} file.", filePath);
                    }
                }

                // Parse CfxAlarmRecords
                int alStart = cfxConfig.getMeterAlarmStart();
                for (int alCnt = 0; alCnt < cfxConfig.getMeterAlarmCount(); alCnt++) {

                    CfxAlarmRecord cfxAlarmRecord = CfxAlarmRecord.getInstance(meterId, filePath, alStart);

                    if (cfxAlarmRecord != null) {
                        cfxFile.cfxAlarmRecords.add(cfxAlarmRecord);
                        alStart = alStart + cfxAlarmRecord.getSize();
                    } else {
                        logger.error("Failed to read CfxAlarmRecord from the {} file.", filePath);
                    }
                }

                // Parse CfxPeriodicHistoryRecords
                int phistStart = cfxConfig.getPeriodicHistoryStart();
                for (int phistCnt = 0; phistCnt < cfxConfig.getPeriodicHistoryCount(); phistCnt++) {

                    CfxPeriodicHistoryRecord cfxPeriodicHistoryRecord = CfxPeriodicHistoryRecord
                            .getInstance(meterId, filePath, phistStart);

                    if (cfxPeriodicHistoryRecord != null) {
                        cfxFile.cfxPeriodicHistoryRecords.add(cfxPeriodicHistoryRecord);
                        phistStart = phistStart + cfxPeriodicHistoryRecord.getSize();
                    } else {
                        logger.error("Failed to read CfxPeriodicHistoryRecord from the {} file.", filePath);
                    }
                }
            }

            // Still null here when any of the three components above failed to load.
            return cfxFile;
        } else if (Files.exists(path)) {
            logger.error("{} The '{}' file is a directory.", errMsg, filePath);
        } else {
            // A missing file is logged only at debug level, unlike the directory case.
            logger.debug("{} The {} file doen't exist.", errMsg, filePath);
        }

        return null;
    }

    /**
     * Starts with empty, mutable lists so the parsing factory and callers can add records
     * directly.
     */
    private CfxFile(String filePath, CfxConfig cfxConfig) {
        this.filePath = filePath;
        this.cfxConfig = cfxConfig;
        this.cfxEventRecords = new ArrayList<>();
        this.cfxAlarmRecords = new ArrayList<>();
        this.cfxPeriodicHistoryRecords = new ArrayList<>();
    }

    /**
     * Derives the terminator from the current lists, so it must run after records are added or
     * removed and before toFile. Counts are set first. The history end time is then set to the
     * current time. Start offsets come last.
     */
    public void updateCfxTerminatorFields() {

        // Update the CfxTerminator component
        cfxConfig.setMeterEventCount(cfxEventRecords.size());
        cfxConfig.setMeterAlarmCount(cfxAlarmRecords.size());
        cfxConfig.setPeriodicHistoryCount(cfxPeriodicHistoryRecords.size());
        cfxTerminator.setCfxTerminatorField(CfxTerminatorField.METER_EVENT_COUNT, cfxConfig);
        cfxTerminator.setCfxTerminatorField(CfxTerminatorField.METER_ALARM_COUNT, cfxConfig);
        cfxTerminator.setCfxTerminatorField(CfxTerminatorField.PERIODIC_HISTORY_COUNT, cfxConfig);

        // Update the last historyEndTime
        cfxConfig.setHistoryEndTime(CfxUtil.unixMillisecondsToCfxTimestamp(new Date().getTime()));
        cfxTerminator.setCfxTerminatorField(CfxTerminatorField.HISTORY_END_TIME, cfxConfig);

        // Calculate meterEventStart, meterAlarmStart and periodicHistoryStart values
        int totalCfxEventSize = 0;
        int totalCfxAlarmSize = 0;

        for (CfxEventRecord cfxEventRecord : cfxEventRecords) {
            totalCfxEventSize = totalCfxEventSize + cfxEventRecord.getSize();
        }

        for (CfxAlarmRecord cfxAlarmRecord : cfxAlarmRecords) {
            totalCfxAlarmSize = totalCfxAlarmSize + cfxAlarmRecord.getSize();
        }

        // This value is kept for any section whose list is empty.
        int meterEventStart = -32000;
        int meterAlarmStart = -32000;
        int periodicHistoryStart = -32000;

        if (!cfxEventRecords.isEmpty()) {
            // Sections follow the order toFile writes them: header, meter config, events, alarms,
            // history. With the 79-byte header, a meter config of M bytes and 120 bytes of events,
            // events start at 79+M, alarms at 199+M, and history at 199+M plus the alarm total. An
            // empty section before another adds 0 to the later offsets.
            meterEventStart = CfxHeader.getSize() +
                    CfxMeterConfig.getSize();
        }

        if (!cfxAlarmRecords.isEmpty()) {
            meterAlarmStart = CfxHeader.getSize() +
                    CfxMeterConfig.getSize() +
                    totalCfxEventSize;
        }

        if (!cfxPeriodicHistoryRecords.isEmpty()) {
            periodicHistoryStart = CfxHeader.getSize() +
                    CfxMeterConfig.getSize() +
                    totalCfxEventSize +
                    totalCfxAlarmSize;
        }

        cfxConfig.setMeterEventStart(meterEventStart);
        cfxConfig.setMeterAlarmStart(meterAlarmStart);
        cfxConfig.setPeriodicHistoryStart(periodicHistoryStart);

        cfxTerminator.setCfxTerminatorField(CfxTerminatorField.METER_EVENT_START, cfxConfig);
        cfxTerminator.setCfxTerminatorField(CfxTerminatorField.METER_ALARM_START, cfxConfig);
        cfxTerminator.setCfxTerminatorField(CfxTerminatorField.PERIODIC_HISTORY_START, cfxConfig);
    }

    /**
     * Returns true only if both the CFX file and its .md5 file were written. The output order must
     * match the offsets computed by updateCfxTerminatorFields. The backup is deleted whether or
     * not the write succeeded, after any restore has taken place.
     */
    public boolean toFile() {

        // Backup the CFX file. In case of exception, the CFX file will be restored.
        Path backupCfxFilePath = Paths.get(CfxUtil.formCfxBackupFilePath(filePath));
        // Moving the current file aside makes FileOutputStream create a new file. If the backup
        // fails, only a warning is logged and the write goes ahead over the existing file.
        backupCfxFile(backupCfxFilePath);

        boolean status = false;

        try (FileOutputStream fos = new FileOutputStream(filePath)) {

            // CfxHeader must always exist
            fos.write(cfxHeader.getByteBuffer().array());

            // It's ok if CfxMeterConfig doesn't exist
            if (cfxMeterConfig != null) {
                fos.write(cfxMeterConfig.getByteBuffer().array());
            }

            for (CfxEventRecord cfxEventRecord : cfxEventRecords) {
                fos.write(cfxEventRecord.getByteBuffer().array());
            }

            for (CfxAlarmRecord cfxAlarmRecord : cfxAlarmRecords) {
                fos.write(cfxAlarmRecord.getByteBuffer().array());
            }

            for (CfxPeriodicHistoryRecord cfxPeriodicHistoryRecord : cfxPeriodicHistoryRecords) {
                fos.write(cfxPeriodicHistoryRecord.getByteBuffer().array());
            }

            // CfxTerminator must always exist
            fos.write(cfxTerminator.getByteBuffer().array());

            status = true;
        } catch (Exception e) {
            logger.error("Failed to create the {} file", filePath, e);
            // Puts the previous version back so that a failed write does not leave a truncated
            // file in its place.
            restoreCfxFile(backupCfxFilePath);
        }

        // Delete a backup CFX file if exists
        deleteBackupCfxFile(backupCfxFilePath);

        // Create an md5sum file if the CFX file was created successfully
        if (status) {

            // The checksum file sits beside the CFX file, at the same path with .md5 appended.
            String md5FilePath = StringUtils.join(new String[]{filePath, ".md5"});
            String md5Sum = FileValidationUtils.calculateMd5Sum(filePath);

            // Write the MD5Sum to a txt file
            try(FileWriter fw = new FileWriter(md5FilePath);
                BufferedWriter bw = new BufferedWriter(fw)) {

                bw.write(md5Sum);
                bw.newLine();
            } catch (Exception e) {
                // A failed checksum write makes the whole call report failure, even though the CFX
                // file itself was written.
                status = false;
                logger.error("Failed to create the {} file", md5FilePath, e);
            }
        }

        return status;
    }

    // Getters and setters

    public CfxMeterConfig getCfxMeterConfig() {
        return cfxMeterConfig;
    }

    public void setCfxMeterConfig(CfxMeterConfig cfxMeterConfig) {
        this.cfxMeterConfig = cfxMeterConfig;
    }

    public String getFilePath() {
        return filePath;
    }

    public CfxConfig getCfxConfig() {
        return cfxConfig;
    }

    public CfxHeader getCfxHeader() {
        return cfxHeader;
    }

    public void setCfxHeader(CfxHeader cfxHeader) {
        this.cfxHeader = cfxHeader;
    }

    public CfxTerminator getCfxTerminator() {
        return cfxTerminator;
    }

    public void setCfxTerminator(CfxTerminator cfxTerminator) {
        this.cfxTerminator = cfxTerminator;
    }

    /**
     * Returns the live list, so changes made through it show up in toFile but reach the terminator
     * only after updateCfxTerminatorFields.
     */
    public List<CfxEventRecord> getCfxEventRecords() {
        return cfxEventRecords;
    }

    /**
     * Replaces the list outright, and the terminator keeps its old count and offsets until
     * updateCfxTerminatorFields runs.
     */
    public void setCfxEventRecords(List<CfxEventRecord> cfxEventRecords) {
        this.cfxEventRecords = cfxEventRecords;
    }

    public List<CfxAlarmRecord> getCfxAlarmRecords() {
        return cfxAlarmRecords;
    }

    public void setCfxAlarmRecords(List<CfxAlarmRecord> cfxAlarmRecords) {
        this.cfxAlarmRecords = cfxAlarmRecords;
    }

    public List<CfxPeriodicHistoryRecord> getCfxPeriodicHistoryRecords() {
        return cfxPeriodicHistoryRecords;
    }

    public void setCfxPeriodicHistoryRecords(List<CfxPeriodicHistoryRecord> cfxPeriodicHistoryRecords) {
        this.cfxPeriodicHistoryRecords = cfxPeriodicHistoryRecords;
    }

    // Private methods

    private void backupCfxFile(Path backupCfxFilePath) {

        try {
            if (Files.exists(Paths.get(filePath))) {
                // Files.move without REPLACE_EXISTING throws FileAlreadyExistsException, so a
                // stale backup has to be removed first.
                if (Files.exists(backupCfxFilePath)) {
                    Files.delete(backupCfxFilePath);
                }
                Files.move(Paths.get(filePath), backupCfxFilePath);
            }
        } catch (Exception e) {
            logger.warn("Failed to backup the {} file", filePath, e);
        }
    }

    /**
     * Failure here is only logged, so a leftover backup is deleted again by the next backup step.
     */
    private void deleteBackupCfxFile(Path backupCfxFilePath) {

        try {
            if (Files.exists(backupCfxFilePath)) {
                Files.delete(backupCfxFilePath);
            }
        } catch (Exception e) {
            logger.warn("Failed to delete the {} file", backupCfxFilePath, e);
        }
    }

    private void restoreCfxFile(Path backupCfxFilePath) {

        try {
            // With no backup, as when the file did not exist before toFile, nothing is done and
            // the newly written file is left as is.
            if (Files.exists(backupCfxFilePath)) {
                if (Files.exists(Paths.get(filePath))) {
                    // The written file is deleted first, because the move back would fail if the
                    // target already existed.
                    Files.delete(Paths.get(filePath));
                }
                Files.move(backupCfxFilePath, Paths.get(filePath));
            }
        } catch (Exception e) {
            logger.warn("Failed to restore the {} file", filePath, e);
        }
    }
}

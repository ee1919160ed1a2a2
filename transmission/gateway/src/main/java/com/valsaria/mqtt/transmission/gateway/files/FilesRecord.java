/*
 * Holds one files-publishing record: the configuration copied from a TransmissionFilesRecord and
 * the runtime tag state used while files are published. The constructor copies the settings,
 * replacing null strings with empty ones, and then builds the record's metric tags. Which tags are
 * built depends on the auto-publishing flag, and each one gets a matching VirtualMetric.
 * Publishers stage new values through the MetricsTagManager setters into VirtualMetrics, where
 * getMetricsToUpdate drains them, while the getters read live tag values from the tag provider.
 * The reset methods write default values straight back to the tags, and
 * resetFilePublisher/shutdownFilePublisher pass the record's name to one of two task managers,
 * chosen by the auto-publishing flag.
 */
package com.valsaria.mqtt.transmission.gateway.files;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.FilePublishMetric;
import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionFilesRecord;
import com.valsaria.mqtt.transmission.gateway.record.TimeUnitWrapper;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Equality and hashing use only the configuration fields: persistentRecordId, settings and the
 * runtime metric state are ignored. Two records with identical settings but different persistent
 * ids are therefore equal and hash alike.
 */
public class FilesRecord {
    private static Logger logger = LoggerFactory.getLogger(FilesRecord.class.getName());

    // runtime handle to the configuration settings of TransmissionSettings module
    private final TransmissionSettings settings;

    // Files Record properties
    private final long persistentRecordId;
    /**
     * Used as the key when asking the task managers to shut down or cancel this record's task, so
     * two records with the same name address the same task.
     */
    private final String name;
    private final boolean enabled;
    /**
     * Never null after construction: a missing provider becomes "", so the tag paths and full path
     * never contain the text "null".
     */
    private final String tagProviderName;
    /**
     * Stored as configured; getTagFolderPath adds the trailing separator when the tag paths are
     * built.
     */
    private final String tagFolderPath;
    /**
     * Chooses which metric tags formMetricTags builds and which task manager reset and shutdown
     * talk to. It is final, so a record keeps one mode for its whole life.
     */
    private final boolean enableAutoPublishing;
    private final int fileScanRate;
    private final TimeUnitWrapper fileScanRateTimeUnit;
    private final String groupID;
    private final String edgeNodeID;
    private final String deviceID;
    private final int messageSize;
    private final int messagePacingPeriod;
    private final int messageAckTimeout;
    private final int numberRetries;
    private final boolean submitBasicFileAttributes;

    // runtime modifiable properties
    private Map<String, FilesResourceMetric> metricTags;
    /**
     * An inner-class instance bound to this record, so its tag paths always use this record's
     * provider and folder.
     */
    private final MetricsTagManager metricsTagManager;
    /**
     * Each metric name in metricTags has a VirtualMetric here, holding any value that has been
     * staged but not yet written.
     */
    private final VirtualMetrics virtualMetrics;

    /**
     * Copies every setting once. A changed configuration needs a new FilesRecord, which can then
     * be compared with the old one through equals.
     */
    public FilesRecord(TransmissionSettings settings, TransmissionFilesRecord transmissionFilesrecord) {
        this.settings = settings;
        this.persistentRecordId = transmissionFilesrecord.getId();
        this.name = transmissionFilesrecord.getName();
        this.enabled = transmissionFilesrecord.isEnabled();

        // Null provider and folder become "", so the string fields compared in equals and hashCode
        // are normally non-null; only name and fileScanRateTimeUnit can still be null.
        this.tagProviderName = transmissionFilesrecord.getTagProvider() != null ? transmissionFilesrecord.getTagProvider() : "";
        this.tagFolderPath = transmissionFilesrecord.getTagFolderPath() != null ? transmissionFilesrecord.getTagFolderPath() : "";

        this.enableAutoPublishing = transmissionFilesrecord.getEnableAutoPublishing();
        this.fileScanRate = transmissionFilesrecord.getFileScanRate();
        this.fileScanRateTimeUnit = transmissionFilesrecord.getFileScanRateTimeUnit();
        this.groupID = transmissionFilesrecord.getGroupID() != null ? transmissionFilesrecord.getGroupID() : "";
        this.edgeNodeID = transmissionFilesrecord.getEdgeNodeID() != null ? transmissionFilesrecord.getEdgeNodeID() : "";
        this.deviceID = transmissionFilesrecord.getDeviceID() != null ? transmissionFilesrecord.getDeviceID() : "";
        this.messageSize = transmissionFilesrecord.getMessageSize();
        this.messagePacingPeriod = transmissionFilesrecord.getMessagePacingPeriod();
        this.messageAckTimeout = transmissionFilesrecord.getMessageAckTimeout();
        this.numberRetries = transmissionFilesrecord.getNumberRetries();
        this.submitBasicFileAttributes = transmissionFilesrecord.getSubmitBasicFileAttributes();
        // Order matters here: formMetricTags calls virtualMetrics.addMetric. If metricTags were
        // built before virtualMetrics is assigned, the final field would still be null and
        // construction would fail with a NullPointerException.
        this.metricsTagManager = new MetricsTagManager();
        this.virtualMetrics = new VirtualMetrics();
        this.metricTags = formMetricTags();
    }

    /**
     * Combines the same fields that equals compares, multiplying by 31 at each step, so equal
     * records always get equal hash codes. Booleans add 1231 or 1237, the same values
     * Boolean.hashCode uses, and null objects add 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (this.enabled ? 1231 : 1237);
        result = prime * result + ((tagFolderPath == null) ? 0 : tagFolderPath.hashCode());
        result = prime * result + ((tagProviderName == null) ? 0 : tagProviderName.hashCode());
        result = prime * result + (this.enableAutoPublishing ? 1231 : 1237);
        result = prime * result + this.fileScanRate;
        result = prime * result + ((fileScanRateTimeUnit == null) ? 0 : fileScanRateTimeUnit.hashCode());
        result = prime * result + ((deviceID == null) ? 0 : deviceID.hashCode());
        result = prime * result + ((edgeNodeID == null) ? 0 : edgeNodeID.hashCode());
        result = prime * result + ((groupID == null) ? 0 : groupID.hashCode());
        result = prime * result + this.messageSize;
        result = prime * result + this.messagePacingPeriod;
        result = prime * result + this.messageAckTimeout;
        result = prime * result + this.numberRetries;
        result = prime * result + (this.submitBasicFileAttributes ? 1231 : 1237);
        return result;
    }

    /**
     * Checks the object fields first, null-safely, and then the primitive flags and numbers. The
     * exact class must match, so a subclass instance never equals a FilesRecord.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FilesRecord other = (FilesRecord) obj;
        if (deviceID == null) {
            if (other.deviceID != null)
                return false;
        } else if (!deviceID.equals(other.deviceID))
            return false;
        if (edgeNodeID == null) {
            if (other.edgeNodeID != null)
                return false;
        } else if (!edgeNodeID.equals(other.edgeNodeID))
            return false;
        if (groupID == null) {
            if (other.groupID != null)
                return false;
        } else if (!groupID.equals(other.groupID))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (tagFolderPath == null) {
            if (other.tagFolderPath != null)
                return false;
        } else if (!tagFolderPath.equals(other.tagFolderPath))
            return false;
        if (tagProviderName == null) {
            if (other.tagProviderName != null)
                return false;
        } else if (!tagProviderName.equals(other.tagProviderName))
            return false;
        if (fileScanRateTimeUnit == null) {
            if (other.fileScanRateTimeUnit != null)
                return false;
        } else if (!fileScanRateTimeUnit.equals(other.fileScanRateTimeUnit))
            return false;
        if (this.enabled != other.enabled)
            return false;
        if (this.enableAutoPublishing != other.enableAutoPublishing)
            return false;
        if (this.fileScanRate != other.fileScanRate)
            return false;
        if (this.messageSize != other.messageSize)
            return false;
        if (this.messagePacingPeriod != other.messagePacingPeriod)
            return false;
        if (this.messageAckTimeout != other.messageAckTimeout)
            return false;
        if (this.numberRetries != other.numberRetries)
            return false;
        if (this.submitBasicFileAttributes != other.submitBasicFileAttributes)
            return false;
        return true;
    }

    /**
     * Lists every configuration field but leaves out persistentRecordId and the runtime metric
     * state.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(": [name=").append(name);
        builder.append(", enabled=").append(enabled);
        builder.append(", tagProviderName=").append(tagProviderName);
        builder.append(", tagFolderPath=").append(tagFolderPath);
        builder.append(", enableAutoPublishing=").append(enableAutoPublishing);
        builder.append(", fileScanRate=").append(fileScanRate);
        builder.append(", fileScanRateTimeUnit=").append(fileScanRateTimeUnit);
        builder.append(", groupID=").append(groupID);
        builder.append(", edgeNodeID=").append(edgeNodeID);
        builder.append(", deviceID=").append(deviceID);
        builder.append(", messageSize=").append(messageSize);
        builder.append(", messagePacingPeriod=").append(messagePacingPeriod);
        builder.append(", messageAckTimeout=").append(messageAckTimeout);
        builder.append(", numberRetries=").append(numberRetries);
        builder.append(", submitBasicFileAttributes=").append(submitBasicFileAttributes);
        builder.append("]");
        return builder.toString();
    }

    public long getPersistentRecordId() {
        return persistentRecordId;
    }

    public String getName() {
        return name;
    }

    /**
     * Whether or not this Files Record is enabled or disabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the tag provider that contains the tags in this record
     * 
     * @return the tag provider name
     */
    public String getTagProviderName() {
        return tagProviderName;
    }

    /**
     * The tag folder path that we're interested in. This is used in conjunction
     * with the tagProviderName and combined to form the full path to the tags.
     * 
     * @return the tag folder path with a trailing slash, or the path unchanged if it is empty
     */
    public String getTagFolderPath() {
        // Adds "/" only to a non-empty folder: "Files/Line1" becomes "Files/Line1/", while ""
        // stays "". Metric names can then be appended directly to build tag paths.
        return tagFolderPath != null && !tagFolderPath.isEmpty() ? StringUtils.join(tagFolderPath, "/") : tagFolderPath;
    }

    /**
     * Get the full path to the configured publish file tags.
     */
    public String getFullPath() {
        // Puts the provider in brackets ahead of the folder: provider "default" and folder "Files"
        // give "[default]Files/". With an empty folder the result is "[default]", with no
        // separator.
        return StringUtils.join("[", getTagProviderName(), "]", getTagFolderPath());
    }

    /**
     * Unlike the instance method, always makes sure the result ends in "/": ("default", "") gives
     * "[default]/", and ("default", "Files/") stays "[default]Files/".
     */
    public static String getFullPath(String providerName, String folderPath) {
        String fullPath = StringUtils.join("[", providerName, "]", folderPath);
        if (!fullPath.endsWith("/")) {
            fullPath = StringUtils.join(fullPath, "/");
        }
        return fullPath;
    }

    public boolean isEnableAutoPublishing() {
        return enableAutoPublishing;
    }

    public int getFileScanRate() {
        return fileScanRate;
    }

    public TimeUnitWrapper getFileScanRateTimeUnit() {
        return fileScanRateTimeUnit;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getEdgeNodeID() {
        return edgeNodeID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public int getMessageSize() {
        return messageSize;
    }

    public int getMessagePacingPeriod() {
        return messagePacingPeriod;
    }

    public int getMessageAckTimeout() {
        return messageAckTimeout;
    }

    public int getNumberRetries() {
        return numberRetries;
    }

    public boolean isSubmitBasicFileAttributes() {
        return submitBasicFileAttributes;
    }

    /**
     * Returns the live map itself, not a copy; setMetricTags swaps in a new map without changing
     * any map already handed out.
     */
    public Map<String, FilesResourceMetric> getMetricTags() {
        return metricTags;
    }

    /**
     * Only the tags built for this record's mode are present. For example, PUBLISH_FILE is absent
     * when auto-publishing is on, so this returns false for it.
     */
    public boolean hasMetricTag(FilePublishMetric metric) {
        return hasMetricTag(metric.getName());
    }

    public boolean hasMetricTag(String metricName) {
        return metricTags.containsKey(metricName);
    }

    public FilesResourceMetric getMetricTag(FilePublishMetric metric) {
        return getMetricTag(metric.getName());
    }

    /**
     * Returns null for a metric name that was not built for this record's mode.
     */
    public FilesResourceMetric getMetricTag(String metricName) {
        return metricTags.get(metricName);
    }

    public MetricsTagManager getMetricsTagManager() {
        return metricsTagManager;
    }

    public VirtualMetrics getVirtualMetrics() {
        return this.virtualMetrics;
    }

    /**
     * Rebuilds the tag map and re-registers every VirtualMetric. Because the mode flag is final,
     * the same names come back, so each VirtualMetric is replaced by a fresh one and any staged
     * value that was not yet drained is dropped.
     */
    public void setMetricTags() {
        this.metricTags = formMetricTags();
    }

    /**
     * Lists all 13 publish-file tag names for both modes together, whereas formMetricTags builds
     * only 11 for a given record. The list is built fresh on each call, so callers may change it.
     */
    public static List<String> getAllPublishFileTagNames() {
        List<String> tagNames = new ArrayList<String>();
        tagNames.add(FilePublishMetric.PUBLISH_FILE.getName());
        tagNames.add(FilePublishMetric.PUBLISH_FILE_COUNT.getName());
        tagNames.add(FilePublishMetric.PUBLISH_FILE_IN_TRANSIT.getName());
        tagNames.add(FilePublishMetric.PUBLISH_FILE_LAST_PUBLISHED.getName());
        tagNames.add(FilePublishMetric.PUBLISH_FILE_PATH.getName());
        tagNames.add(FilePublishMetric.PUBLISH_FILES_FOLDER.getName());
        tagNames.add(FilePublishMetric.FILES_TO_AUTO_PUBLISH.getName());
        tagNames.add(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED.getName());
        tagNames.add(FilePublishMetric.PUBLISH_FILE_REMAINING_RETRIES.getName());
        tagNames.add(FilePublishMetric.PUBLISH_FILE_PROGRESS.getName());
        tagNames.add(FilePublishMetric.PUBLISH_FILE_STATUS.getName());
        tagNames.add(FilePublishMetric.PUBLISH_FILE_STATUS_CODE.getName());
        tagNames.add(FilePublishMetric.PUBLISH_FILE_RESET.getName());
        return tagNames;
    }

    /**
     * Resets the file publisher for this Files Record. With auto publishing, the
     * task is shut down if this Files Record is disabled or its publish files
     * folder is missing; otherwise the current file publish task is cancelled.
     */
    protected void resetFilePublisher() {
        logger.debug("Resetting the file publisher for {}", getName());
        // Auto mode shuts the task down only when the record is disabled or the configured folder
        // is unusable. If the record is enabled and the folder is an existing directory, nothing
        // is done here.
        if (isEnableAutoPublishing()) {
            AutoPublishTaskManager autoPublishTaskManager = AutoPublishTaskManager.getInstance();
            if (enabled) {
                // The folder comes from the live PUBLISH_FILES_FOLDER tag through the tag manager,
                // trimmed, not from a configuration field.
                String folderPath = getMetricsTagManager().getPublishFilesFolder();
                if (folderPath != null && !folderPath.isEmpty()) {
                    File sourceFolder = new File(folderPath);
                    // A path that exists but names a file rather than a directory counts as
                    // unusable, just like a missing path.
                    if (!sourceFolder.exists() || !sourceFolder.isDirectory()) {
                        autoPublishTaskManager.shutdown(getName(), 2000L);
                    }
                } else {
                    // An empty or null folder tag also stops the auto-publish task.
                    autoPublishTaskManager.shutdown(getName(), 2000L);
                }
            } else {
                logger.warn("The {} is disabled in configuration, shutting the task down", getName());
                autoPublishTaskManager.shutdown(getName(), 2000L);
            }
        } else {
            // Manual mode cancels this record's publish task, whatever the enabled state, and
            // marks it TERMINATED.
            FilePublishTaskManager filePublishTaskManager = FilePublishTaskManager.getInstance();
            filePublishTaskManager.cancelTask(getName(), FilePublishStatus.TERMINATED);
        }
    }

    /**
     * Utility method for shutting down the file publisher for this Files Record
     */
    protected void shutdownFilePublisher() {
        logger.debug("Shutting down the file publisher for {}", getName());
        // Unlike resetFilePublisher, stops the publisher unconditionally, without looking at the
        // enabled flag or the folder.
        if (isEnableAutoPublishing()) {
            AutoPublishTaskManager autoPublishTaskManager = AutoPublishTaskManager.getInstance();
            autoPublishTaskManager.shutdown(getName(), 2000L);
        } else {
            FilePublishTaskManager filePublishTaskManager = FilePublishTaskManager.getInstance();
            filePublishTaskManager.cancelTask(getName(), FilePublishStatus.TERMINATED);
        }
    }

    /**
     * Builds a map from tag name to tag type and default value, and registers a VirtualMetric
     * under the same name for each entry. Since updateMetric ignores unregistered names, only
     * these metrics can be staged. Auto mode yields the folder and files-to-publish tags, manual
     * mode the publish-file and path tags, and nine shared tags follow, for 11 in all.
     */
    private Map<String, FilesResourceMetric> formMetricTags() {
        Map<String, FilesResourceMetric> pfTags = new HashMap<String, FilesResourceMetric>();

        // A files-to-auto-publish default of -1 differs from any real count of zero or more.
        if (enableAutoPublishing) {
            FilesResourceMetric publishFilesFolderTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILES_FOLDER.getName(), DataType.String,
                    new BasicQualifiedValue("", QualityCode.Good));
            pfTags.put(FilePublishMetric.PUBLISH_FILES_FOLDER.getName(), publishFilesFolderTag);
            virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILES_FOLDER));

            FilesResourceMetric filesToAutoPublishTag = new FilesResourceMetric(FilePublishMetric.FILES_TO_AUTO_PUBLISH.getName(), DataType.Int4,
                    new BasicQualifiedValue(-1, QualityCode.Good));
            pfTags.put(FilePublishMetric.FILES_TO_AUTO_PUBLISH.getName(), filesToAutoPublishTag);
            virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.FILES_TO_AUTO_PUBLISH));
        } else {
            // In manual mode a Boolean tag starting at false and a path tag starting at "" are
            // built in place of the folder and count tags.
            FilesResourceMetric publishFileTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE.getName(), DataType.Boolean,
                    new BasicQualifiedValue(false, QualityCode.Good));
            pfTags.put(FilePublishMetric.PUBLISH_FILE.getName(), publishFileTag);
            virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE));

            FilesResourceMetric publishFilePathTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_PATH.getName(), DataType.String,
                    new BasicQualifiedValue("", QualityCode.Good));
            pfTags.put(FilePublishMetric.PUBLISH_FILE_PATH.getName(), publishFilePathTag);
            virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_PATH));
        }

        // From here on the tags are built in both modes. The file count is Int8, so
        // getPublishFileCount unboxes it as a Long, and it starts at 0L.
        FilesResourceMetric publishFileCountTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_COUNT.getName(), DataType.Int8,
                new BasicQualifiedValue(0L, QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_COUNT.getName(), publishFileCountTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_COUNT));

        // The in-transit and last-published tags start at "N/A" rather than "", so an empty value
        // is never the default for them.
        FilesResourceMetric publishFileInTransitTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_IN_TRANSIT.getName(), DataType.String,
                new BasicQualifiedValue("N/A", QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_IN_TRANSIT.getName(), publishFileInTransitTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_IN_TRANSIT));

        FilesResourceMetric lastPublishedFileTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_LAST_PUBLISHED.getName(), DataType.String,
                new BasicQualifiedValue("N/A", QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_LAST_PUBLISHED.getName(), lastPublishedFileTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_LAST_PUBLISHED));

        // The progress tag is declared Int1 with an Integer default of 0, while
        // setPercentCompleted stages a byte value.
        FilesResourceMetric publishFileProgressTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_PROGRESS.getName(), DataType.Int1,
                new BasicQualifiedValue(0, QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_PROGRESS.getName(), publishFileProgressTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_PROGRESS));

        FilesResourceMetric lastSeqNumberTag = new FilesResourceMetric(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED.getName(), DataType.Int4,
                new BasicQualifiedValue(0, QualityCode.Good));
        pfTags.put(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED.getName(), lastSeqNumberTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED));

        // Remaining retries start at -1, a value no real retry count of zero or more can take.
        FilesResourceMetric remainingRetriesTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_REMAINING_RETRIES.getName(), DataType.Int4,
                new BasicQualifiedValue(-1, QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_REMAINING_RETRIES.getName(), remainingRetriesTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_REMAINING_RETRIES));

        FilesResourceMetric publishFileStatusTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_STATUS.getName(), DataType.String,
                new BasicQualifiedValue("", QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_STATUS.getName(), publishFileStatusTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_STATUS));

        // Status code is Int4, matching the Integer cast in getPublishOperationStatusCode.
        FilesResourceMetric publishFileStatusCodeTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_STATUS_CODE.getName(), DataType.Int4,
                new BasicQualifiedValue(0, QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_STATUS_CODE.getName(), publishFileStatusCodeTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_STATUS_CODE));

        // The reset tag is built like the others, so resetMetrics() also puts it back to false.
        FilesResourceMetric resetTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_RESET.getName(), DataType.Boolean,
                new BasicQualifiedValue(false, QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_RESET.getName(), resetTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_RESET));

        return pfTags;
    }

    /**
     * A non-static inner class with private constructors, so only FilesRecord code creates
     * instances. A null qualifiedValue means no update is waiting.
     */
    public class VirtualMetric {
        private final FilePublishMetric metric;
        private QualifiedValue qualifiedValue;

        private VirtualMetric(FilePublishMetric metric) {
            this.metric = metric;
        }

        /**
         * Copy constructor used when draining. The returned copy keeps the staged value even after
         * the original is cleared.
         */
        private VirtualMetric(VirtualMetric vMetric) {
            this.metric = vMetric.metric;
            this.qualifiedValue = vMetric.qualifiedValue;
        }

        public FilePublishMetric getMetric() {
            return this.metric;
        }

        public String getName() {
            return this.metric.getName();
        }

        public QualifiedValue getQualifiedValue() {
            return this.qualifiedValue;
        }

        public void setQualifiedValue(QualifiedValue qualifiedValue) {
            this.qualifiedValue = qualifiedValue;
        }
    }

    /**
     * Keyed by metric name in a ConcurrentHashMap, so one thread can stage values while another
     * drains them without the map being corrupted.
     */
    public class VirtualMetrics {
        private Map<String, VirtualMetric> virtualMetricsMap;

        private VirtualMetrics() {
            this.virtualMetricsMap = new ConcurrentHashMap<String, VirtualMetric>();
        }

        /**
         * Drains the staged values: each metric holding a value is copied into the result and then
         * cleared. For example, after setPublishFileCount(3) the first call returns one copy
         * holding 3, and a second call returns an empty list until something else is staged. The
         * order of the list follows map iteration and is not fixed.
         */
        public List<VirtualMetric> getMetricsToUpdate() {
            List<VirtualMetric> metricsToUpdate = new ArrayList<VirtualMetric>();
            for (Map.Entry<String, VirtualMetric> virtualMetricsEntry : virtualMetricsMap.entrySet()) {
                VirtualMetric vm = virtualMetricsEntry.getValue();
                if (vm.qualifiedValue != null) {
                    metricsToUpdate.add(new VirtualMetric(vm));
                    vm.setQualifiedValue(null);
                }
            }
            return metricsToUpdate;
        }

        /**
         * A metric with the same name replaces the old entry along with any value staged on it.
         */
        public void addMetric(VirtualMetric metric) {
            virtualMetricsMap.put(metric.getName(), metric);
        }

        public boolean hasMetric(FilePublishMetric filePublishMetric) {
            return virtualMetricsMap.containsKey(filePublishMetric.getName());
        }

        public VirtualMetric getMetric(FilePublishMetric filePublishMetric) {
            return virtualMetricsMap.get(filePublishMetric.getName());
        }

        /**
         * Silently does nothing for a metric not registered for this record's mode; setPublishFile
         * in auto mode, for example, is a no-op. A newer value overwrites an earlier staged one,
         * so only the latest is drained.
         */
        public void updateMetric(FilePublishMetric filePublishMetric, QualifiedValue value) {
            if (hasMetric(filePublishMetric)) {
                VirtualMetric vMetric = getMetric(filePublishMetric);
                vMetric.setQualifiedValue(value);
            }
        }
    }

    /**
     * The getters read current values from the tag provider, the setters only stage values in
     * VirtualMetrics for a later drain, and the reset methods write defaults straight to the tags.
     */
    public class MetricsTagManager {

        protected boolean metricExists(FilePublishMetric metric) {
            return getVirtualMetrics().hasMetric(metric);
        }

        /**
         * The casts rely on the tag holding the type declared in formMetricTags: Boolean, Long for
         * Int8, and Integer for Int4. A null value would throw a NullPointerException when
         * unboxed.
         */
        public boolean getPublishFile() {
            return (Boolean) getTagValue(FilePublishMetric.PUBLISH_FILE).getValue();
        }

        public long getPublishFileCount() {
            return (Long) getTagValue(FilePublishMetric.PUBLISH_FILE_COUNT).getValue();
        }

        /**
         * Trims a non-empty value, so "  /data/out " becomes "/data/out". Null and "" are returned
         * unchanged, which is why callers still check for both.
         */
        public String getPublishFilesFolder() {
            String folder = (String) getTagValue(FilePublishMetric.PUBLISH_FILES_FOLDER).getValue();
            return folder != null && !folder.isEmpty() ? folder.trim() : folder;
        }

        public String getPublishFilePath() {
            String path = (String) getTagValue(FilePublishMetric.PUBLISH_FILE_PATH).getValue();
            return path != null && !path.isEmpty() ? path.trim() : path;
        }

        public int getPublishOperationStatusCode() {
            return (Integer) getTagValue(FilePublishMetric.PUBLISH_FILE_STATUS_CODE).getValue();
        }

        /**
         * The tag path is the folder path with its trailing "/" followed by the metric name, such
         * as "Files/" plus the name; the provider is passed separately rather than as part of the
         * path.
         */
        private QualifiedValue getTagValue(FilePublishMetric metric) {
            return TagUtils.getTagValue(settings.getContext(), getTagProviderName(), TagPathParser.parseSafe(StringUtils.join(getTagFolderPath(), metric.getName())));
        }

        /**
         * Like all the setters below, this only stages a Good-quality value; no tag is written
         * until the staged values are drained and written by the caller.
         */
        protected void setLastPublishedFile(String value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_LAST_PUBLISHED, new BasicQualifiedValue(value, QualityCode.Good));
        }

        protected void setLastPublishedSequenceNumber(int value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED, new BasicQualifiedValue(value, QualityCode.Good));
        }

        public void setRemainingRetries(int value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_REMAINING_RETRIES, new BasicQualifiedValue(value, QualityCode.Good));
        }

        protected void setPercentCompleted(byte value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_PROGRESS, new BasicQualifiedValue(value, QualityCode.Good));
        }

        protected void setPublishFile(boolean value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE, new BasicQualifiedValue(value, QualityCode.Good));
        }

        protected void setPublishFileCount(long value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_COUNT, new BasicQualifiedValue(value, QualityCode.Good));
        }

        protected void setPublishFileInTransit(String value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_IN_TRANSIT, new BasicQualifiedValue(value, QualityCode.Good));
        }

        protected void setPublishFilesFolder(String value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILES_FOLDER, new BasicQualifiedValue(value, QualityCode.Good));
        }

        public void setNumberOfFilesToAutoPublish(int value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.FILES_TO_AUTO_PUBLISH, new BasicQualifiedValue(value, QualityCode.Good));
        }

        protected void setPublishFilePath(String value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_PATH, new BasicQualifiedValue(value, QualityCode.Good));
        }

        protected void setPublishOperationStatus(String value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_STATUS, new BasicQualifiedValue(value, QualityCode.Good));
        }

        public void setPublishOperationStatusCode(int value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_STATUS_CODE, new BasicQualifiedValue(value, QualityCode.Good));
        }

        /**
         * Skips metrics not built for this record's mode, so no write targets a tag this record
         * never created. Paths and values are added in pairs, keeping both lists index-aligned.
         */
        protected void resetMetrics(FilePublishMetric... metrics) {
            List<TagPath> tagPaths = new ArrayList<TagPath>();
            List<QualifiedValue> tagValues = new ArrayList<QualifiedValue>();
            for (FilePublishMetric metric : metrics) {
                if (hasMetricTag(metric)) {
                    tagPaths.add(TagUtils.getTagPath(getTagProviderName(), StringUtils.join(getTagFolderPath(), metric.getName())));
                    tagValues.add(getMetricTag(metric).getDefaultValue());
                }
            }
            resetMetricTags(tagPaths, tagValues);
        }

        /**
         * Unlike the varargs version, does no membership check: every metric passed in is written.
         */
        protected void resetMetrics(List<FilesResourceMetric> metrics) {
            List<TagPath> tagPaths = new ArrayList<TagPath>();
            List<QualifiedValue> tagValues = new ArrayList<QualifiedValue>();
            for (FilesResourceMetric metric : metrics) {
                tagPaths.add(TagUtils.getTagPath(getTagProviderName(), StringUtils.join(getTagFolderPath(), metric.getName())));
                tagValues.add(metric.getDefaultValue());
            }
            resetMetricTags(tagPaths, tagValues);
        }

        /**
         * Resets every built tag except PUBLISH_FILES_FOLDER, so the folder setting survives a
         * reset.
         */
        protected void resetMetrics() {
            List<TagPath> tagPaths = new ArrayList<TagPath>();
            List<QualifiedValue> tagValues = new ArrayList<QualifiedValue>();
            metricTags.values().forEach((metric) -> {
                if (!metric.getName().equals(FilePublishMetric.PUBLISH_FILES_FOLDER.getName())) {
                    logger.trace("resetting the '{}' tag", metric.getName());
                    tagPaths.add(TagUtils.getTagPath(getTagProviderName(), StringUtils.join(getTagFolderPath(), metric.getName())));
                    tagValues.add(metric.getDefaultValue());
                }
            });
            resetMetricTags(tagPaths, tagValues);
        }

        /**
         * Sends all paths and values in one asynchronous write under the system security context,
         * then blocks on get() until it finishes. The two lists must be the same length and in the
         * same order. A failed write is only logged and is not rethrown to the caller.
         */
        private void resetMetricTags(List<TagPath> tagPaths, List<QualifiedValue> tagValues) {
            try {
                settings.getContext().getTagManager().getTagProvider(getTagProviderName()).writeAsync(tagPaths, tagValues, SecurityContext.systemContext()).get();
            } catch (InterruptedException e) {
                logger.error("Failed to reset metric tags, interrupted");
                // Restores the interrupt flag that get() cleared, so code further up the thread
                // can still see the interruption.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                logger.error("Failed to reset metric tags", e);
            }
        }
    }
}

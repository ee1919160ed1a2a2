/*
 * Holds the settings of one file publishing resource, taken from a decoded gateway resource with
 * null strings replaced by empty ones, and builds its metric tags, whose set depends on whether
 * auto publishing is on. Each metric tag gets a matching VirtualMetric buffer: the
 * MetricsTagManager setters queue values there, and VirtualMetrics.getMetricsToUpdate drains them
 * so a caller can push them out. The MetricsTagManager getters instead read live tag values from
 * the tag provider under the resource's folder path, and resetMetrics writes default values to
 * those tags and blocks until the write completes. resetFilePublisher and shutdownFilePublisher
 * send control to the auto publish task manager or to the one-off file publish task manager,
 * chosen by the auto publishing flag. equals and hashCode cover only the configuration fields, not
 * settings or any metric state.
 */
package com.valsaria.mqtt.transmission.gateway.files;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.FilePublishMetric;
import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TimeUnitWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionFilesResource;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an instance of mqtt files resource in transmission module.
 *
 */
public class FilesResource {

    private static Logger logger = LoggerFactory.getLogger(FilesResource.class.getName());
    
    /**
     * Passed to the tag change listeners and to AutoPublisher; its context also supplies the tag
     * manager used for every tag read and write in this class.
     */
    private final TransmissionSettings settings;

    private final String name;

    private final boolean enabled;

    /**
     * After construction this and tagFolderPath are never null, because the constructor maps a
     * null config value to an empty string.
     */
    private final String tagProviderName;
    /**
     * Kept as configured; getTagFolderPath adds the trailing separator when metric paths are
     * built.
     */
    private final String tagFolderPath;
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

    /**
     * Inner-class instance bound to this resource: it reads live tag values and queues new values
     * into virtualMetrics.
     */
    private final MetricsTagManager metricsTagManager;
    
    /**
     * One VirtualMetric per metric tag in metricTags, keyed by the same metric name.
     */
    private final VirtualMetrics virtualMetrics;

    /**
     * Not final because setMetricTags replaces the whole map; keyed by FilePublishMetric name.
     */
    private Map<String, FilesResourceMetric> metricTags;
    

    public FilesResource(TransmissionSettings settings, DecodedResource<TransmissionFilesResource> decodedResource) {

        TransmissionFilesResource config = decodedResource.config();
        
        this.settings = settings;
        this.name = decodedResource.name();
        this.enabled = decodedResource.enabled();
        // Null provider, folder and ID values become empty strings, so later path joins, equals
        // and hashCode never see null for them.
        this.tagProviderName =config.tagProvider() != null ? config.tagProvider(): "";
        this.tagFolderPath  =config.tagFolderPath() != null ? config.tagFolderPath(): "";
        this.enableAutoPublishing = config.enableAutoPublishing();

        this.fileScanRate = config.fileScanRate();
        this.fileScanRateTimeUnit = config.fileScanRateTimeUnit();
        
        this.groupID= config.groupId() != null ? config.groupId(): "";
        this.edgeNodeID =config.edgeNodeId()!= null ? config.edgeNodeId(): "";
        this.deviceID = config.deviceId() != null? config.deviceId(): "";

        this.messageSize = config.messageSize();
        this.messagePacingPeriod = config.messagePacingPeriod();
        this.messageAckTimeout = config.messageAckTimeout();
        this.numberRetries = config.numberRetries();
        this.submitBasicFileAttributes = config.submitBasicFileAttributes();

       
        // Order matters: virtualMetrics must exist before formMetricTags runs, because that method
        // adds a VirtualMetric for each tag it creates; if the order were swapped, it would
        // dereference a null field.
        metricsTagManager = new MetricsTagManager();
        virtualMetrics = new VirtualMetrics();
        metricTags = formMetricTags();

    }

    /**
     * Uses exactly the fields that equals compares, so equal resources hash alike; booleans
     * contribute 1231 or 1237, as Boolean.hashCode does, and the null checks matter only for
     * fileScanRateTimeUnit, since the strings are never null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (enabled ? 1231 : 1237);

        result = prime * result + ((tagFolderPath == null) ? 0 : tagFolderPath.hashCode());
        result = prime * result + ((tagProviderName == null) ? 0 : tagProviderName.hashCode());
        result = prime * result + (enableAutoPublishing ? 1231 : 1237);
        result = prime * result + fileScanRate;
        result = prime * result + ((fileScanRateTimeUnit == null) ? 0 : fileScanRateTimeUnit.hashCode());

        result = prime * result + ((deviceID == null) ? 0 : deviceID.hashCode());
        result = prime * result + ((edgeNodeID == null) ? 0 : edgeNodeID.hashCode());
        result = prime * result + ((groupID == null) ? 0 : groupID.hashCode());

        result = prime * result + messageSize;
        result = prime * result + messagePacingPeriod;
        result = prime * result + messageAckTimeout;
        result = prime * result + numberRetries;
        result = prime * result + (submitBasicFileAttributes ? 1231 : 1237);

        return result;
    }

    /**
     * Compares configuration only, so two instances built from the same resource config are equal
     * even though each has its own metric map, virtual metrics and listeners; the getClass check
     * means a subclass instance never equals a FilesResource.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FilesResource other = (FilesResource) obj;
        return Objects.equals(deviceID,other.deviceID)
                && Objects.equals(edgeNodeID,other.edgeNodeID)
                && Objects.equals(groupID,other.groupID)
                && Objects.equals(name,other.name)
                && Objects.equals(tagFolderPath,other.tagFolderPath)
                && Objects.equals(tagProviderName,other.tagProviderName)
                && Objects.equals(fileScanRateTimeUnit,other.fileScanRateTimeUnit)

                && (enabled == other.enabled)
                && (enableAutoPublishing == other.enableAutoPublishing)
                && (fileScanRate == other.fileScanRate)
                && (messageSize == other.messageSize)
                && (messagePacingPeriod == other.messagePacingPeriod)
                && (messageAckTimeout == other.messageAckTimeout)
                && (numberRetries == other.numberRetries)
                && (submitBasicFileAttributes == other.submitBasicFileAttributes)
        ;
    }

    @Override
    public String toString() {
        return String.format("%s: [name=%s, enabled=%b, tagProviderName=%s, tagFolderPath=%s, enableAutoPublishing=%b, fileScanRate=%d, fileScanRateTimeUnit=%s, "
                + "groupID=%s, edgeNodeID=%s, deviceID=%s, messageSize=%d, messagePacingPeriod=%d, messageAckTimeout=%d, "
                + "numberRetries=%d, submitBasicFileAttributes=%b]",
                getClass().getSimpleName(), name, enabled, tagProviderName, tagFolderPath, enableAutoPublishing, fileScanRate,
                fileScanRateTimeUnit, groupID, edgeNodeID, deviceID, messageSize, messagePacingPeriod,
                messageAckTimeout, numberRetries, submitBasicFileAttributes);
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
    public String getTagProviderName() {
        return tagProviderName;
    }
    /**
     * Adds a trailing "/" to a non-empty folder so a metric name can be joined straight onto it,
     * e.g. "Files/Line1" becomes "Files/Line1/"; an empty folder stays empty, which places the
     * metric tags at the provider root.
     */
    public String getTagFolderPath() {
        return tagFolderPath != null  && !tagFolderPath.isEmpty() ? StringUtils.join(tagFolderPath,"/") : tagFolderPath;
    }
    
    public String getFullPath() {
        // Goes through getTagFolderPath, so a non-empty folder ends in "/", but an empty folder
        // gives "[provider]" with no slash, unlike the static overload.
        return StringUtils.join("[",getTagProviderName(),"]", getTagFolderPath());
    }
    
    /**
     * Uses the raw folder and adds "/" only when it is missing: ("default", "Files") gives
     * "[default]Files/", and ("default", "") gives "[default]/".
     */
    public static String getFullPath(String providerName, String folderPath) {
        String fullPath = StringUtils.join("[",providerName,"]", folderPath);
        if (!fullPath.endsWith("/")) {
        	fullPath = StringUtils.join(fullPath,"/");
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
     * Returns the live map, not a copy, and setMetricTags later replaces it with a new map object.
     */
    public Map<String, FilesResourceMetric> getMetricTags() {
        return metricTags;
    }

    /**
     * False when the metric belongs to the other publishing mode, e.g. PUBLISH_FILE while auto
     * publishing is on.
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
     * Null when the name is not one of this mode's metrics.
     */
    public FilesResourceMetric getMetricTag(String metricName) {
    	return metricTags.get(metricName);
    }
  
    public MetricsTagManager getMetricsTagManager() {
		return metricsTagManager;
	}
    
    public VirtualMetrics getVirtualMetrics() {
		return virtualMetrics;
	}
    
    /**
     * Rebuilds the map and re-adds every VirtualMetric; addMetric replaces entries with the same
     * name, so any queued but undrained values are dropped.
     */
    public void setMetricTags() {
		this.metricTags = formMetricTags();
	}

    /**
     * Static union of both modes' tag names, 13 in all, while a single resource's map holds 11:
     * two mode-specific tags plus nine shared ones.
     */
    public static List<String> getAllPublishFileTagNames() {
        List<String> tagNames = new ArrayList<>();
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
     * Resets the file publisher: recreates or shuts down the auto publishing task, or cancels a one-off file publishing task.
     */
	public void resetFilePublisher() {
		
		logger.debug("Resetting the file publisher for {}", getName());
		
		// In auto mode the task is rebuilt or stopped; otherwise only a running one-off task is
		// cancelled, whatever the enabled flag.
		if (isEnableAutoPublishing()) {
			AutoPublishTaskManager autoPublishTaskManager = AutoPublishTaskManager.getInstance();
			if (enabled) {
				// Read from the live tag through the tag provider, not from the queued virtual
				// value.
				String folderPath = getMetricsTagManager().getPublishFilesFolder();
				// A null or empty folder, or a path that is not an existing directory, stops the
				// auto task instead of starting one.
				if (folderPath != null && !folderPath.isEmpty()) {
					File sourceFolder = new File(folderPath);
						if (sourceFolder.exists() && sourceFolder.isDirectory()) {
							// A fresh AutoPublisher bound to this resource and the folder is
							// handed to the manager with the configured scan rate.
							autoPublishTaskManager.reset(new AutoPublisher(settings, this, folderPath), getFileScanRate());
						} else {
							autoPublishTaskManager.shutdown(getName(), 2000L);
						}
				} else {
					autoPublishTaskManager.shutdown(getName(), 2000L);
				}
			} else {
				logger.warn("The {} is disabled in configuration, shutting the task down", getName());
				autoPublishTaskManager.shutdown(getName(), 2000L);
			}
		} else {
			FilePublishTaskManager filePublishTaskManager =  FilePublishTaskManager.getInstance();
			// Any running one-off task for this resource name is cancelled with TERMINATED as its
			// status.
			filePublishTaskManager.cancelTask(getName(), FilePublishStatus.TERMINATED);
		}
	}

	/**
	 * Shuts down the auto publishing task or cancels a one-off file publishing task.
	 */
	public void shutdownFilePublisher() {

		// Unlike resetFilePublisher, this never starts a task and ignores the enabled flag and the
		// folder tag.
		logger.debug("Shutting down the file publisher for {}", getName());
		
		if (isEnableAutoPublishing()) {
			AutoPublishTaskManager autoPublishTaskManager = AutoPublishTaskManager.getInstance();
			autoPublishTaskManager.shutdown(getName(), 2000L);
		} else {
			FilePublishTaskManager filePublishTaskManager =  FilePublishTaskManager.getInstance();
			filePublishTaskManager.cancelTask(getName(), FilePublishStatus.TERMINATED);
		}
	}

    /**
     * The publishing mode picks two mode-specific tags, and nine tags are added in both modes;
     * each tag gets a data type and an initial Good-quality value. Every tag is also registered in
     * virtualMetrics so its setter has a buffer. Only the folder, publish-file, file-path,
     * status-code and reset tags get change listeners.
     */
    private Map<String,FilesResourceMetric> formMetricTags(){
    	
        Map<String, FilesResourceMetric> pfTags = new HashMap<>();
        // Auto mode: a folder tag plus a file count; manual mode: a trigger boolean plus a file
        // path.
        if (enableAutoPublishing) {
        	
            FilesResourceMetric publishFilesFolderTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILES_FOLDER.getName(), DataType.String, new BasicQualifiedValue("", QualityCode.Good));
            publishFilesFolderTag.setTagChangeListener(new PublishFolderPathTagChangeListener(settings, this));
            pfTags.put(FilePublishMetric.PUBLISH_FILES_FOLDER.getName(), publishFilesFolderTag);
            virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILES_FOLDER));
                      
            // Starts at -1, as the remaining-retries tag does below.
            FilesResourceMetric filesToAutoPublishTag = new FilesResourceMetric(FilePublishMetric.FILES_TO_AUTO_PUBLISH.getName(), DataType.Int4, new BasicQualifiedValue(-1, QualityCode.Good));
            pfTags.put(FilePublishMetric.FILES_TO_AUTO_PUBLISH.getName(), filesToAutoPublishTag);
            virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.FILES_TO_AUTO_PUBLISH));

        } else {
            FilesResourceMetric publishFileTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE.getName(), DataType.Boolean, new BasicQualifiedValue(false, QualityCode.Good));
            publishFileTag.setTagChangeListener(new PublishFileTagChangeListener(settings, this));
            pfTags.put(FilePublishMetric.PUBLISH_FILE.getName(), publishFileTag);
            virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE));
            
            FilesResourceMetric publishFilePathTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_PATH.getName(), DataType.String, new BasicQualifiedValue("", QualityCode.Good));
            publishFilePathTag.setTagChangeListener(new PublishFilePathTagChangeListener(this));
            pfTags.put(FilePublishMetric.PUBLISH_FILE_PATH.getName(), publishFilePathTag);
            virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_PATH));
        }

        // The initial value is a long to match DataType.Int8; getPublishFileCount casts the tag
        // value to Long, so the two must stay consistent.
        FilesResourceMetric publishFileCountTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_COUNT.getName(), DataType.Int8, new BasicQualifiedValue(0L, QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_COUNT.getName(), publishFileCountTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_COUNT));
        
        FilesResourceMetric publishFileInTransitTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_IN_TRANSIT.getName(), DataType.String, new BasicQualifiedValue("N/A", QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_IN_TRANSIT.getName(), publishFileInTransitTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_IN_TRANSIT));        
       
        FilesResourceMetric lastPublishedFileTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_LAST_PUBLISHED.getName(), DataType.String, new BasicQualifiedValue("N/A", QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_LAST_PUBLISHED.getName(), lastPublishedFileTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_LAST_PUBLISHED));        

        // DataType.Int1 pairs with setPercentCompleted, which queues a byte.
        FilesResourceMetric publishFileProgressTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_PROGRESS.getName(), DataType.Int1, new BasicQualifiedValue(0, QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_PROGRESS.getName(), publishFileProgressTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_PROGRESS));
        
        FilesResourceMetric lastSeqNumberTag = new FilesResourceMetric(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED.getName(), DataType.Int4, new BasicQualifiedValue(0, QualityCode.Good));
        pfTags.put(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED.getName(), lastSeqNumberTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED));
        
        FilesResourceMetric remainingRetriesTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_REMAINING_RETRIES.getName(), DataType.Int4, new BasicQualifiedValue(-1, QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_REMAINING_RETRIES.getName(), remainingRetriesTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_REMAINING_RETRIES));

        FilesResourceMetric publishFileStatusTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_STATUS.getName(), DataType.String,  new BasicQualifiedValue("", QualityCode.Good));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_STATUS.getName(), publishFileStatusTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_STATUS));
        
        // Int4 here matches the Integer cast in getPublishOperationStatusCode.
        FilesResourceMetric publishFileStatusCodeTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_STATUS_CODE.getName(), DataType.Int4,  new BasicQualifiedValue(0, QualityCode.Good));
        publishFileStatusCodeTag.setTagChangeListener(new PublishFileStatusCodeTagChangeListener(this));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_STATUS_CODE.getName(), publishFileStatusCodeTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_STATUS_CODE));
        
        FilesResourceMetric resetTag = new FilesResourceMetric(FilePublishMetric.PUBLISH_FILE_RESET.getName(), DataType.Boolean, new BasicQualifiedValue(false, QualityCode.Good));
        resetTag.setTagChangeListener(new ResetTagChangeListener(this));
        pfTags.put(FilePublishMetric.PUBLISH_FILE_RESET.getName(), resetTag);
        virtualMetrics.addMetric(new VirtualMetric(FilePublishMetric.PUBLISH_FILE_RESET));

        return pfTags;
    }
    
    /**
     * Buffer for one metric's pending value: a null qualifiedValue means nothing is waiting. Reads
     * go through the volatile field, while writes and the drain in getMetricsToUpdate lock this
     * object. Constructors are private, so only code in FilesResource creates instances.
     */
    public class VirtualMetric {

    	private final FilePublishMetric metric;
    	private volatile QualifiedValue qualifiedValue;
    	
    	private VirtualMetric(FilePublishMetric metric) {
    		this.metric = metric;
    	}
    	
    	/**
    	 * Copy made during draining, so the returned snapshot keeps its value after the original
    	 * is set back to null.
    	 */
    	private VirtualMetric(VirtualMetric vMetric) {
    		
    		this.metric = vMetric.metric;
    		this.qualifiedValue = vMetric.qualifiedValue;
    	}
    	
    	public FilePublishMetric getMetric() {
			return metric;
		}
    	
    	public String getName() {
			return metric.getName();
		}
    	
    	public QualifiedValue getQualifiedValue() {
    		return qualifiedValue;
    	}
    
    	public synchronized void setQualifiedValue(QualifiedValue qualifiedValue) {
			this.qualifiedValue = qualifiedValue;
		}
    	
    }
    
    /**
     * Map from metric name to VirtualMetric; ConcurrentHashMap lets setters and the drain run from
     * different threads without locking the whole map.
     */
    public class VirtualMetrics {
    	
    	private Map<String, VirtualMetric> virtualMetricsMap = new ConcurrentHashMap<>();
    	
    	private VirtualMetrics() {
        }
    	
    	/**
    	 * For each metric, the copy and the clear happen while holding the same monitor that
    	 * setQualifiedValue uses. A value set at the same time therefore lands either before the
    	 * copy and is returned, or after the clear and stays for the next call. Only the latest
    	 * value between drains survives: progress set to 40 and then 60 comes back once as 60, and
    	 * the next call omits it unless it is set again. The list order follows map iteration.
    	 */
    	public List<VirtualMetric> getMetricsToUpdate() {
    		
    		List<VirtualMetric> metricsToUpdate = new ArrayList<>();
    		
    		for (Map.Entry<String, VirtualMetric> virtualMetricsEntry : virtualMetricsMap.entrySet()) {
    			
    			VirtualMetric vm =virtualMetricsEntry.getValue();

    			synchronized (vm) {
    			if (vm.qualifiedValue != null) {
    				
    				metricsToUpdate.add(new VirtualMetric(vm));
    				// setQualifiedValue is synchronized on vm, which is already held here; the
    				// monitor is reentrant.
    				vm.setQualifiedValue(null);
    			}
    			}
    		}
    		
    		return metricsToUpdate;
    	}
    	
    	/**
    	 * A metric with the same name replaces the earlier entry.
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
    	 * Metrics not registered for this mode are silently ignored, so setPublishFile does
    	 * nothing on an auto-publishing resource.
    	 */
    	public void updateMetric(FilePublishMetric filePublishMetric, QualifiedValue value) {
    		
    		if (hasMetric(filePublishMetric)) {
        		VirtualMetric vMetric =  getMetric(filePublishMetric);
        		vMetric.setQualifiedValue(value);
        	}
    		
    	}
    	
    }
    
    /**
     * Reads and writes are asymmetric: getters read the live tag, while setters only queue a
     * virtual value. A setter therefore does not change what a getter returns until the queued
     * value is drained and written by other code.
     */
    public class MetricsTagManager {
    	
    	protected boolean metricExists(FilePublishMetric metric) {
    		return getVirtualMetrics().hasMetric(metric);
    	}
    	
        /**
         * The tag must hold a Boolean; a null value fails on unboxing with NullPointerException,
         * and another type fails with ClassCastException.
         */
        public boolean getPublishFile() {
            return (Boolean)getTagValue(FilePublishMetric.PUBLISH_FILE).getValue();
        }

        public long getPublishFileCount() {
            return (Long)getTagValue(FilePublishMetric.PUBLISH_FILE_COUNT).getValue();
        }

        /**
         * Trims only non-null, non-empty values, so "  /data/in " becomes "/data/in", while null
         * and "" come back unchanged.
         */
        public String getPublishFilesFolder() {
        	String folder =  (String)getTagValue(FilePublishMetric.PUBLISH_FILES_FOLDER).getValue();
            return folder != null && !folder.isEmpty() ?  folder.trim() : folder;
        }

        public String getPublishFilePath() {
        	String path =  (String)getTagValue(FilePublishMetric.PUBLISH_FILE_PATH).getValue();
            return path != null && !path.isEmpty() ?  path.trim() : path;
        }

        public int getPublishOperationStatusCode() {
            return (Integer)getTagValue(FilePublishMetric.PUBLISH_FILE_STATUS_CODE).getValue();
        }


        /**
         * The path is the folder path with its trailing "/" plus the metric name, parsed with
         * parseSafe; the provider name is passed separately, not embedded in the path.
         */
        private QualifiedValue getTagValue(FilePublishMetric metric) {	
    		return TagUtils.getTagValue(settings.getContext(), 
    				FilesResource.this.getTagProviderName(), 
    				TagPathParser.parseSafe(StringUtils.join(getTagFolderPath(), metric.getName())));
    	}

        /**
         * This and the setters below only queue a Good-quality value in the metric's buffer; none
         * of them writes the tag itself.
         */
        protected void setLastPublishedFile(String value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_LAST_PUBLISHED, new BasicQualifiedValue(value, QualityCode.Good));
        }

    	protected void setLastPublishedSequenceNumber(int value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED, new BasicQualifiedValue(value, QualityCode.Good));
    	}
        
    	public void setRemainingRetries(int value) {
    		getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_REMAINING_RETRIES,new BasicQualifiedValue(value, QualityCode.Good));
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

        public void setPublishOperationStatus(String value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_STATUS, new BasicQualifiedValue(value, QualityCode.Good));
        }

        public void setPublishOperationStatusCode(int value) {
            getVirtualMetrics().updateMetric(FilePublishMetric.PUBLISH_FILE_STATUS_CODE, new BasicQualifiedValue(value, QualityCode.Good));
        }

        /**
         * Metrics missing from this mode's map are skipped. The two lists are filled in step, so
         * each path and value share an index; with no matches, an empty write is still issued.
         */
        public void resetMetrics(FilePublishMetric ... metrics) {
        	
            List<TagPath> tagPaths = new ArrayList<>();
            List<QualifiedValue> tagValues = new ArrayList<>();
            
            for (FilePublishMetric metric : metrics) {
            	
        		if (hasMetricTag(metric)) {
	            	tagPaths.add(TagUtils.getTagPath(getTagProviderName(), StringUtils.join(getTagFolderPath(), metric.getName())));
	                tagValues.add(getMetricTag(metric).getDefaultValue());
            	}
            }
            
            resetMetricTags(tagPaths, tagValues);
        }
        
        /**
         * Unlike the varargs overload, this does not check membership and writes every metric it
         * is given.
         */
        public void resetMetrics(List<FilesResourceMetric> metrics) {
            List<TagPath> tagPaths = new ArrayList<>();
            List<QualifiedValue> tagValues = new ArrayList<>();
            
            for (FilesResourceMetric metric : metrics) {
            	tagPaths.add(TagUtils.getTagPath(getTagProviderName(), StringUtils.join(getTagFolderPath(), metric.getName())));
            	tagValues.add(metric.getDefaultValue());
            }
            
            resetMetricTags(tagPaths, tagValues);
        }
        
        public void resetMetrics(){
        	
            List<TagPath> tagPaths = new ArrayList<>();
            List<QualifiedValue> tagValues = new ArrayList<>();
            
            // In manual mode all 11 tags are reset; in auto mode 10 are reset, because the folder
            // tag is left out.
            metricTags.values().forEach(metric-> {
            	//We are not resetting publishFilesFolder tag to preserve its value
            	if (!metric.getName().equals(FilePublishMetric.PUBLISH_FILES_FOLDER.getName())) {
	            	logger.trace("resetting the '{}' tag",metric.getName());
	            	tagPaths.add(TagUtils.getTagPath(getTagProviderName(), StringUtils.join(getTagFolderPath(), metric.getName())));
	            	tagValues.add(metric.getDefaultValue());
            	}
            });
            
            resetMetricTags(tagPaths, tagValues);
        }
        
        /**
         * Blocks on get() until the provider finishes the write, using the system security
         * context; the per-tag results in the future are discarded.
         */
        private void resetMetricTags(List<TagPath> tagPaths, List<QualifiedValue> tagValues) {
        	
        	
            try {
				settings
				.getContext()
				.getTagManager()
				.getTagProvider(getTagProviderName())
				.writeAsync(tagPaths, tagValues, SecurityContext.systemContext())
				.get();
			} catch (InterruptedException e) {
            	logger.error("Failed to reset metric tags, interrupted");
            	// Restores the interrupt flag so code higher on this thread can still see the
            	// interruption.
            	Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
            	// The failure is logged and not rethrown, so callers of resetMetrics get no sign
            	// that the write failed.
            	logger.error("Failed to reset metric tags", e);
			}
        }
    }
}

/*
 * Keeps an in-memory registry of record-generator configuration rows and gives each one a Boolean
 * trigger tag that it creates if needed, resets to false and subscribes to. Persistence callbacks
 * keep the registry in step with the database, and rows already stored are loaded at construction
 * and set up two seconds later on a single-threaded scheduler. When a subscribed trigger turns
 * true, every matching registry entry gets a Record built from the tag values under its folder,
 * optionally signed. After 500 ms that Record goes to TransmissionRecordListener as an edge-node
 * or device record, and the trigger is reset. The registry map, the list of subscribed paths and
 * the executor are shared by these paths, and shutdown unsubscribes every listed path and stops
 * the executor.
 */
package com.valsaria.mqtt.transmission.gateway.record.listener;

import com.valsaria.common.crypto.CryptoService;
import com.valsaria.common.crypto.HashingAlgorithm;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Record;
import com.valsaria.common.sparkplug.model.record.Value;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.util.IgnitionRecordUtils;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.RecordGeneratorRecord;
import com.valsaria.mqtt.transmission.gateway.record.HashingAlgorithmRecordEnumWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.config.BasicBoundPropertySet;
import com.inductiveautomation.ignition.common.config.BoundPropertySet;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.AccessRightsType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;

public class MTRecordsRecordListener implements IRecordListener<RecordGeneratorRecord> {
    
    private static Logger logger = LoggerFactory.getLogger(MTRecordsRecordListener.class.getName());
    /**
     * Leaf name of the trigger tag for records that do not override their trigger path; matching
     * also requires this exact name for such records.
     */
    private static final String PUBLISH_TAG_NAME = "Publish";
    /**
     * Name of the String field appended to a signed Record to hold the computed signature.
     */
    private static final String SIGNATURE_FIELD = "signature";
    
    /**
     * Each path passed to subscribeAsync, kept so shutdown can unsubscribe it. Nothing checks for
     * repeats, so a path subscribed on add and again on update appears twice.
     */
    private List<TagPath> subscribedPaths = new ArrayList<TagPath>();;
    private GatewayContext context;
    /**
     * Single-threaded, so the startup setup task and the delayed publish tasks run one at a time,
     * ordered by when they fall due.
     */
    private ScheduledThreadPoolExecutor executor;
    private MTRecordsMonitor mtRecordsMonitor;
    private PublishTagChangeListener publishTagChangeListener;
    private PersistenceInterface database;
    private TransmissionRecordListener transmissionRecordListener;
    
    /**
     * The order of assignments matters: database must be set before the monitor is built, because
     * the monitor's constructor queries it, and executor must exist before setupPublishTags
     * schedules on it.
     */
    public MTRecordsRecordListener(TransmissionSettings settings) {
        this.context = settings.getContext();
        this.executor = ThreadUtils.getNamedSingleScheduledThreadPoolExecutor("MTR-");
        this.database = context.getPersistenceInterface();
        // Loads and registers every stored row through the database field assigned just above.
        this.mtRecordsMonitor = new MTRecordsMonitor();        
        this.transmissionRecordListener = new TransmissionRecordListener(settings);
        // One listener instance serves every trigger subscription; it tells the records apart by
        // the event's tag path.
        this.publishTagChangeListener = new PublishTagChangeListener(transmissionRecordListener);
        // Processing of the rows loaded above is deferred two seconds on the executor rather than
        // done in the constructor.
        mtRecordsMonitor.setupPublishTags();
    }

    @Override
    public void recordUpdated(RecordGeneratorRecord record) {
        logger.debug("RecordGeneratorRecord record updated (Id={})", record.getId());
        if (mtRecordsMonitor.registerRecord(record)) {
            try {
                // Processes the stored MTRecord rather than the raw row, so the trigger path is
                // resolved from its null-to-empty normalised fields.
                processMTRecord(mtRecordsMonitor.getRecord(record.getId()));
            } catch (Exception e) {
                logger.error("Error processing RecordGeneratorRecord (Id={})", record.getId(), e);
            }
        } else {
            logger.error("Failed to register RecordGeneratorRecord (Id={}) with MTRecordMonitor", record.getId());
        }
    }

    @Override
    public void recordAdded(RecordGeneratorRecord record) {
        logger.debug("RecordGeneratorRecord record added (Id={})", record.getId());
        if (mtRecordsMonitor.registerRecord(record)) {
            try {
                processMTRecord(mtRecordsMonitor.getRecord(record.getId()));
            } catch (Exception e) {
                logger.error("Error processing RecordGeneratorRecord (Id={})", record.getId(), e);
            }
        } else {
            logger.error("Failed to register RecordGeneratorRecord (Id={}) with MTRecordMonitor", record.getId());
        }
    }

    @Override
    public void recordDeleted(KeyValue key) {
        Long id = key.getAsLong();
        logger.debug("RecordGeneratorRecord record deleted (Id={})", id);
        boolean status = mtRecordsMonitor.unregisterRecord(id);
        logger.trace("RecordGeneratorRecord (Id={}) is unregistered, status={}", id, status);
    }
    
    /**
     * Resolves provider, folder and leaf for the trigger tag, then either resets an existing
     * Boolean tag or creates a new one, and subscribes in both cases. Example without override:
     * provider "default" and folder "Line1" give "default", "Line1/" and "Publish", so the trigger
     * is "[default]Line1/Publish".
     */
    private void processMTRecord(MTRecord record) throws Exception {       
        String tagProviderName = getPublishTagProviderName(record);
        String tagFolderPath = getPathToPublishTag(record);
        String leafTagName = getPublishLeafTag(record);
        logger.trace("Processing MTRecord with [{}]{}{}", tagProviderName, tagFolderPath, leafTagName);         
        // A tag with the right name but another data type counts as missing, so the create path is
        // taken for it.
        if (tagExists(leafTagName, tagProviderName, tagFolderPath, DataType.Boolean)) {
            resetPublishTag(tagProviderName, tagFolderPath, leafTagName);
            subscribePublishTagChangeListener(tagProviderName, tagFolderPath, leafTagName);
        } else {
            createPublishTag(tagProviderName, tagFolderPath, leafTagName);
        }
    }
    
    /**
     * The overload called here logs and returns on a configuration error instead of throwing, so
     * the subscription below also happens in that case.
     */
    private void createPublishTag(String tagProviderName, String tagFolderPath, String leafTagName) throws Exception {  
        try {
            createPublishTag(leafTagName, tagProviderName, tagFolderPath, DataType.Boolean, Boolean.FALSE);
        } catch (Exception e) {
            throw new Exception("Failed to create the 'Publish' tag for tagProviderName=" + tagProviderName + " and tagFolderPath=" + tagFolderPath, e);
        }
        subscribePublishTagChangeListener(tagProviderName, tagFolderPath, leafTagName);
    }
    
    /**
     * The folder already ends in "/" or is empty, so the path is joined straight to the leaf.
     * Example: "Line1/" plus "Publish" gives "Line1/Publish".
     */
    private void resetPublishTag(String tagProviderName, String tagFolderPath, String leafTagName) throws Exception {
        try {
            logger.trace("Resetting the Publish tag: [{}]{}{}", tagProviderName, tagFolderPath, leafTagName);
            // Writing false with Good quality leaves the trigger armed for the next true.
            TagUtils.setTagValue(context, tagProviderName, StringUtils.join(new String[] {tagFolderPath, leafTagName}), new BasicQualifiedValue(Boolean.FALSE, QualityCode.Good));
        } catch (Exception e) {
            throw new Exception("Failed to reset the 'Publish' tag for tagProviderName=" + tagProviderName + " and tagFolderPath=" + tagFolderPath, e);
        } 
    }
    
    
    
    /**
     * Uses one of two routes. For the one provider name matched by the literal below, the tag is
     * configured directly on that provider, cast to ManagedTagProvider, with the given value. For
     * any other provider, a new read/write Boolean tag configuration holding false is saved
     * through TagUtils. The data-type argument is only logged.
     */
    private void createPublishTag(String leafTagName, String tagProviderName, String tagFolderPath, DataType tagDataType, Object value) throws Exception {
        TagPath tagPath = TagUtils.getTagPath(tagProviderName, tagFolderPath);
        TagProvider tagProvider = context.getTagManager().getTagProvider(tagProviderName);
    	try {
	    	// The cast below depends on this named provider being a ManagedTagProvider.
	    	if ("MQTT Transmission".equals(tagProviderName)) {
	    		String fullTagPath = StringUtils.join(new String[] {tagPath.toStringFull(), "/", leafTagName});
	    		logger.trace("Creating new tag at {}", fullTagPath);
	    		BoundPropertySet boundPropertySet = new BasicBoundPropertySet();
	    		boundPropertySet.set(WellKnownTagProps.DataType, DataType.Boolean);
	    		QualifiedValue qualifiedValue = new BasicQualifiedValue(value, QualityCode.Good);
	    		boundPropertySet.set(WellKnownTagProps.Value, qualifiedValue);
	    		((ManagedTagProvider) tagProvider).configureTag(fullTagPath, boundPropertySet);
	    	} else {
				TagConfiguration tagConfig = BasicTagConfiguration.createNew(TagPathParser.parseSafe(tagProviderName, 
						StringUtils.join(new String[] {tagFolderPath, "/", leafTagName})));  
				tagConfig.set(WellKnownTagProps.DataType, DataType.Boolean);
				tagConfig.set(WellKnownTagProps.Value, new BasicQualifiedValue(Boolean.FALSE));
				tagConfig.set(WellKnownTagProps.AccessRights, AccessRightsType.Read_Write);
				TagUtils.configureTag(context, tagProviderName, tagConfig, true);
	    	}
    	} catch (Exception e) {
    		// Errors are logged and swallowed here, so callers carry on as though the tag were
    		// created.
    		logger.error("Failed to configure publish tag for the record", e);
    		return;
    	}
		logger.trace("createTag() :: Created the {} tag of type {} in the {}", leafTagName, tagDataType, tagFolderPath);
    }
    
    
    /**
     * Looks up the configuration at folder + "/" + name, and returns true only when it exists, its
     * name equals tagName and its DataType equals the requested type.
     */
    private boolean tagExists(String tagName, String tagProviderName, String tagFolderPath, DataType tagDataType) {
		boolean ret = false;
		TagConfiguration tagConfiguration = TagUtils.getTagConfiguration(context, tagProviderName, 
				TagUtils.getTagPath(tagProviderName, StringUtils.join(new String[] {tagFolderPath, "/", tagName})));
		if ((tagConfiguration != null) && (tagConfiguration.getName().equals(tagName)) && 
				tagConfiguration.getOrDefault(WellKnownTagProps.DataType) == tagDataType) { 
			logger.trace("tagExists() :: The {} tag of type {} already exists in the {}", tagConfiguration.getName(), tagDataType, tagFolderPath);
			ret = true;
		} else {
			logger.trace("tagExists() :: The {} tag of type {} doesn't exists in the {}", tagName, tagDataType, tagFolderPath);
		}
		return ret;
	}
    
    /**
     * With override, the provider is the bracketed source of the override path:
     * "[default]Line1/Go" gives "default". Without it, or if parsing throws, the record's own
     * provider is used.
     */
    private String getPublishTagProviderName(MTRecord record) {
        try {
            if (record.isOverridePublishTag()) {
            	return TagPathParser.parse(record.getPublishTagPath()).getSource();
            }
            return record.getTagProviderName();
        } catch (Exception e) {
            logger.error("Failed to handle Record Override Publish Path - reverting to default path", e);
        }
        return record.getTagProviderName();
    }
    
    /**
     * With override, returns the partial path up to and including its last "/":
     * "[default]Line1/Sub/Go" gives "Line1/Sub/", and a path with no "/" gives "". Without
     * override, returns the record folder followed by "/".
     */
    private String getPathToPublishTag(MTRecord record) {
    	try {
            if (record.isOverridePublishTag()) {
            	String partialTagPath = TagPathParser.parse(record.getPublishTagPath()).toStringPartial();
            	if (partialTagPath.contains("/")) {
            		return partialTagPath.substring(0, partialTagPath.lastIndexOf("/") + 1);
            	}
            	return "";
            } else {
            	return StringUtils.join(new String[] {record.getTagFolderPath(), "/"});
            }
        } catch (Exception e) {
            logger.error("Failed to handle Record Override Publish Path - reverting to default path", e);
        }
        return record.getTagProviderName();
    }
    
    /**
     * With override, returns the last path component: "[default]Line1/Sub/Go" gives "Go".
     * Otherwise returns the fixed "Publish" name.
     */
    private String getPublishLeafTag(MTRecord record) {
    	try {
            if (!record.isOverridePublishTag()) {
            	return PUBLISH_TAG_NAME;
            } 
        	return TagPathParser.parse(record.getPublishTagPath()).getLastPathComponent();
        } catch (Exception e) {
            logger.error("Failed to handle Record Override Publish Path - reverting to default path", e);
        }
        return record.getTagProviderName();
    }
    
    private void subscribePublishTagChangeListener(String tagProviderName, String tagFolderPath, String leafTagName) {
    	// Folder and leaf are joined with no separator, because the folder from the helpers above
    	// already ends in "/" or is empty.
    	TagPath tagPath = TagUtils.getTagPath(tagProviderName, StringUtils.join(new String[] {tagFolderPath, leafTagName}));
        logger.debug("Subscribing to change events on {}", tagPath.toStringFull());
        context.getTagManager().subscribeAsync(tagPath, publishTagChangeListener);
        subscribedPaths.add(tagPath);
    }
    
    /**
     * Turns a true value on any subscribed trigger into one delayed publish per matching registry
     * entry.
     */
    private class PublishTagChangeListener implements TagChangeListener {
        
        private TransmissionRecordListener listener;
        
        private PublishTagChangeListener(TransmissionRecordListener recordListener) {
            this.listener = recordListener;
        }
        @Override
        public void tagChanged(TagChangeEvent event) {
            logger.trace("Tag Change Event: {} in tag {}", event, event.getTagPath());
            // The warning below covers only a null event or path; null values are skipped without
            // logging.
            if (event != null && event.getTagPath() != null) {
                if (event.getValue() != null && event.getValue().getValue() != null) {
                    // unless the value is true, we don't care
                    if (!((Boolean)event.getValue().getValue())) {
                        return;
                    }
                    // The value's timestamp becomes the Record timestamp, so it reflects when the
                    // trigger was set, not when the Record is sent.
                    Date timestamp = event.getValue().getTimestamp();
                    TagPath eventTagPath = event.getTagPath();
                    String tagProviderName = TagUtils.getTagProviderName(eventTagPath);
                    // A trigger at the provider root has an empty parent path and gets folder "",
                    // which matches override paths of the form "[provider]leaf".
                    boolean pathIsEmpty = 
                    		(eventTagPath.getParentPath().toStringPartial() == null) ||
                    		(eventTagPath.getParentPath().toStringPartial().trim().isEmpty());
                    // Rebuilds the same provider, folder and leaf shape that processMTRecord used.
                    // Example: "[default]Line1/Publish" gives "default", "Line1/" and "Publish".
                    String folderPath = pathIsEmpty ? "" : StringUtils.join(new String[] {eventTagPath.getParentPath().toStringPartial(), "/"});
                    String leafTagName = event.getTagPath().getItemName();

                    logger.trace("Looking for matches on tag path: [{}]{}{}", tagProviderName, folderPath, leafTagName);
                    
                    TagProvider tagProvider = TransmissionSettings.getInstance().getContext().getTagManager().getTagProvider(tagProviderName);
                    
                    // Several entries can match one trigger, and each is built and sent
                    // separately.
                    List<MTRecord> matchingRecords = mtRecordsMonitor.getMatchingRecords(tagProviderName, 
                            folderPath, leafTagName);
                    
                    matchingRecords.forEach(match -> {
                        TagPath recordTagPath = null;

                    	try {
							logger.trace("Found matching record: {}", match);
							// The folder whose tags become fields comes from the record's own
							// provider and folder, whatever the location of an overridden trigger
							// tag.
							recordTagPath = TagPathParser.parse(match.getTagProviderName(), match.getTagFolderPath());
						} catch (Exception e) {
							logger.error("Failed to create record", e);
							return;
						}
                        
                        
                        // createRecord returns null if building fails. The scheduled task then
                        // sends nothing but still resets the Publish tag.
                        Record record = createRecord(tagProvider, recordTagPath, match.isOverridePublishTag(), 
                        		leafTagName, match.getRecordType(), timestamp, match.isEnableSignature(), match.getCryptoService(), 
                        		match.getSignaturePassword());
                        
                        // The Record is built on the event thread right away, but sending and the
                        // reset are deferred 500 ms on the executor. When several entries match,
                        // each task resets the same trigger.
                        executor.schedule(() -> {
                            logger.trace("Checking for match: {}", match);
                            if (record == null) {
                                logger.error("Failed to create the record for {}", eventTagPath);
                            } else if (match.getDeviceID().isEmpty()) {
                                logger.debug("Handling Edge Node Record or type {}", record.getType());
                                this.listener.handleEdgeNodeRecord(match.getGroupID(), match.getEdgeNodeID(), record);
                            } else {
                                logger.debug("Handling TransmissionDevice Record or type {}", record.getType());
                                this.listener.handleDeviceRecord(match.getGroupID(), match.getEdgeNodeID(), match.getDeviceID(), record);
                            }
                            try {
                                logger.trace("Resetting tag '[{}]{}{}' to false", tagProviderName, folderPath, leafTagName);
                                // The reset runs even when the Record is null or sending failed,
                                // so the trigger always returns to false and can fire again.
                                resetPublishTag(tagProviderName, folderPath, leafTagName);
                            } catch (Exception e) {
                                logger.error("Failed to reset the 'Publish' tag for {}", eventTagPath, e);
                            }
                            logger.debug("Finished resetting 'Publish' tag for {}", eventTagPath);
                        }, 500, TimeUnit.MILLISECONDS);
                    });
                }
            } else {
                logger.warn("This was not a Publish trigger: {}", event);
            }
        }
        
        @Override
        public SecurityContext getSecurityContext() {
            // Subscriptions run with the system security context, not a user's.
            return SecurityContext.systemContext();
        }
        
        /**
         * Walks the folder's tag configurations recursively and adds a Field for each tag except
         * those named like the trigger leaf. It then signs the Record if enabled, and returns null
         * if any step outside the signature throws.
         */
        private Record createRecord(TagProvider tagProvider, TagPath tagPath, boolean isOverridePublishTag, 
        		String leafTagName, String recordType, Date timestamp, boolean signatureEnabled, CryptoService cryptoService, String signaturePassword) {
        	try {
	        	logger.trace("Creating Record using path: {}", tagPath.toStringFull());
	        	
	        	Record.RecordBuilder recordBuilder = new Record.RecordBuilder(recordType, timestamp);

	        	List<TagConfiguration> tagConfigurations = TagUtils.getTagConfigsRecursive(TransmissionSettings.getInstance().getContext(), tagPath, true); 
	        	tagConfigurations.forEach(tagConfiguration -> {
	                logger.trace("Found tag configuration: {}", tagConfiguration.getName());
	        		// The skip goes by name only, so any tag in the subtree named like the trigger
	        		// leaf is left out, not just the trigger itself.
	        		if (!tagConfiguration.getName().equals(leafTagName)) {
	    				BasicType tagDataType = IgnitionRecordUtils.fromIgnitionDataType(tagConfiguration.getOrDefault(WellKnownTagProps.DataType));
	    				// Memory tags carry their value in the configuration. When it is missing,
	    				// the live value is read from the tag path below.
	    				QualifiedValue qualifiedValue = tagConfiguration.getOrDefault(WellKnownTagProps.Value);	    				
	    				
	    				if (qualifiedValue == null) {
	    					logger.debug("Getting value for a non-memory tag from {} and {}", tagPath.getSource(), tagConfiguration.getPath());
		    				qualifiedValue = TagUtils.getTagValue(context, tagPath.getSource(),  tagConfiguration.getPath());
	    				}
	    				
			    		// Tags whose Ignition type has no record type mapping, or that yield no
			    		// QualifiedValue, are left out.
			    		if((tagDataType != null) && (qualifiedValue != null)) {
			    			Object ignitionValue = qualifiedValue.getValue();
			    			Object value = null;
			    			
			    			// A null raw value still produces a field, with a null Value.
			    			if (ignitionValue != null) {
					            // Have to check for DataType.DataSet here - if so then convert to a dataset otherwise typecast
					            value = tagConfiguration.getOrDefault(WellKnownTagProps.DataType) == DataType.DataSet ?
					            		SparkplugUtils.convertFromIgnitionDataset((Dataset) ignitionValue) :
					                    TypeUtilities.coerce(ignitionValue, tagDataType.getClazz());
			    			}
			    			
			    			logger.trace("createRecord() :: Creating Field builder for Tag: {}, dataType: {} "
									+ "and value {} with value class: {}", tagConfiguration.getName(), tagDataType, qualifiedValue.getValue(), 
											(value != null ? value.getClass().toString() : "null"));
			    			
			                // Fields are named by tag name, not full path, so same-named tags in
			                // different subfolders become separate fields with the same name.
			                Field.FieldBuilder fieldBuilder = new Field.FieldBuilder(tagConfiguration.getName(), new Value(tagDataType, value));
							recordBuilder.field(fieldBuilder.createField());
			    		} else {
			    			logger.trace("Not including tag value for {}", tagConfiguration);
			    		}
	        		}
	        	});
	        	
	        	// Build the record from the collected fields
	        	Record record = recordBuilder.createRecord();
	        	
	        	// Add a digital signature if enabled
	        	if(signatureEnabled) {
	        		// The signature covers the JSON of the Record converted to a metric before the
	        		// signature field is added. On failure the error is logged and the Record is
	        		// sent unsigned.
	        		try {
	                    logger.debug("Adding digital signature to Record from path {}", tagPath.toStringFull());
	                    String jsonMetric = new ObjectMapper().writeValueAsString(RecordUtils.recordToMetric(record));
	                    String digitalSignature = cryptoService.computeSignature(signaturePassword, jsonMetric);
	                    record.addField(Field.newField(SIGNATURE_FIELD, BasicType.String, digitalSignature));
	                } catch(Exception e) {
	                    logger.error("Error creating digital signature for Record from path {}", tagPath.toStringFull(), e);
	                }
	        	}
	        	
	        	return record;
        	} catch (Exception e) {
        		logger.error("Failed to create the record {}", e);
        	}
        	return null;
        }
    }
    
    /**
     * Unsubscribes each recorded path one at a time, empties the list and stops the executor
     * through ThreadUtils.
     */
    public void shutdown() {
        subscribedPaths.forEach(path -> {
            logger.debug("Unsubscribing 'Publish' TagChangeListener from TagPath {}", path);
            context.getTagManager().unsubscribeAsync(Arrays.asList(path), Arrays.asList(publishTagChangeListener));
        });
        subscribedPaths.clear();
        ThreadUtils.shutdownExecutorNow(executor);
        executor = null;
    }
    
    /**
     * Registry of configurations keyed by persistence id, read from the constructor, persistence
     * callbacks, the tag listener and the setup task.
     */
    private class MTRecordsMonitor {
        
        private Map<Long, MTRecord> mMTRecords = new HashMap<Long,MTRecord>();
        
        /**
         * Registers every stored row, and a row equal in configuration to one loaded earlier is
         * skipped.
         */
        private MTRecordsMonitor() {
            List<RecordGeneratorRecord> lMTRecords = queryMTRecords();
            lMTRecords.forEach(record -> {
                registerRecord(record);
            });
        }
        
        /**
         * Scans every stored value, including the entry for this same id, and refuses the record
         * if any is equal. Otherwise it puts the record under its id, replacing any older version.
         */
        private boolean registerRecord(RecordGeneratorRecord record) {
            boolean status = true;
            MTRecord mtRecord = new MTRecord(record);
            Collection<MTRecord> mMTRecordsValues = mMTRecords.values();
            for (MTRecord value : mMTRecordsValues) {
                if (value.equals(mtRecord)) {
                    status = false;
                    break;
                }
            }
            
            if (status) {
                mMTRecords.put(record.getId(), mtRecord);
            }
            
            logger.trace("registerRecord() :: record {} is registered (status={})", mtRecord, status);
            return status;
        }
        
        /**
         * True only when an entry existed for the id.
         */
        private boolean unregisterRecord(Long id) {
            return mMTRecords.remove(id) == null ? false : true;
        }
        
        private MTRecord getRecord(Long id) {
            return mMTRecords.get(id);
        }
        
        /**
         * Linear scan of all entries, so each trigger event costs time in proportion to the number
         * of rows.
         */
        private List<MTRecord> getMatchingRecords(String tagProviderName, String tagFolderPath, String tagName) {
            List<MTRecord> matchingRecords = new ArrayList<MTRecord>();
            Collection<MTRecord> mMTRecordsValues = mMTRecords.values();
            mMTRecordsValues.forEach(mtRecordsRecord -> {
                logger.trace("Trying to match [{}]{}{}", tagProviderName, tagFolderPath, tagName);
            	// A record matches in two ways. The first is when it does not override its Publish
            	// tag, the leaf is "Publish", and its provider and its folder plus "/" equal the
            	// event's provider and folder. The second is when its override path equals
            	// "[provider]folder/leaf". For example, "[default]Line1/Publish" matches provider
            	// "default", folder "Line1/" and leaf "Publish".
            	if ((!mtRecordsRecord.isOverridePublishTag() && PUBLISH_TAG_NAME.equals(tagName) &&
            			mtRecordsRecord.getTagProviderName().equals(tagProviderName) &&
            			StringUtils.join(new String[] {mtRecordsRecord.getTagFolderPath(), "/"}).equals(tagFolderPath)) ||
        				(mtRecordsRecord.getPublishTagPath() != null && !mtRecordsRecord.getPublishTagPath().isEmpty() &&
        					!tagName.isEmpty() && mtRecordsRecord.getPublishTagPath().equals(StringUtils.join(new String[] {"[",tagProviderName,"]",tagFolderPath,tagName})))) {
                    matchingRecords.add(mtRecordsRecord);
                }
            });
            return matchingRecords;
        }
        
        /**
         * Reads every row of the record-generator table with no filter.
         */
        private List<RecordGeneratorRecord> queryMTRecords() {
            SQuery<RecordGeneratorRecord> recordsQuery = new SQuery<RecordGeneratorRecord>(RecordGeneratorRecord.META);
            return database.query(recordsQuery);
        }
        
        /**
         * Runs two seconds after construction on the executor, processing whatever is in the
         * registry at that moment; a failing entry is logged without stopping the rest.
         */
        private void setupPublishTags() {
            executor.schedule(() -> {
                Collection<MTRecord> mMTRecordsValues = mMTRecords.values();
                mMTRecordsValues.forEach(mtRecord -> {
                    try {
                        processMTRecord(mtRecord);
                    } catch (Exception e) {
                        logger.error("Failed to setup the 'Publish' tag in the {}", mtRecord.getTagFolderPath(), e);
                    }
                });
            }, 2, TimeUnit.SECONDS);
        }

    }
    
    
    /**
     * Snapshot of one configuration row with null strings turned into "". The signature settings
     * are filled only when signing is enabled and stay null otherwise.
     */
    private class MTRecord {


        private String  tagProviderName;
        private String  tagFolderPath;
        private String  recordType;
        private String  groupID;
        private String  edgeNodeID;
        private String  deviceID;
        private boolean overridePublishTag;
        private String	publishTagPath;
        private boolean enableSignature;
        private HashingAlgorithm algorithm;
        private String signaturePassword;
        private CryptoService cryptoService;

        
        private MTRecord(RecordGeneratorRecord record) {
            this.tagProviderName =      record.getTagProvider() != null ? record.getTagProvider() : "";
            this.tagFolderPath =        record.getTagFolderPath() != null ? record.getTagFolderPath() : "";
            this.recordType =           record.getRecordType() != null ? record.getRecordType() : "";
            this.groupID =              record.getGroupID() != null ? record.getGroupID() : "";
            this.edgeNodeID =           record.getEdgeNodeID() != null ? record.getEdgeNodeID() : "";
            this.deviceID =             record.getDeviceID() != null ? record.getDeviceID() : "";
            this.overridePublishTag =   record.getOverridePublishTag();
            this.publishTagPath =       record.getPublishTagPath() != null ? record.getPublishTagPath() : "";
            this.enableSignature = 		record.getEnableSignature();
            // The algorithm, password and CryptoService are looked up only for signed records.
            if(enableSignature) {
            	this.algorithm =    		HashingAlgorithmRecordEnumWrapper.toHashingAlgorithm(record.getHashingAlgorithm());
            	this.signaturePassword = 	record.getSignaturePassword();
            	this.cryptoService = 		CryptoService.createService(algorithm);
            }
        }


		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((algorithm == null) ? 0 : algorithm.hashCode());
			result = prime * result + ((deviceID == null) ? 0 : deviceID.hashCode());
			result = prime * result + ((edgeNodeID == null) ? 0 : edgeNodeID.hashCode());
			result = prime * result + (enableSignature ? 1231 : 1237);
			result = prime * result + ((groupID == null) ? 0 : groupID.hashCode());
			result = prime * result + (overridePublishTag ? 1231 : 1237);
			result = prime * result + ((publishTagPath == null) ? 0 : publishTagPath.hashCode());
			result = prime * result + ((recordType == null) ? 0 : recordType.hashCode());
			result = prime * result + ((signaturePassword == null) ? 0 : signaturePassword.hashCode());
			result = prime * result + ((tagFolderPath == null) ? 0 : tagFolderPath.hashCode());
			result = prime * result + ((tagProviderName == null) ? 0 : tagProviderName.hashCode());
			return result;
		}


		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MTRecord other = (MTRecord) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (algorithm != other.algorithm)
				return false;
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
			if (enableSignature != other.enableSignature)
				return false;
			if (groupID == null) {
				if (other.groupID != null)
					return false;
			} else if (!groupID.equals(other.groupID))
				return false;
			if (overridePublishTag != other.overridePublishTag)
				return false;
			if (publishTagPath == null) {
				if (other.publishTagPath != null)
					return false;
			} else if (!publishTagPath.equals(other.publishTagPath))
				return false;
			if (recordType == null) {
				if (other.recordType != null)
					return false;
			} else if (!recordType.equals(other.recordType))
				return false;
			if (signaturePassword == null) {
				if (other.signaturePassword != null)
					return false;
			} else if (!signaturePassword.equals(other.signaturePassword))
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
			return true;
		}

		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("MTRecord [tagProviderName=");
			builder.append(tagProviderName);
			builder.append(", tagFolderPath=");
			builder.append(tagFolderPath);
			builder.append(", recordType=");
			builder.append(recordType);
			builder.append(", groupID=");
			builder.append(groupID);
			builder.append(", edgeNodeID=");
			builder.append(edgeNodeID);
			builder.append(", deviceID=");
			builder.append(deviceID);
			builder.append(", overridePublishTag=");
			builder.append(overridePublishTag);
			builder.append(", publishTagPath=");
			builder.append(publishTagPath);
			builder.append(", enableSignature=");
			builder.append(enableSignature);
			builder.append(", algorithm=");
			builder.append(algorithm);
			builder.append(", signaturePassword=");
			builder.append("******");
			builder.append(", cryptoService=");
			builder.append("******");
			builder.append("]");
			return builder.toString();
		}


        private String getTagProviderName() {
            return tagProviderName;
        }

        private String getTagFolderPath() {
            return tagFolderPath;
        }

        private String getRecordType() {
            return recordType;
        }

        private String getGroupID() {
            return groupID;
        }

        private String getEdgeNodeID() {
            return edgeNodeID;
        }
        
        private String getDeviceID() {
            return deviceID;
        }
        
        private boolean isOverridePublishTag() {
        	return overridePublishTag;
        }
        
        private String getPublishTagPath() {
            return publishTagPath;
        }
        
        /**
         * Gives equals and hashCode the enclosing listener instance to compare.
         */
        private MTRecordsRecordListener getOuterType() {
            return MTRecordsRecordListener.this;
        }


		public boolean isEnableSignature() {
			return enableSignature;
		}


		public HashingAlgorithm getAlgorithm() {
			return algorithm;
		}


		public String getSignaturePassword() {
			return signaturePassword;
		}

		public CryptoService getCryptoService() {
			return cryptoService;
		}

    }


}

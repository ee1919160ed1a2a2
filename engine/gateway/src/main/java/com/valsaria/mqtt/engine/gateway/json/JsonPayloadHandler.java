/*
 * Turns JSON MQTT payloads into Ignition tags under a configured namespace. The topic, after
 * character conversion, is wrapped with the optional root folder and tag name to form a base path.
 * The parsed JSON is then walked recursively, with object keys and array indexes becoming path
 * segments and each scalar becoming one tag. Each scalar is queued either as a value update for a
 * path the shared tag cache already knows or as a new tag configuration with its first value.
 * writeTags then saves new configurations, optionally registers write handlers, writes all values
 * and notifies the latch handler, and the queues are emptied after every payload.
 */
package com.valsaria.mqtt.engine.gateway.json;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.LatchHandler;
import com.valsaria.mqtt.engine.gateway.model.EngineEdgeNode;
import com.valsaria.mqtt.engine.gateway.model.EnginePayloadHandler;
import com.valsaria.mqtt.engine.gateway.model.StringTagCache;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.util.StringConversionUtils;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.CollisionPolicy;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The payload handler handles JSON MQTT messages and creates or updates tags in Ignition
 * based on the topic names and the JSON content received.
 *
 */
public class JsonPayloadHandler implements EnginePayloadHandler {

    private static Logger logger = LoggerFactory.getLogger(JsonPayloadHandler.class.getName());   
    
    /**
     * Provider used for value writes and write handler registration, fetched once from engine
     * settings at construction.
     */
    private final ManagedTagProvider managedTagProvider;

    /**
     * Root folder and tag name wrap the topic when the base path is formed; getRootFolder and
     * getTagName turn null or empty values into nothing.
     */
    private String rootFolder = null;   
    private String tagName = null;
    /**
     * Key under which created paths are recorded in StringTagCache, and the value getNamespace
     * returns.
     */
    private String namespaceName = null;
    /**
     * When false, new tags are created read-only and no write handlers are registered.
     */
    private boolean areTagsWritable = false;
    
    /**
     * Parallel lists for tags created by the current payload: index i of each holds the
     * configuration, path and first value of the same tag.
     */
    private List<TagConfiguration> tagConfigs;
    private List<TagPath> tagConfigPaths;
    private List<QualifiedValue> tagConfigValues;
    
    /**
     * Parallel lists for tags that already exist; index i pairs a path with its new value.
     */
    private List<TagPath> updatePaths;
    private List<QualifiedValue> updateValues;

    private final LatchHandler latchHandler;
    private final Map<Integer, NamespaceConvertRecord> characterConversions;
    
    /**
     * @param record the custom namespace settings (root folder, tag name, name, writable tags)
     * @param latchHandler the handler notified after tag value updates, may be null
     * @param characterConversions the character conversions applied to topics and tag paths
     */
    public JsonPayloadHandler(CustomNamespaceRecord record, LatchHandler latchHandler, Map<Integer, NamespaceConvertRecord> characterConversions) {
        this.managedTagProvider = EngineSettings.getInstance().getManagedTagProvider();
        this.rootFolder = record.getRootFolder();
        this.tagName = record.getTagName();
        this.namespaceName = record.getName();
        this.areTagsWritable = record.getWritableTags();
        this.tagConfigs = new ArrayList<>();
        this.tagConfigPaths = new ArrayList<>();
        this.tagConfigValues = new ArrayList<>();
        this.updatePaths = new ArrayList<>();
        this.updateValues = new ArrayList<>();
        this.latchHandler = latchHandler;
        this.characterConversions = characterConversions;
    }
       
    @Override
    public void handlePayload(String topic, String[] splitTopic, MqttMessage mqttMessage, MqttServerName mqttServerName,
            MqttClientId mqttClientId) throws Exception {

        // Any failure, including a JSON parse error, is logged here and not thrown to the caller,
        // and the finally block still empties every pending list so a failed payload cannot carry
        // queued tags into the next one.
        try {
            // Set the full tag path
            topic = StringConversionUtils.convert(topic, characterConversions, false, null);
            // Example: root folder "Custom", topic "plant/line1" and tag name "data" give
            // "Custom/plant/line1/data"; with both settings empty the path is just the topic.
            String topicPath = new StringBuilder(getRootFolder()).append(topic).append(getTagName()).toString();
            // A new mapper per payload; leading zeros are accepted, so a number written as 007
            // parses as 7 and does not fail.
            ObjectMapper mapper = JsonMapper.builder()
                    .enable(JsonReadFeature.ALLOW_LEADING_ZEROS_FOR_NUMBERS)
                    .build();
            logger.trace("JSON payload (pre-parse) for Tag '{}' is {}", topicPath, new String(mqttMessage.getPayload()));
            // Parsing into Object yields Maps for JSON objects, Lists for arrays and boxed
            // Strings, numbers and Booleans for scalars, which are the cases handleJsonValue
            // branches on.
            Object payload = mapper.readValue(mqttMessage.getPayload(), new TypeReference<Object>(){});
            handleJsonValue(topicPath, payload);
            // Runs only after the whole tree has been walked, so all new tags of one payload are
            // saved in a single call.
            writeTags();
        } catch (Exception e) {
            logger.error("Error handling payload", e);
        } finally {
            this.tagConfigs.clear();
            this.tagConfigPaths.clear();
            this.tagConfigValues.clear();
            this.updatePaths.clear();
            this.updateValues.clear();
        }
    }
    
    private void handleJsonMap(String path, Map<String, Object> map) {
        logger.trace("Handling JSON Map for {}", path);
        // Each key is appended as a new path segment, so {"a":{"b":1}} under "base" yields the tag
        // "base/a/b".
        for(String key : map.keySet()) {                                
            String fullPath = StringUtils.join(path, "/", key);
            handleJsonValue(fullPath, map.get(key));
        }
    }
    
    /**
     * Recursive worker: maps and collections descend, and scalars are queued into either the
     * update lists or the creation lists.
     */
    private void handleJsonValue(String tagPathString, Object value){
        if(tagPathString != null) {
            // Conversions are applied again to the full path at every level of recursion,
            // including the prefix the caller already converted.
            tagPathString = StringConversionUtils.convert(tagPathString, characterConversions, false, null);
            // JSON null leaves are skipped with an error; no tag is created or updated for them.
            if(value == null){
                logger.error("JSON value for '{}' is NULL", tagPathString);
                return;
            }
            logger.trace("Handling JSON value for {} class: {}", tagPathString, value.getClass());
            
            // Process a Map
            if(value instanceof Map) {
                handleJsonMap(tagPathString, (Map<String, Object>) value);                  
            }
            // Process a Collection
            else if(value instanceof Collection) {
                // Array elements take their index as the segment: ["x","y"] under "base" gives
                // "base/0" and "base/1".
                Object[] array = ((Collection)value).toArray();
                for(int i = 0; i < array.length; i++) {
                    handleJsonValue(StringUtils.join(tagPathString, "/", Integer.toString(i)), array[i]);
                }
            }                
            // Process a Tag value
            else {
                try {   
                          // Make sure I can handle the tag path
                    TagPath tagPath = null;
                    try {
                        // Parsing against the "MQTT Engine" provider gives the TagPath used in
                        // every later step; a path that fails to parse drops only this leaf.
                        tagPath = TagPathParser.parse("MQTT Engine", tagPathString);
                        logger.trace("Parsed tagPath for tag to configure: {}", tagPath);
                    } catch (Exception e) {
                        if(logger.isDebugEnabled() || logger.isTraceEnabled()) {
                            logger.debug("Failed to handle tagPath - not adding tag: {} - Remove it from future payloads", tagPathString, e);
                        } else {
                            logger.error("Failed to handle tagPath - not adding tag: {} - Remove it from future payloads", tagPathString, e.getMessage());
                        }
                        return;
                    }
                    
                    // If this tag already exists, add it to the update list
                    boolean tagExists = StringTagCache.getInstance().tagExists(this.namespaceName, tagPathString);
                    TagConfiguration tagConfig = null;
                    if(!tagExists) {
                        // For an uncached path, a configuration the provider already holds is
                        // reused when found, so its other properties are kept; otherwise a fresh
                        // one is built.
                        tagConfig = TagUtils.getTagConfiguration(EngineSettings.getInstance().getContext(), 
                            EngineSettings.getInstance().getManagedTagProviderName(), tagPath);
                        if(tagConfig == null) {
                            tagConfig =  BasicTagConfiguration.createNew(tagPath);
                        }
                    }
                        
                    if(tagExists) {
                        logger.trace("Updating value for {} to {}", tagPathString, value);
                        this.updatePaths.add(tagPath);
                        // Existing tags keep their configured type; the raw value is only wrapped
                        // here and written later in writeTags.
                        this.updateValues.add(new BasicQualifiedValue(value));
                        return;
                    }
                    // This tag does not exist, add it to the tag creation list
                    else {                            
                        // A null type means the value is not one of the handled Java types, such
                        // as a BigInteger that Jackson produces for integers beyond the long
                        // range.
                        DataType dataType = getJsonValueType(value);
                        if (dataType != null){
                            logger.trace("Creating tag for {} with value: {}", tagPathString, value);
                            // The path is recorded in the cache as soon as it is queued, so a
                            // second value for the same path, later in this payload or in a later
                            // one, takes the update branch.
                            StringTagCache.getInstance().computeIfAbsent(this.namespaceName, tagPathString);
                            
                            tagConfig.set(WellKnownTagProps.DataType, dataType);
                            tagConfig.set(WellKnownTagProps.Enabled, true);
                            if(!this.areTagsWritable){
                            tagConfig.set(WellKnownTagProps.ReadOnly, true);
                            }
                            else {
                                tagConfig.set(WellKnownTagProps.ReadOnly, false);
                            }
                              
                            // Add new tags to the configuration list
                                this.tagConfigs.add(tagConfig); 
                                // The three creation lists are appended together so their indexes
                                // stay aligned for writeTags.
                                this.tagConfigPaths.add(tagPath);
                                this.tagConfigValues.add(new BasicQualifiedValue(value));
                        } else{
                            logger.error("Found unsupported JSON value for Tag '{}' with type '{}'. Tag not configured", tagPathString, value.getClass());
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed to configure the JSON tag: {} with value:", tagPathString, value);
                }                                         
            }
        } else {
            logger.error("Tag Path string is NULL for {}", value);
        }
    }
    
    private String getRootFolder() {
        // Example: "Custom" becomes "Custom/", while null or "" becomes "" so the path does not
        // start with a slash.
        return (this.rootFolder == null || "".equals(this.rootFolder)) ? "" : this.rootFolder + "/";
    }
        
    private String getTagName(){
        // Example: "data" becomes "/data", placed after the topic; null or "" adds nothing.
        return (this.tagName == null || "".equals(this.tagName)) ? "" : "/" + this.tagName;
    }
    
    private DataType getJsonValueType(Object value) 
    {
        if (value == null) {                
            logger.error("JSON value is NULL");
            return null;
        }
        if (value instanceof String) {
            return DataType.String;
        } else if(value instanceof Short || value instanceof Integer || value instanceof Long) {
            // Every integer width maps to Int8, so one tag type holds any Short, Integer or Long.
            return DataType.Int8;
        } else if(value instanceof Float || value instanceof Double) {
            // Float and Double both map to Float8.
            return DataType.Float8;
        } else if(value instanceof Boolean) {
            return DataType.Boolean;
        }
        return null;        
    }

    @Override
    public String getNamespace() {
        return namespaceName;
    }

    @Override
    public WriteHandler getWriteHandler(EngineEdgeNode<?, ?> edgeNode, DataType ignitionDataType, String cmdTopic,
            String metricName, String tagPath) {        
        // No per-metric handler is supplied; for writable namespaces writeTags registers handlers
        // directly with the managed tag provider.
        return null;
    }    
    
    private void writeTags() throws Exception {
        // Adding new tags using the tag management interface 
        if (this.tagConfigs != null && this.tagConfigs.size() > 0) {
            logger.debug("Configuring {} new tags", this.tagConfigs.size());
            // The save is awaited with get() so the new tags exist before values are written to
            // them below; Overwrite replaces any configuration already at the same path, and a
            // failure propagates to the catch in handlePayload.
            EngineSettings.getInstance().getContext().getTagManager()
            .getTagProvider("MQTT Engine")
            .saveTagConfigsAsync(this.tagConfigs, CollisionPolicy.Overwrite).get();           
        }
        
        if(this.areTagsWritable) {
            // Handlers are registered only for tags created by this payload, so each path gets one
            // when it is created.
            for (TagPath tagPath : this.tagConfigPaths) {
                managedTagProvider.registerWriteHandler(tagPath.toStringPartial(), new WriteHandler() {
                    @Override
                    public QualityCode write(TagPath path, Object newValue) {                       
                        // An accepted write is echoed straight into the tag value with Good
                        // quality and reported to the latch handler; nothing is published from
                        // here.
                        managedTagProvider.updateValue(tagPath.toStringPartial(), newValue, QualityCode.Good);
                        if(latchHandler != null) {
                            latchHandler.handle(tagPath.toStringPartial());
                        }
                        return QualityCode.Good;
                    }
                   
                });
            }
            
        }
      
        // Update the tag values using the managed tag provider interface
        if(this.tagConfigPaths != null && !this.tagConfigPaths.isEmpty() && 
                this.tagConfigValues != null && (this.tagConfigPaths.size() == this.tagConfigValues.size())) {
            logger.debug("Updating {} newly configured tags", this.tagConfigPaths.size());
            // Values are written only when paths and values have equal length, which holds because
            // they are filled in pairs.
            for(int i = 0; i < this.tagConfigPaths.size(); i++) {
                 managedTagProvider.updateValue(this.tagConfigPaths.get(i).toStringPartial(), this.tagConfigValues.get(i).getValue(), QualityCode.Good);
                 if(latchHandler != null) {
                     latchHandler.handle(this.tagConfigPaths.get(i).toStringPartial());
                 }
            }
            logger.debug("Done updating {} newly configured tags", this.tagConfigPaths.size());
        } else {
            logger.trace("No new tags to update: tagConfigPaths={}, tagConfigValues={}", this.tagConfigPaths, this.tagConfigValues);
        }
      
        // Update existing tags
        if(this.updatePaths != null && !this.updatePaths.isEmpty() && 
                        this.updateValues != null && (this.updatePaths.size() == this.updateValues.size())) {    
            logger.debug("Updating {} existing tags", this.updatePaths.size());
            for(int i = 0; i < this.updatePaths.size(); i++) {
                // Existing tags are written after the new ones, and each path is passed to the
                // latch handler right after its value update.
                managedTagProvider.updateValue(this.updatePaths.get(i).toStringPartial(), this.updateValues.get(i).getValue(), QualityCode.Good);
                if(latchHandler != null) {
                    latchHandler.handle(this.updatePaths.get(i).toStringPartial());
                }
            }
            logger.debug("Done updating {} existing tags", this.updatePaths.size());
        } else {
            logger.debug("No existing tags to update: updatePaths={}, updateValues={}", this.updatePaths, this.updateValues);
        }

        // Everything pending has been written, start the next payload with empty lists
        this.tagConfigs.clear();
        // If writeTags throws before reaching here, the finally block in handlePayload does the
        // same clearing.
        this.tagConfigPaths.clear();
        this.tagConfigValues.clear();
        this.updatePaths.clear();
        this.updateValues.clear();
    }
}

/*
 * Turns each MQTT message of a custom namespace into a string tag whose path is built from the
 * topic. handlePayload decodes the payload with the namespace's charset, rewrites the topic
 * through the character conversions, and wraps it in the configured root folder and tag name. A
 * path not yet in StringTagCache gets a String tag set up (read-only unless the namespace allows
 * writes) before its value is set. A path already cached only has its value updated. Either way
 * the latch handler, when present, is told about the path after every handled message.
 */
package com.valsaria.mqtt.engine.gateway.string;

import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.LatchHandler;
import com.valsaria.mqtt.engine.gateway.model.EngineEdgeNode;
import com.valsaria.mqtt.engine.gateway.model.EnginePayloadHandler;
import com.valsaria.mqtt.engine.gateway.model.StringCharset;
import com.valsaria.mqtt.engine.gateway.model.StringTagCache;
import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;
import com.valsaria.mqtt.engine.gateway.util.StringConversionUtils;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one custom namespace; its settings are copied from the record at
 * construction and not changed afterwards.
 */
public class StringPayloadHandler implements EnginePayloadHandler {
	private static Logger logger = LoggerFactory.getLogger(StringPayloadHandler.class.getName());
	private final ManagedTagProvider managedTagProvider;
	private String rootFolder = null;
	private String tagName = null;
	private String namespaceName = null;
	private StringCharset stringCharset;
	private boolean areTagsWritable = false;
	private final LatchHandler latchHandler;
	private final Map<Integer, NamespaceConvertRecord> characterConversions;
	
	public StringPayloadHandler(CustomNamespaceRecord record, LatchHandler latchHandler, Map<Integer, NamespaceConvertRecord> characterConversions) {
		this.managedTagProvider = EngineSettings.getInstance().getManagedTagProvider();
		this.rootFolder = record.getRootFolder();
		this.tagName = record.getTagName();
		this.namespaceName = record.getName();
		this.stringCharset = record.getCharset();
		this.areTagsWritable = record.getWritableTags();
	    this.latchHandler = latchHandler;
	    this.characterConversions = characterConversions;
	}	
	
	/**
	 * Every exception inside is caught and logged, so a bad message is dropped rather than passed
	 * up to the caller.
	 */
	public void handlePayload(String topic, String[] splitTopic, MqttMessage mqttMessage, MqttServerName mqttServerName, MqttClientId serverClientId) throws Exception {
		try {
	        if (mqttMessage == null) {
				logger.error("MqttMessage is null");
				return;
		    }
	        // The payload is decoded before the topic is converted, so the character conversions
	        // change only the tag path and never the value.
	        String value = new String(mqttMessage.getPayload(), this.stringCharset.getCharset());	        
			logger.trace("Message arrived on {} with payload: {}", topic, value);
			
			// Passing false means nothing goes into the metric cache, so a null descriptor is
			// enough here.
			topic = StringConversionUtils.convert(topic, this.characterConversions, false, null);
			// For example, root folder "Plant", topic "a/b" and tag name "value" give
			// "Plant/a/b/value"; with both settings empty the path is just "a/b".
			String tagPathString = new StringBuilder(getRootFolder()).append(topic).append(getTagName()).toString();
			
			// The existence check must come before computeIfAbsent, which adds the path to the
			// cache; checked afterwards it would always be true and new tags would never be
			// configured.
			boolean tagExists = StringTagCache.getInstance().tagExists(this.namespaceName, tagPathString);
			TagPath tagPath = StringTagCache.getInstance().computeIfAbsent(this.namespaceName, tagPathString);
			TagConfiguration tagConfig = null;
			if (!tagExists) {
				// A configuration already held by the provider is reused; a fresh one is created
				// only when none is found.
				tagConfig = TagUtils.getTagConfiguration(EngineSettings.getInstance().getContext(), EngineSettings.getInstance().getManagedTagProviderName(), tagPath);
			    if (tagConfig == null) {				    	
						tagConfig = BasicTagConfiguration.createNew(tagPath);
				}						
			}
			
			if (tagExists) {
				this.managedTagProvider.updateValue(tagPathString, value, QualityCode.Good);
			} else {
				// Configure tag			
					tagConfig.set(WellKnownTagProps.DataType, DataType.String);
					tagConfig.set(WellKnownTagProps.Enabled, true);
					if (!this.areTagsWritable) {
						tagConfig.set(WellKnownTagProps.ReadOnly, true);				
						TagUtils.configureTag(EngineSettings.getInstance().getContext(), "MQTT Engine", tagConfig, false);	
		
					} else {
						tagConfig.set(WellKnownTagProps.ReadOnly, false);
						TagUtils.configureTag(EngineSettings.getInstance().getContext(), "MQTT Engine", tagConfig, false);
						// The handler stores the written value with Good quality so the tag shows
						// it, then notifies the latch handler just as an incoming message does.
						this.managedTagProvider.registerWriteHandler(tagPathString, new WriteHandler(){
							@Override
							public QualityCode write(TagPath tagPath, Object value) {
								// Update the value so that it is reflected in the tag
								StringPayloadHandler.this.managedTagProvider.updateValue(tagPathString, value, QualityCode.Good);							
								if (StringPayloadHandler.this.latchHandler != null) { 
								StringPayloadHandler.this.latchHandler.handle(tagPathString);
								}
								return QualityCode.Good;				
							}
						});			
					}		
					// The first value is set only after configuration so that it lands on a tag
					// that already has the String type and read-only flag.
					this.managedTagProvider.updateValue(tagPathString, value, QualityCode.Good);
			}				
						
			if (this.latchHandler != null) { 
				this.latchHandler.handle(tagPathString);
			}		
		} catch (Exception e) {
		  // The topic logged here may already be the converted one if the failure came after
		  // conversion.
		  logger.error("Error handling payload {} with topic {}", (mqttMessage != null) ? new String(mqttMessage.getPayload(), this.stringCharset.getCharset()):"null", topic, e);
		}
	}
	
	private String getRootFolder() {
	    // Null or empty gives no prefix; otherwise a trailing slash joins the folder to the topic.
	    return this.rootFolder == null || "".equals(this.rootFolder) ? "" : this.rootFolder + "/";
	}
	
	private String getTagName() {
	    // Null or empty gives no suffix; otherwise a leading slash joins the topic to the tag
	    // name.
	    return this.tagName == null || "".equals(this.tagName) ? "" : "/" + this.tagName;
	}

	@Override
	public String getNamespace() {
		return this.namespaceName;
	}
	
	/**
	 * No per-metric handler is supplied; writes to writable tags go through the handler registered
	 * in handlePayload.
	 */
	@Override
	public WriteHandler getWriteHandler(final EngineEdgeNode<?, ?> edgeNode, final DataType ignitionDataType, final String cmdTopic, final String metricName, final String tagPath) {
		return null;
	}
}

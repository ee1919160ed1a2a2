package com.valsaria.mqtt.engine.gateway.model;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.mqtt.common.model.AliasedMap;
import com.valsaria.mqtt.common.model.MqttMetricCache;
import com.valsaria.mqtt.common.model.TagValue;
import com.valsaria.mqtt.common.util.PropertyMatcher;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.config.PropertyValue;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.WriteHandler;
import com.inductiveautomation.ignition.gateway.tags.model.GatewayTagManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * This class provides a wrapper for the internal tag engine to manage the aliaased map.
 * 
 */
public class EngineTagProvider<A> implements MqttMetricCache<A> {
	/**
	 * Shared by every instance; all output from this class goes through this logger.
	 */
	private static Logger logger = LoggerFactory.getLogger(EngineTagProvider.class.getName());

	private final GatewayContext gatewayContext;		// gatewayContext of the class
	private final GatewayTagManager tagManager;			// tagManager associated with device gatewayContext
	private final ManagedTagProvider managedTagProvider;// Tag provider for the tree
	private final String managedTagProviderName;		// name of gateway tag provider 	
	private final AliasedMap<A> aliasedMap;				// cache of the current device data
	private final boolean blockPropChanges;
	
	/**
	 * Guards every read and write of aliasedMap. Subclasses and callers of getTagMap must hold
	 * this same object when they touch the map.
	 */
	protected Object aliasedMapLock = new Object();
	
	/**
	 * The map is shared with the caller, so the caller's instance is the one this provider
	 * changes. When blockPropChanges is true, tag properties that differ from the existing
	 * configuration do not force a reconfigure on their own.
	 */
	public EngineTagProvider(GatewayContext gatewayContext, ManagedTagProvider managedTagProvider,
			String managedTagProviderName, AliasedMap<A> aliasedMap, boolean blockPropChanges) {
		this.gatewayContext = gatewayContext;
		this.tagManager = gatewayContext.getTagManager();
		this.managedTagProvider = managedTagProvider;
		this.managedTagProviderName = managedTagProviderName;
		// The lock field is set before the constructor body runs, so it is already usable here.
		synchronized(aliasedMapLock) {
			this.aliasedMap = aliasedMap;	
		}
		
		this.blockPropChanges = blockPropChanges;
	}
	
	/**
	 * Clear the entire tag cache
	 */
	public void clear() {
		synchronized (aliasedMapLock) {
			logger.debug("Clearing alias map");
			if (logger.isTraceEnabled()) {
				for (Map.Entry<Alias<A>, Pair<String, TagValue>> entry : this.aliasedMap.getValues().entrySet()) {
					logger.trace("\tClearing alias Map Entry: {} -> {} -> {}", entry.getKey(), entry.getValue().getLeft(), entry.getValue().getRight());
				}
			}
			aliasedMap.clear();
		}
	}
	
	/**
	 * Remove a tag from the cache by its name
	 * @param tagName
	 */
	public void removeFromCache(String tagName) {
		logger.debug("Attampting to remove tag {}", tagName);
		synchronized (aliasedMapLock) {
			if (aliasedMap.contains(tagName)) {
				aliasedMap.remove(tagName);
				logger.debug("Successfully removed tag {}", tagName);
			}
			else {
				logger.debug("Cannot remove tag {}, it does not exist", tagName);
			}	
		}
	}
	
	/**
	 * Remove a tag from the cache by its alias
	 * @param alias
	 */
	public void removeFromCacheByAlias(Alias<A> alias) {
		logger.debug("Attampting to remove tag by alias {}", alias);
		synchronized (aliasedMapLock) {
			if (aliasedMap.contains(alias)) {
				Pair<String, TagValue> pair = aliasedMap.getValues().get(alias);
				aliasedMap.remove(pair.getLeft());
				logger.debug("Successfully removed tag by alias {}", alias);
			}
			else {
				logger.debug("Cannot remove tag by alias {}, it does not exist", alias);
			}	
		}
	}
	
	/**
	 * Caches the tag value and configures the tag if a configuration is required
	 * @param context			The tag context
	 * @param engineTagValue	The current Tag Value
	 * @throws Exception
	 */
	public void configureTag(EngineTagContext<A> context, EngineTagValue engineTagValue) throws Exception {
		TagConfiguration newTagConfig = context.getNewTagConfiguration();
		
		if (logger.isDebugEnabled() && 
				!context.isInfoMetric() && !context.getMetricName().contains("Node Control")) {
			logger.debug("TagConfiguration");
			TagUtils.logTagConfig(newTagConfig, "  ", logger, Level.DEBUG);
		}
		
		// With no alias the entry is keyed by name only, so alias lookups will not find it.
		if (context.getAlias() == null) {
			synchronized (aliasedMapLock) {
				logger.trace("Adding to alias map: {} -> {}", context.getMetricName(), engineTagValue);
				aliasedMap.put(context.getMetricName(), engineTagValue);	
			}
		}
		else {
			synchronized (aliasedMapLock) {
				logger.trace("Adding to alias map: {} -> {} -> {}", context.getMetricName(), context.getAlias(), engineTagValue);
				aliasedMap.put(context.getMetricName(), new Alias<A>(context.getAlias()), engineTagValue);	
			}
		}
		
		TagPath tagPath = null;
		// The prefix and metric name are joined with "/". For example, prefix "Edge/Node1" and
		// metric "Temp" give "Edge/Node1/Temp".
		String tagPathString = StringUtils.join(context.getEnginePathPrefix(), "/", context.getMetricName());
		try {
			tagPath = TagPathParser.parse(managedTagProviderName, tagPathString);
			logger.trace("Parsed tagPath for tag to configure: {}", tagPath);
		} catch(Exception e) {
			if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
				logger.debug("Failed to handle tagPath - not configuring tag: {} - Remove it from future payloads", tagPathString, e);	
			}
			else {
				logger.error("Failed to handle tagPath - not configuring tag: {} - Remove it from future payloads", tagPathString, e.getMessage());
			}
			
			// Nothing past this point runs for an unparseable path, so no tag is written to the
			// provider.
			return;
		}		

		// Determine if a TagConfig needs updating
		TagConfiguration existingTagConfig = context.getExistingTagConfiguration();
		// The caller may pass the existing configuration. Otherwise it is read from the provider,
		// and the result is null when no tag exists yet.
		if (existingTagConfig == null) {
			logger.trace("Existing TagConfiguration not provided for new tag: {}", tagPath.toStringFull());
			existingTagConfig = TagUtils.getTagConfiguration(gatewayContext, managedTagProviderName, tagPath);
		}
		
		Map<String, Property<?>> propsChangedToDefault = new HashMap<String, Property<?>>();
		// This must run before isTagConfigurationRequired. It strips and merges properties in
		// newTagConfig in place and fills propsChangedToDefault, and both of those feed the
		// decision below.
		handleProperties(propsChangedToDefault, newTagConfig, existingTagConfig, null, EngineSettings.getInstance().getPropertyMatcher(), blockPropChanges);

		if (logger.isTraceEnabled()) {
			logger.trace("existingTagConfig: {}", existingTagConfig);
			logger.trace("existingTagConfig.getOrDefault(WellKnownTagProps.DataType): {}", existingTagConfig != null ? existingTagConfig.getOrDefault(WellKnownTagProps.DataType) : null);
			logger.trace("context.getDataType(): {}", context.getDataType());
			logger.trace("propsChangedToDefault.isEmpty(): {}",propsChangedToDefault.isEmpty());
			logger.trace("blockPropChanges: {}", blockPropChanges);
		}
		
		// Only the merged newTagConfig is written, and only when a change is detected. An
		// unchanged tag is left alone.
		if (isTagConfigurationRequired(existingTagConfig, newTagConfig, context, propsChangedToDefault)) {
			logger.debug("Configuring Tag: {}", tagPath.toStringFull());

			if (logger.isDebugEnabled() && !context.isInfoMetric() && !context.getMetricName().contains("Node Control")) {
				logger.trace("   Type change? {}", newTagConfig.getOrDefault(WellKnownTagProps.DataType) != context.getDataType() );
				TagUtils.logTagConfig(newTagConfig, "  ", logger, Level.DEBUG);
			}
			
			if (logger.isTraceEnabled()) {
				logger.trace("Tag Path: {}", tagPath.toStringFull());
				logger.trace("Value: {}", newTagConfig.get(WellKnownTagProps.Value));
				logger.trace("Type: {}",context.getNewTagConfiguration().getType());
				logger.trace("Name: {}",context.getNewTagConfiguration().getName());
				
				logger.trace("Children (new): {}", context.getNewTagConfiguration().getChildren());
				if (newTagConfig.getChildren() != null) {
					for (TagConfiguration newChildTagConfig : newTagConfig.getChildren()) {
						newChildTagConfig.getProperties().forEach((prop) -> {
							logger.trace("New Child Prop of {}: {} = {}", newChildTagConfig.getPath(), prop, newChildTagConfig.get(prop));
						});
					}	
				}
				
				if (existingTagConfig != null) {
					logger.trace("Children (old): {}", existingTagConfig.getChildren());
					if (newTagConfig.getChildren() != null) {
						for (TagConfiguration oldChildTagConfig : newTagConfig.getChildren()) {
							oldChildTagConfig.getProperties().forEach((prop) -> {
								logger.trace("Old Child Prop of {}: {} = {}", oldChildTagConfig.getPath(), prop, oldChildTagConfig.get(prop));
							});
							oldChildTagConfig.getBoundProperties().forEach((prop) -> {
								logger.trace("Old Child Bound Prop of {}: {} = {}", oldChildTagConfig.getPath(), prop, oldChildTagConfig.getBoundValue(prop));
							});
						}
					}
				}
				logger.trace("Count: {}",newTagConfig.getCount());
				logger.trace("newTagConfiguration: {}", newTagConfig);
				newTagConfig.getProperties().forEach((prop) -> {
					logger.trace("New Prop: {} = {}", prop, newTagConfig.get(prop));
				});
			}

			logger.trace("Configuring tag at path: {}", tagPath);
			// The whole tree is written under the provider name, including any child
			// configurations that were merged in handleProperties.
			TagUtils.configureTag(gatewayContext, managedTagProviderName, newTagConfig, false);
		}
		else {
			logger.trace("Not configuring Tag {}", newTagConfig.getName());
		}
	}
	
	/**
	 * Determines if a tag config is required for the particular tag config and context
	 * @param existingTagConfig
	 * @param newTagConfig
	 * @param tagContext
	 * @param propsChangedToDefault
	 * @return
	 * @throws Exception
	 */
	private boolean isTagConfigurationRequired(
			TagConfiguration existingTagConfig,
			TagConfiguration newTagConfig, 
			EngineTagContext<A> tagContext, 
			Map<String, Property<?>> propsChangedToDefault) throws Exception {
		if (existingTagConfig != null) {
			logger.trace("existingTagConfig: {}", existingTagConfig);
			logger.trace("existingTagConfig.isNew(): {}",existingTagConfig.isNew());
			logger.trace("existingTagConfig.getOrDefault(WellKnownTagProps.DataType): {}", existingTagConfig.getOrDefault(WellKnownTagProps.DataType));
			logger.trace("existingTagConfig.getOrDefault(WellKnownTagProps.Value): {}", existingTagConfig.getOrDefault(WellKnownTagProps.Value));
		}
		else {
			logger.trace("existingTagConfig is null");
		}
		logger.trace("tagContext.getDataType(): {}", tagContext.getDataType());
		logger.trace("tagContext.getNewTagConfiguration().getType(): {}", tagContext.getNewTagConfiguration().getType());
		logger.trace("blockPropChanges: {}", blockPropChanges);

		// The call is guarded because isPropertyChanged reads child configurations from the
		// provider, which costs time, and its result is only logged here.
		if (logger.isTraceEnabled()) {
			logger.trace("isPropertyChanged: {}",isPropertyChanged(newTagConfig, existingTagConfig, null));
		}
		
		// Required if the TagConfig does not exist, is new, has a different data type (non-UDT) or has property changes
		if (existingTagConfig == null || existingTagConfig.isNew() ||
			(existingTagConfig.getOrDefault(WellKnownTagProps.DataType) != tagContext.getDataType() && tagContext.getNewTagConfiguration().getType() != TagObjectType.UdtInstance && tagContext.getNewTagConfiguration().getType() != TagObjectType.UdtType) ||
			(!propsChangedToDefault.isEmpty() ||
			(!blockPropChanges && isPropertyChanged(newTagConfig, existingTagConfig, null)))) {
				logger.debug("Tag Configuration is required for {}",tagContext.getMetricName());
				return true;
		}
		logger.debug("Tag Configuration is NOT required for {}",tagContext.getMetricName());
		return false;
	}

	/**
	 * Merges existing properties that the new configuration doesn't contain into it, recursing into child tags.
	 * Unless property changes are blocked, properties of the existing configuration that the new one
	 * no longer contains are collected in propsChangedToDefault.
	 * 
	 * @param propsChangedToDefault collects the properties changed to default
	 * @param newTagConfig new/desired tag configuration
	 * @param existingTagConfig existing tag configuration
	 * @param udtPathPrefix udt path for current tag configuration
	 * @param propertyMatcher filters properties
	 * @param blockPropChanges whether property changes are blocked
	 * @throws Exception
	 */
	private void handleProperties(
			Map<String, Property<?>> propsChangedToDefault, 
			TagConfiguration newTagConfig, 
			TagConfiguration existingTagConfig, 
			String udtPathPrefix, 
			PropertyMatcher propertyMatcher, 
			boolean blockPropChanges) throws Exception {
		// Child tags are passed their built-up path as udtPathPrefix, because the path of a child
		// configuration on its own is relative.
		String fullTagPath = udtPathPrefix != null && !udtPathPrefix.isEmpty() ? 
				udtPathPrefix : newTagConfig.getPath().toStringFull();
		logger.debug("Handling Properties for {}", fullTagPath);
		
		// Quality is never part of the configuration that gets written.
		newTagConfig.remove(WellKnownTagProps.Quality);
		
		TagUtils.removeFilteredProps(newTagConfig, propertyMatcher);
		TagUtils.removeUnnecessaryProps(newTagConfig);
		
 		if (logger.isTraceEnabled()) {
			logger.trace("Existing tag config properties for {}", fullTagPath);
			// This trace loop runs only when trace logging is enabled and an existing
			// configuration is present.
			if (existingTagConfig != null) {
			for (final Property<?> prop : existingTagConfig.getProperties()) {
				logger.trace("\tName: {}", prop.getName());
				logger.trace("\tType: {}", prop.getType());
				logger.trace("\tValue: {}", existingTagConfig.getOrDefault(prop));
			}
			}
			logger.trace("New tag config properties for {}", fullTagPath);
			for (final Property<?> prop : newTagConfig.getProperties()) {
				logger.trace("\tName: {}", prop.getName());
				logger.trace("\tType: {}", prop.getType());
				logger.trace("\tValue: {}", newTagConfig.getOrDefault(prop));
			}
		}
		
 		
		// Re-persist the existing properties of tags that are already created
		if (existingTagConfig != null && existingTagConfig.getProperties() != null) {
			// Copy the existing props to the new tagConfig object to be written if the new strategy doesn't contain that prop
			for (Property<?> prop : existingTagConfig.getProperties()) {
				logger.trace("For {} - Handling property: {}", fullTagPath, prop);
				// If this property is manually handled, then don't try to merge the property into the new tag config
				if (!TagUtils.isManuallyHandledProp(prop)) {
					// If the new tag config does not contain the existing prop, add it
					if (!newTagConfig.contains(prop)) {
						logger.debug("Merging existing prop {}={}", prop.getName(), existingTagConfig.getOrDefault(prop));
						// Properties that are only in the existing tag are carried over, so
						// writing the new configuration does not reset them.
						newTagConfig.set(new PropertyValue<Object>((Property<Object>) prop, existingTagConfig.getOrDefault(prop)));	
					}
					else {
						// When both configurations have the property, the new value wins.
						logger.debug("Overwriting local existing prop {}={} with {}={}", prop.getName(), existingTagConfig.getOrDefault(prop), prop.getName(), newTagConfig.getOrDefault(prop));
					}
				}
				else {
					logger.debug("Not merging existing prop {}={} it is manually handled", prop.getName(), existingTagConfig.getOrDefault(prop));
				}
			}	
		}
		
		// Handle child tag configs recursively
		if (newTagConfig.getChildren() != null && newTagConfig.getChildren().size() > 0) {
			logger.trace("handleProperties: {} has {} child tags", fullTagPath, newTagConfig.getChildren().size());
			for (final TagConfiguration newChildTagConfig : newTagConfig.getChildren()) {
				// The child path is the parent path, then "/", then the child's own path. For
				// example, "Prov/Motor" plus "Speed" gives "Prov/Motor/Speed".
				String newChildTagPath = StringUtils.join(fullTagPath,"/",newChildTagConfig.getPath());
				// The existing child is read from the provider, and it may be null when the child
				// tag does not exist yet.
				TagConfiguration existingChildTagConfig = TagUtils.getTagConfiguration(gatewayContext, managedTagProviderName, TagPathParser.parse(newChildTagPath));
				logger.trace("Handling properties for child tag: {}",newChildTagPath);
				handleProperties(propsChangedToDefault,newChildTagConfig, existingChildTagConfig, newChildTagPath, propertyMatcher, blockPropChanges);
			}	
		}
		else {
			logger.debug("No children for {}", newTagConfig.getPath());
		}
		
		// We need do be done handling the property differences before checking
		// for property changes to default OR checking if a tag is already set to default	
		if (newTagConfig != null && !blockPropChanges) {
			propsChangedToDefault.putAll(propertiesChangedToDefault(
					newTagConfig,
					existingTagConfig,
					propertyMatcher));
		}
	}
	
	/**
	 * Determines if a property was changed by newTagConfig compared to existingTagConfig. 
	 * The udtPathPrefix is the known path to the tag in the tag hierarchy for nested tags.
	 * 
	 * @param newTagConfig
	 * @param existingTagConfig
	 * @param udtPathPrefix
	 * @return
	 */
	private boolean isPropertyChanged(
			TagConfiguration newTagConfig, 
			TagConfiguration existingTagConfig, 
			String udtPathPrefix) throws Exception {
		String fullTagPath = udtPathPrefix != null && !udtPathPrefix.isEmpty() ? 
				udtPathPrefix : newTagConfig.getPath().toStringFull();
		
		logger.debug("Handling isPropertyChanged for {}", fullTagPath);
		if (existingTagConfig == null) {
			logger.debug("Property changed for {}", fullTagPath);
			return true;
		}
		List<Property<?>> allProps = new ArrayList<Property<?>>();
		allProps.addAll(newTagConfig.getProperties());
		
		if (existingTagConfig.getProperties() != null) {
			for (final Property<?> prop : existingTagConfig.getProperties()) {
				if (!allProps.contains(prop)) {
					allProps.add(prop);
				}
			}
		}
		
		logger.debug("For {} - props to check {}", fullTagPath, allProps);
		for (final Property<?> prop : allProps) {
			logger.trace("Checking on prop {} for {}", prop, fullTagPath);
			if (!TagUtils.isManuallyHandledProp(prop)) {
				Object existingProp = existingTagConfig.get(prop);
				Object newProp = newTagConfig.get(prop);
				// A property counts as changed if the existing tag lacks it or if either side's
				// non-null value differs from the other. A property that is null on both sides
				// counts as unchanged.
				if (!existingTagConfig.contains(prop) || 
						(!(existingProp == null || existingProp.equals(newProp))) || 
						(!(newProp == null || newProp.equals(existingProp)))) {
					
					if (!existingTagConfig.contains(prop)) {
						logger.trace("Found property change prop {} NOT CONTAINED", prop.getName());
					}
					else {
						logger.trace("Found property change prop {} NOT EQUAL {}::{}", prop.getName(), existingTagConfig.get(prop), newTagConfig.get(prop));
					}
					
					logger.debug("Property changed for {}", fullTagPath);
					return true;
						
				}		
			}	
		}
		
		if (newTagConfig.getChildren() != null && newTagConfig.getChildren().size() > 0) {
			logger.debug("isPropertyChanged: {} has {} child tags", fullTagPath, newTagConfig.getChildren().size());
			for (final TagConfiguration newChildTagConfig : newTagConfig.getChildren()) {
				// Children are located here by name, while handleProperties builds the child path
				// from the child's path.
				String newChildTagPath = StringUtils.join(fullTagPath,"/",newChildTagConfig.getName());
				logger.debug("Child tag path: {}", newChildTagPath);
				TagConfiguration existingChildTagConfig = TagUtils.getTagConfiguration(gatewayContext, managedTagProviderName, TagPathParser.parse(newChildTagPath));
				
				logger.trace("Handling isPropertyChanged for child tag: {}",newChildTagPath);
				// A change in any descendant marks the whole tag as changed.
				if (isPropertyChanged(newChildTagConfig, existingChildTagConfig, newChildTagPath)) {
					logger.debug("Child property changed for {}", fullTagPath);
					return true;	
				}
			}	
		}
		
		logger.debug("No property changes for {}", fullTagPath);
		return false;
	}
	
	/**
	 * Finds the properties of the existing configuration that the new configuration
	 * no longer contains, keyed by the full path of the new tag configuration.
	 */
	private Map<String, Property<?>> propertiesChangedToDefault(
			TagConfiguration newTagConfig, 
			TagConfiguration existingTagConfiguration, 
			PropertyMatcher propertyMatcher) throws Exception {
		Map<String, Property<?>> propertiesChangedToDefault = new HashMap<String, Property<?>>();
		
		if (existingTagConfiguration != null && existingTagConfiguration.getProperties() != null) {
			for (final Property<?> prop : existingTagConfiguration.getProperties()) {
				// A property counts as reverted to default only if it passes every filter: it is
				// not manually handled, not ignored, not matched by the property matcher, and
				// absent from the new configuration.
				if (!TagUtils.isManuallyHandledProp(prop) && !TagUtils.isIgnoredProp(prop) && 
						!propertyMatcher.match(prop.getName()) && 
						!newTagConfig.contains(prop)) {
								
					if (!newTagConfig.contains(prop)) {
						logger.trace("Found default property change prop {} NOT CONTAINED", prop.getName());
					}
					else {
						logger.trace("Found default property change prop {} NOT EQUAL {}::{}", prop.getName(), existingTagConfiguration.get(prop), newTagConfig.get(prop));
					}
					
					// The key is the tag path, so several properties of one tag keep only the last
					// one. For the caller, only whether the map is empty matters.
					propertiesChangedToDefault.put(newTagConfig.getPath().toStringFull(),prop);
				}	
			}
		}
			
		return propertiesChangedToDefault;
	}

	/**
	 * Updates the value of the tag based on the context
	 * @param context
	 * @throws Exception
	 */
	public 	EngineTagValue updateValue(EngineTagContext<A> context) throws Exception {
		if (logger.isTraceEnabled() && 
			!context.isInfoMetric() && !context.getMetricName().contains("Node Control")) {
			// Info metrics and Node Control metrics are left out of this trace output.
			logger.trace("Updating value of {}", context.getMetricName()+(context.hasAlias() ? " by alias "+context.getAlias() : ""));
		}
		
		// Alias lookups take priority. Only info metrics are created as not staleable.
		if (context.hasAlias())
			return updateValueByAlias(context.getAlias(), context.getValue(), context.getQuality(), context.getTimestamp(), context.isBypassTimestampValidation());
		else
			return updateValue(context.getMetricName(), context.getEnginePathPrefix(), context.getValue(), context.getQuality(), context.getTimestamp(), context.isBypassTimestampValidation(), !context.isInfoMetric());
	}
	
	/**
	 * Update a single tag value by its tag name.
	 * 
	 * @param tagName      - tag name
	 * @param tagPath      - tag path prefix
	 * @param value        - updated value
	 * @param quality      - updated quality code
	 * @param timestamp    - updated timestamp (optional)
	 * @param bypassTimestampValidation - skip the timestamp validation
	 * @param staleable    - whether the tag can be marked stale
	 * @return the new value, or null if the update was ignored
	 * @throws Exception 
	 */
	private EngineTagValue updateValue(
			String tagName, 
			String tagPath, 
			Object value, 
			QualityCode quality, 
			Date timestamp, 
			boolean bypassTimestampValidation,
			boolean staleable) throws Exception {
		// The prefix and name are joined with no separator. The alias path does the same by
		// concatenating the cached prefix and the name.
		String fullTagPath = StringUtils.join(tagPath,tagName);
		EngineTagValue newValue = null;
		synchronized (aliasedMapLock) {
			final TagValue cachedValue = aliasedMap.get(tagName);
			
			// A metric must be cached by configureTag or addMetric before its value can be
			// updated. An entry without a data type is treated the same as a missing entry.
			if(cachedValue==null || cachedValue.getDataType()==null) {
				throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, 
						StringUtils.join("Failed to find ", tagPath, tagName, " in the Engine cache - not processing change event with fullTagPath=",fullTagPath));
			}
			
			// Update value. If user specified a timestamp, include that.
			if (timestamp == null) {
				logger.debug("Updating by name: {} :: {} :: {} :: {}", fullTagPath, value, quality, timestamp);
				// With no timestamp there is no ordering to check, so the value is always written.
				getManagedTagProvider().updateValue(fullTagPath, value, quality);
			}
			else {
				final QualifiedValue qv = cachedValue.getQualifiedValue();	
				
				// Validate the timestamp unless bypassed or disabled
				if(!bypassTimestampValidation && EngineSettings.getInstance().getMetricTimestampValidation() && qv != null) {
					// Skip updates older than the cached value, unless the cached value is Uncertain_InitialValue
					if (!timestamp.before(qv.getTimestamp()) || qv.getQuality() == QualityCode.Uncertain_InitialValue) {
						logger.debug("Updating by name: {} :: {} :: {} :: {}", fullTagPath, value, quality, timestamp);
						getManagedTagProvider().updateValue(fullTagPath, value, quality, timestamp);
					}
					else {
						logger.debug("Ignoring update for {} because incoming timestamp={} ({}) is before current={} ({}) with value={} and quality={}",
								fullTagPath, timestamp, timestamp.getTime(), qv.getTimestamp(), qv.getTimestamp().getTime(), value, quality);
						// A null return means the update was dropped. The cache and the provider
						// are both left unchanged.
						return null;
					}
				}
				else {
					// Timestamp validation is bypassed or disabled, so update
					logger.debug("Updating by name: {} :: {} :: {} :: {}", fullTagPath, value, quality, timestamp);
					getManagedTagProvider().updateValue(fullTagPath, value, quality, timestamp);
				}
			}
			
			final DataType dataType = cachedValue.getDataType();
			
			// Save the value back into the tag map.
			newValue = new EngineTagValue(tagPath, dataType,
					new BasicQualifiedValue(value,quality,timestamp), staleable);
			aliasedMap.put(tagName, newValue);
		}
		
		return newValue;
	}

	private EngineTagValue updateValueByAlias(
			A alias, 
			Object value, 
			QualityCode quality, 
			Date timestamp, 
			boolean bypassTimestampValidation) throws Exception {
		String fullTagPath = null;
		EngineTagValue newValue = null;
		synchronized (aliasedMapLock) {
			
			Alias<A> aliasObject = new Alias<A>(alias);
			final Pair<String, TagValue> pair = aliasedMap.getValues().get(aliasObject);
			
			if(pair==null) {
				throw new Exception("No Tag exists with alias: "+alias);
			}
			
			final TagValue cachedValue = pair.getRight();
			fullTagPath = cachedValue.getTagPathPrefix() + pair.getLeft();
			
			// Update value. If user specified a timestamp, include that.
			if (timestamp == null) {
				logger.debug("Updating by alias: {} :: {} :: {} :: {}", fullTagPath, value, quality, timestamp);
				getManagedTagProvider().updateValue(fullTagPath, value, quality);
			}
			else {
				final QualifiedValue qv = cachedValue.getQualifiedValue();
				
				// Validate the timestamp unless bypassed or disabled
				if(!bypassTimestampValidation &&
						EngineSettings.getInstance().getMetricTimestampValidation() && qv != null) {
					// Skip updates older than the cached value, unless the cached value is Uncertain_InitialValue
					if (!timestamp.before(qv.getTimestamp()) || qv.getQuality() == QualityCode.Uncertain_InitialValue) {
						logger.debug("Updating by alias: {} :: {} :: {} :: {}", fullTagPath, value, quality, timestamp);
						getManagedTagProvider().updateValue(fullTagPath, value, quality, timestamp);
					}
					else {
						logger.debug("Ignoring update for {} because incoming timestamp={} ({}) is before current={} ({}) with value={} and quality={}",
								fullTagPath, timestamp, timestamp.getTime(), qv.getTimestamp(), qv.getTimestamp().getTime(), value, quality);
						return null;
					}
				}
				else {
					// Timestamp validation is bypassed or disabled, so update
					logger.debug("Updating by alias: {} :: {} :: {} :: {}", fullTagPath, value, quality, timestamp);
					getManagedTagProvider().updateValue(fullTagPath, value, quality, timestamp);
				}			
			}
			
			// Save the value back into the tag map.
			newValue = new EngineTagValue(cachedValue.getTagPathPrefix(), cachedValue.getDataType(),
					new BasicQualifiedValue(value,quality,timestamp), cachedValue.isStaleable());
			// The value is stored by alias so the alias-to-name mapping stays the same.
			aliasedMap.putByAlias(aliasObject, newValue);
		}
		
		return newValue;
	}
	
	public void registerWriteHandler(final String fullTagPath,
			final WriteHandler handler) {
		getManagedTagProvider().registerWriteHandler(fullTagPath, handler);
	}
	
	/**
	 * Mark all tags of the stale map as STALE in this provider.
	 */
	public void staleAllTags() throws Exception {
		final Date now = new Date();
		
		synchronized (aliasedMapLock) {
			aliasedMap.getTagsToStaleMap().forEach( (tagPathString, value ) -> {
				logger.trace("Marking tag STALE - path: {}, value={} and timestamp={}", tagPathString, value, now.getTime());
				getManagedTagProvider().updateValue(tagPathString,
						value, QualityCode.Bad_Stale, now);
			});	
		}
	}
	
	public ManagedTagProvider getManagedTagProvider() {
		return managedTagProvider;
	}
	
	public String getManagedTagProviderName() {
		return managedTagProviderName;
	}
	
	/**
	 * The map is returned together with its lock. Callers must synchronize on the second element
	 * before using the first.
	 */
	protected Pair<AliasedMap<A>, Object> getTagMap() {
		return Pair.of(this.aliasedMap, this.aliasedMapLock);
	}

	@Override
	public void addMetric(String metricName, TagValue value) {
		synchronized (aliasedMapLock) {
			try {
				logger.trace("Adding metric {} with value {}", metricName, value);
				aliasedMap.put(metricName, value);
			}
			catch(Exception e) {
				// Insert failures are logged and swallowed, so callers get no signal that the
				// insert failed.
				logger.error("Failed to insert metric into the map {} with no alias and value {}",metricName, value);
			}
		}
	}
	
	@Override
	public void addMetric(String metricName, Alias<A> alias, TagValue value) {
		synchronized (aliasedMapLock) {
			try {
				logger.trace("Adding metric {} with alias {} and with value {}", new Object[] {metricName, alias, value});
				aliasedMap.put(metricName, alias, value);
			}
			catch(Exception e) {
				logger.error("Failed to insert metric into the map {} with alias {} and value {}", new Object[] {metricName, alias, value});
			}
		}
	}

	@Override
	public String getMetricName(Alias<A> alias) {
		synchronized (aliasedMapLock) {
			// Returns null rather than throwing when the alias is unknown.
			if(aliasedMap == null || aliasedMap.getValues() == null || aliasedMap.getValues().get(alias) == null)
				return null;
			return aliasedMap.getValues().get(alias).getLeft();
		}
	}

	@Override
	public Alias<A> getAlias(String metricName) {
		synchronized (aliasedMapLock) {
			return aliasedMap.getAliases().get(metricName);
		}
	}

	@Override
	public boolean containsMetric(String metricName) {
		synchronized (aliasedMapLock) {
			return aliasedMap.contains(metricName);
		}
	}

	@Override
	public boolean containsMetric(Alias<A> alias) {
		synchronized (aliasedMapLock) {
			return aliasedMap.contains(alias);
		}
	}

	public TagValue getTagValue(String tagName) {
		synchronized (aliasedMapLock) {
			return aliasedMap.get(tagName);
		}
	}

	public TagValue getTagValue(Alias<A> alias) {
		synchronized (aliasedMapLock) {
			return aliasedMap.get(alias);
		}
	}

	/**
	 * Log all entries in the aliased map
	 */
	public void printAliasedMap() {
		if (logger.isTraceEnabled()) {
			synchronized (aliasedMapLock) {
				final Iterator<Map.Entry<Alias<A>, Pair<String, TagValue>>> it = aliasedMap.getValues().entrySet().iterator();
				while(it.hasNext()) {
					final Map.Entry<Alias<A>, Pair<String, TagValue>> entry = it.next();
					logger.trace("Entry: alias={} name={} and value={}", entry.getKey(),entry.getValue().getLeft(), entry.getValue().getRight());
				}
			}	
		}
	}

	public boolean hasTags() {
		synchronized (aliasedMapLock) {
			if(aliasedMap.isEmpty()) {
				return false;
			}
			return true;
		}	
	}

	public GatewayTagManager getTagManager() {
		return tagManager;
	}
}

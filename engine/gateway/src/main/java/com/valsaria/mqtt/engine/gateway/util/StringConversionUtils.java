/*
 * Rewrites a string with a namespace's conversion rules, applying each rule in turn to the result
 * of the one before. Regex rules use String.replaceAll, so their replacement may refer to groups
 * with $; the others replace every literal occurrence. Because the rules chain, their order
 * matters: rules "/" to "_" and then "_" to "-" turn "a/b" into "a-b". When asked, the converted
 * string is cached together with its original under the given descriptor.
 */
package com.valsaria.mqtt.engine.gateway.util;

import com.valsaria.mqtt.common.util.StringConversionCache;
import com.valsaria.mqtt.engine.gateway.record.NamespaceConvertRecord;

import java.util.Map;

import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringConversionUtils {
	private static Logger logger = LoggerFactory.getLogger(StringConversionUtils.class.getName());
	
    public static String convert(String originalString, Map<Integer, NamespaceConvertRecord> namespaceConvertRecords, boolean storeToMetricCache, SparkplugDescriptor sparkplugDescriptor) {
    	
    	// Null input returns null and skips the cache entirely.
    	if (originalString == null) {
    		return null;
    	}
    	
    	String convertedString = originalString;
    	
    	if (namespaceConvertRecords != null && !namespaceConvertRecords.isEmpty() && namespaceConvertRecords.values() != null) {
	    	// Rules run in the map's value iteration order, not sorted by key.
	    	for (NamespaceConvertRecord namespaceConvertRecord : namespaceConvertRecords.values()) {
	    		if (namespaceConvertRecord.isRegex()) {
	    			logger.debug("String conversion (regex) for {}: {} -> {}", originalString, namespaceConvertRecord.getSource(), namespaceConvertRecord.getReplacement());
	        		convertedString = convertedString.replaceAll(namespaceConvertRecord.getSource(), namespaceConvertRecord.getReplacement());
	        		logger.trace("Replaced '{}' regex in original string with '{}'. The new string is {}", namespaceConvertRecord.getSource(), namespaceConvertRecord.getReplacement(), convertedString);
	    		} else {
	    			logger.debug("String conversion for {}: {} -> {}", originalString, namespaceConvertRecord.getSource(), namespaceConvertRecord.getReplacement());
		    		convertedString = convertedString.replace(namespaceConvertRecord.getSource(), namespaceConvertRecord.getReplacement());
		    		logger.trace("Replaced '{}' strings in original string with '{}'. The new string is {}", namespaceConvertRecord.getSource(), namespaceConvertRecord.getReplacement(), convertedString);
	    		}    				
	    	}
    	}
			    	
    	if (storeToMetricCache) {
    		// The original string is stored beside the converted one so later code can map a
    		// converted name back.
    		StringConversionCache.getInstance().addMetric(sparkplugDescriptor, convertedString, originalString);
    	}
    	
    	return convertedString;
    }
}

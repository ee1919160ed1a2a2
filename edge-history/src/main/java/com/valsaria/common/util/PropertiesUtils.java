/*
 * Holds two helpers for string-keyed maps: one copies a map into java.util.Properties, and the
 * other logs a nested map recursively.
 */
package com.valsaria.common.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

public class PropertiesUtils {
	
	/**
	 * Each value is stored as its toString(), so a null value throws. The map's key order is not
	 * kept.
	 */
	public static Properties toProperties(Map<String, Object> map) throws Exception {
		
		Properties props = new Properties();
		
		for (String key : map.keySet()) {	
			Object value = map.get(key);
			props.put(key, value.toString());
		}
		return props;
	}
	
	/**
	 * Keys are cast to String and values must not be null. A nested map recurses with the prefix
	 * indented by four more spaces, and collection elements are logged at info while every other
	 * line is logged at debug.
	 */
	public static void logPropertyMap(Map<?,?> props, String prefix, Logger logger) {
		
		Iterator<?> it = props.keySet().iterator();
		while (it.hasNext()) {
		   String key = (String) it.next();
		   Object value = props.get(key);

		   if (Map.class.isAssignableFrom(value.getClass())) {
			   // In SLF4J a "{" without a closing "}" is literal text, so prefix "  " and key "db"
			   // give "  db = {".
			   logger.debug("{}{} = {", prefix, key);
			   logPropertyMap((Map<?,?>) value, prefix + "    ", logger);
			   logger.debug("{}}", prefix);
		   } else if (Collection.class.isAssignableFrom(value.getClass())) {
			   logger.debug("{}{} = [", prefix, key);
			   for (Object val: (Collection<?>) value) {
				   logger.info("{}{} ({})", prefix + "    ", val, val.getClass());
			   }
			   logger.debug("{}]", prefix);			
		   } else {
			   logger.debug("{}{} = {} ({})", prefix, key, value, value.getClass());	
		   }    
		}
	}
}

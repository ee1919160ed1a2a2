/*
 * Defines a fixed set of tag editing properties, each with a name, default value, category and
 * three lookup keys built by prefixing fixed strings. All but EngUnit are built through desc as
 * BasicDescriptiveProperty objects. EngUnit is a BasicConfigurationProperty with the same key
 * scheme. getAllProperties gathers them into one array.
 */
package com.valsaria.mqtt.common.model;

import com.inductiveautomation.ignition.common.config.BasicConfigurationProperty;
import com.inductiveautomation.ignition.common.config.BasicDescriptiveProperty;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.sqltags.model.types.ClampMode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DeadbandMode;
import com.inductiveautomation.ignition.common.sqltags.model.types.ScaleMode;

public class NonDefaultProp {
	
	/**
	 * Category names passed to categoryKey. For example, CAT_NUM gives
	 * tags.editing.category.numeric.
	 */
	public static final String CAT_META = "meta";
	public static final String CAT_NUM = "numeric";
	
	public static final Property<String> Documentation = desc("documentation", String.class, "", CAT_META);
	/**
	 * Defaults include a deadband of 0.0001, scaling off, raw 0 to 100 against scaled 0 to 10, and
	 * engineering limits of 0 to 100 with no clamping.
	 */
	public static final Property<String> FormatString = desc("formatString", String.class, "#,##0.##", CAT_NUM);
	public static final Property<Double> Deadband = desc("deadband", Double.class, 0.0001d, CAT_NUM);
	public static final Property<DeadbandMode> DeadbandMode_2 = desc("deadbandMode", DeadbandMode.class, DeadbandMode.Absolute, CAT_NUM);
	public static final Property<ScaleMode> ScaleMode_2 = desc("scaleMode", ScaleMode.class, ScaleMode.Off, CAT_NUM);
	public static final Property<Double> RawLow = desc("rawLow", Double.class, 0.0, CAT_NUM);
	public static final Property<Double> RawHigh = desc("rawHigh", Double.class, 100.0, CAT_NUM);
	public static final Property<Double> ScaledLow = desc("scaledLow", Double.class, 0.0, CAT_NUM);
	public static final Property<Double> ScaledHigh = desc("scaledHigh", Double.class, 10.0, CAT_NUM);
	public static final Property<String> EngUnit = new BasicConfigurationProperty("engUnit", propertyKey("engUnit"), categoryKey(CAT_NUM), descriptionKey("engUnit"), String.class, "");
	public static final Property<Double> EngLow = desc("engLow", Double.class, 0.0, CAT_NUM);
	public static final Property<Double> EngHigh = desc("engHigh", Double.class, 100.0, CAT_NUM);
	public static final Property<ClampMode> EngLimitMode = desc("engLimitMode", ClampMode.class, ClampMode.No_Clamp, CAT_NUM);
	
	/**
	 * Each key helper prepends a fixed prefix. For example, propertyKey("deadband") gives
	 * tags.editing.prop.deadband.
	 */
	public static String propertyKey(String property) {
		return "tags.editing.prop." + property;
	}

	public static String categoryKey(String category) {
		return "tags.editing.category." + category;
	}

	public static String descriptionKey(String property) {
		return "tags.editing.description." + property;
	}
	
	/**
	 * Uses name for both the property key and the description key, and category only for the
	 * category key.
	 */
	protected static <T> Property<T> desc(String name, Class<T> clazz, T defaultVal, String category) {
		return new BasicDescriptiveProperty(name, propertyKey(name), categoryKey(category), descriptionKey(name), clazz, defaultVal);
	}
	
	/**
	 * Builds a new array of all 13 properties on each call, so a caller changing it affects no one
	 * else.
	 */
	public static Property<?>[] getAllProperties(){
		return new Property<?>[] {Documentation, FormatString, Deadband, DeadbandMode_2, 
				ScaleMode_2, RawLow, RawHigh, ScaledLow, ScaledHigh, EngUnit, EngLow,EngHigh,EngLimitMode};
	}
}

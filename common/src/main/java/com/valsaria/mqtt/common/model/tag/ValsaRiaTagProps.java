/*
 * Holds shared Ignition property keys for tag configuration. These cover store-and-forward,
 * payload exclusion and event-tracer flags, a configured tag path, and Sparkplug group, edge node
 * and device ids.
 */
package com.valsaria.mqtt.common.model.tag;

import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.config.Property;

public class ValsaRiaTagProps {

	/**
	 * Every key has a null default, so an unset flag reads as null rather than false.
	 */
	public static final Property<Boolean> StoreAndForward = new BasicProperty<Boolean>("StoreAndForward", Boolean.class, null);
	/**
	 * This Boolean property is separate from the three-valued ExcludeFromPayload enum and cannot
	 * hold DEFAULT.
	 */
	public static final Property<Boolean> ExcludeFromPayload = new BasicProperty<Boolean>("ExcludeFromPayload", Boolean.class, null);
	public static final Property<String> ConfiguredTagPath = new BasicProperty<String>("ConfiguredTagPath", String.class, null);
	public static final Property<Boolean> TagEventTracer = new BasicProperty<Boolean>("TagEventTracer", Boolean.class, null);
	public static final Property<String> SparkplugGroupId = new BasicProperty<String>("SparkplugGroupId", String.class, null);
	public static final Property<String> SparkplugEdgeNodeId = new BasicProperty<String>("SparkplugEdgeNodeId", String.class, null);
	public static final Property<String> SparkplugDeviceId = new BasicProperty<String>("SparkplugDeviceId", String.class, null);
	
}

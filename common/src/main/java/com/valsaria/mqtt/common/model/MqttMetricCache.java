/*
 * Contract for a cache that maps metric names to aliases of type A and back. It covers adding a
 * metric with or without a given alias, lookup in both directions, removal by either name or
 * alias, and clearing.
 */
package com.valsaria.mqtt.common.model;

import com.valsaria.common.sparkplug.model.Alias;

public interface MqttMetricCache<A> {
	public void addMetric(String metricName, Alias<A> alias, TagValue tag);
	public void addMetric(String metricName, TagValue tag);	
	public String getMetricName(Alias<A> alias);
	public Alias<A> getAlias(String metricName);
	public void removeFromCache(String metricName);
	public void removeFromCacheByAlias(Alias<A> alias);
	public boolean containsMetric(String metricName);
	public boolean containsMetric(Alias<A> alias);
	public void clear();
}

/*
 * Holds one descriptor's snapshot of tag paths, each with its metric context and read value, in a
 * map sorted by tag path. The three getters return parallel lists in that sorted order.
 * removeValue deletes an entry so it is not returned afterwards.
 */
package com.valsaria.mqtt.common.gateway.agent.periodic;

import com.valsaria.common.sparkplug.model.MetricContext;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class PendingHybridPushContext {
	
	/**
	 * TreeMap keeps entries in the tag paths' sort order, which gives all three getters the same
	 * ordering.
	 */
	private final Map<TagPath, ValueContext> valueMap;
	
	/**
	 * The lists are matched by index. A repeated tag path keeps only its last entry, so three
	 * entries with two equal paths give a map of two.
	 */
	public PendingHybridPushContext(ArrayList<TagPath> tagPathList, ArrayList<MetricContext> metricContextList, List<QualifiedValue> qualifiedValues) throws CirrusException {
		// Do basic error checking for the array list sizes
		if(tagPathList == null || metricContextList == null || qualifiedValues == null) {
			throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "PendingHybridPushContext must be initialized with non-null values");
		}
		if(tagPathList.size() != metricContextList.size() || tagPathList.size() != qualifiedValues.size()) {
			throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "PendingHybridPushContext must be initialized with Lists of the same size");
		}
		
		// Values are kept sorted by tag path
		valueMap = new TreeMap<TagPath, ValueContext>();
		for(int i = 0; i < tagPathList.size(); i++) {
			valueMap.put(tagPathList.get(i), new ValueContext(metricContextList.get(i), qualifiedValues.get(i))); 
		}			
	}
	
	public void removeValue(TagPath tagPath) {
		valueMap.remove(tagPath);
	}
	
	/**
	 * Each call returns a new list, so changes to it do not reach the map.
	 */
	public List<TagPath> getTagPathList() {
		// Create a snapshot of the tag paths
		return new ArrayList<>(valueMap.keySet());
	}
	
	/**
	 * Lists from separate getter calls line up by index only if no removeValue happens between the
	 * calls.
	 */
	public List<MetricContext> getMetricContextList() {
		return valueMap.values().stream()
				.map(ValueContext::getMetricContext)
				.collect(Collectors.toList());
	}
	
	public List<QualifiedValue> getQualifiedValues() {
		return valueMap.values().stream()
				.map(ValueContext::getQualifiedValue)
				.collect(Collectors.toList());
	}
	
	/**
	 * Pairs a metric context with the value read for the same tag path.
	 */
	private class ValueContext {
		public final MetricContext metricContext;
		public final QualifiedValue qualifiedValue;
		
		public ValueContext(MetricContext metricContext, QualifiedValue qualifiedValue) {
			this.metricContext = metricContext;
			this.qualifiedValue = qualifiedValue;
		}

		public MetricContext getMetricContext() {
			return metricContext;
		}

		public QualifiedValue getQualifiedValue() {
			return qualifiedValue;
		}
	}

}

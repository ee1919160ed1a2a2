package com.valsaria.mqtt.engine.gateway.record;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The fields are display name, default subscriptions, filter template, filters that are always
 * included, and root folder. A null filter template means topic token filters are ignored.
 */
public enum NamespaceType {
	SparkplugA("Sparkplug A", "spAv1.0/#", "", null, ""),
	SparkplugB("Sparkplug B", "spBv1.0/#", "", null, ""),
	Elecsys("Elecsys", "tags/#,RBE/#,JPG/#,sys/#,cmd/#",	// Defines the static subscription filters
			// Defines the topic token filters notation
			"tags/#GROUP_FILTER_TAG#/#EDGE_NODE_FILTER_TAG#/#,RBE/#GROUP_FILTER_TAG#/#EDGE_NODE_FILTER_TAG#/#,RBE/#GROUP_FILTER_TAG#/+/#EDGE_NODE_FILTER_TAG#/#,JPG/#GROUP_FILTER_TAG#/#EDGE_NODE_FILTER_TAG#/#",	
			"sys/#,cmd/#", ""),				// Defines the static filters
	Xirgo("Xirgo", "+/LSD/#", null, null, ""),
	BBWzzard("B&B Wzzard", "", null, null, "");
	
	
	private String name;
	private String subscriptions;
	private String filterForm;
	private String staticFilters;
	private String folder;
	
	private NamespaceType(String name, String subscriptions, String filterForm, String staticFilters, String folder) {
		this.name = name;
		this.subscriptions = subscriptions;
		this.filterForm = filterForm;
		this.staticFilters = staticFilters;
		this.folder = folder;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Builds a subscription string from the provided filters. This method supports multiple filters
	 * by converting the string to a , separated list. Currently this method only supports building
	 * filters for Sparkplug and Elecsys namespaces. All others will return the static topic set.
	 * @param topicTokenFilters List of filters used for a subscription
	 * @return A string that has each filter broken into a , separated list of subscriptions.
	 */
	public String getSubscriptions(List<Map<String, String>> topicTokenFilters) {
		
		//Check to see if we need to build custom topic subscriptions from filters
		if ( topicTokenFilters == null || topicTokenFilters.isEmpty() 
			 || filterForm == null) {
			// With no filters, or no template, the comma-separated default list is returned
			// unchanged.
			return subscriptions;
		}
		
		StringBuilder sb = new StringBuilder();
		if(staticFilters != null) {
			sb.append(staticFilters).append(",");
		}
			//Iterate through each filter
		if( (this == SparkplugA) || (this == SparkplugB) ) {
			String namespaceToken = (this == SparkplugA) ? "spAv1.0" : "spBv1.0";
			
			for(Map<String, String> filterMap : topicTokenFilters) {
				//Apply in all three filter modes (group & edge node, only group, and only edge node)
				if(filterMap.containsKey("#GROUP_FILTER_TAG#") && filterMap.containsKey("#EDGE_NODE_FILTER_TAG#")) {
					// With group G and edge node N on Sparkplug B, this produces
					// "spBv1.0/G/+/N/#".
					sb.append(namespaceToken).append("/").append(filterMap.get("#GROUP_FILTER_TAG#")).append("/+/").append(filterMap.get("#EDGE_NODE_FILTER_TAG#")).append("/#,");
				} else if(filterMap.containsKey("#GROUP_FILTER_TAG#")) {
					sb.append(namespaceToken).append("/").append(filterMap.get("#GROUP_FILTER_TAG#")).append("/#,");
				} else if(filterMap.containsKey("#EDGE_NODE_FILTER_TAG#")) {
					// With only edge node N, both the group and the message type are wildcards:
					// "spAv1.0/+/+/N/#".
					sb.append(namespaceToken).append("/+/+/").append(filterMap.get("#EDGE_NODE_FILTER_TAG#")).append("/#,");
				}
			}
			
		} else if (this == Elecsys) {
			//Iterate through each filter
			for(Map<String, String> filterMap : topicTokenFilters) {
				// Each filter starts from a fresh copy of the template, so one filter's
				// substitutions never leak into the next.
				String filterString = new String(filterForm);
				
					// A filter map with neither tag adds nothing for Elecsys.
					if(filterMap.containsKey("#GROUP_FILTER_TAG#") && filterMap.containsKey("#EDGE_NODE_FILTER_TAG#")) {
						//Apply in all three filter modes (group & edge node, only group, and only edge node)
						for(Entry<String,String> filter : filterMap.entrySet()) {
							//Remove whitespace chars
							filterString = filterString.replace(filter.getKey(), filter.getValue().trim());
						}
						sb.append(filterString).append(",");
					} else if(filterMap.containsKey("#GROUP_FILTER_TAG#")) {
						// This writes into the caller's map, so after the call that filter map
						// also contains the "+" wildcard.
						filterMap.put("#EDGE_NODE_FILTER_TAG#", "+");
						for(Entry<String,String> filter : filterMap.entrySet()) {
							//Remove whitespace chars
							filterString = filterString.replace(filter.getKey(), filter.getValue().trim());
						}
						sb.append(filterString).append(",");
					} else if(filterMap.containsKey("#EDGE_NODE_FILTER_TAG#")) {
						filterMap.put("#GROUP_FILTER_TAG#", "+");
						for(Entry<String,String> filter : filterMap.entrySet()) {
							//Remove whitespace chars
							filterString = filterString.replace(filter.getKey(), filter.getValue().trim());
						}
						sb.append(filterString).append(",");
					}
			}
		} else {
			//Iterate through each filter
			for(Map<String, String> filterMap : topicTokenFilters) {
				String filterString = new String(filterForm);
				// Any key found in the template is replaced with its trimmed value. Keys that do
				// not appear in the template have no effect.
				for(Entry<String,String> filter : filterMap.entrySet()) {
					//Remove whitespace chars
					filterString = filterString.replace(filter.getKey(), filter.getValue().trim());
				}
				sb.append(filterString).append(",");
			}
		}	
			
		// Remove last comma
		return (sb.length() > 0) ? sb.substring(0, sb.length()-1) : "";
	}
	
	public String getFolder() {
		return folder;
	}
	
	public boolean nameMatches(String name) {
		return getName().equals(name);
	}
	
	public boolean folderMatches(String folder) {
		// This throws if folder is null. Every constant currently sets it to "".
		return getFolder().equals(folder);
	}
}

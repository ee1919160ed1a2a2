/*
 * Declares the callback that hands on a received Sparkplug metric with its edge node, descriptor
 * and tag provider name.
 */
package com.valsaria.common.gateway;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugDescriptor;

public interface MetricCallback {

    public void onMetric(EdgeNodeDescriptor edgeNodeDescriptor, SparkplugDescriptor sparkplugDescriptor, String tagProviderName, Metric metric);
}

package com.valsaria.mqtt.edge.history;

import java.util.List;

import org.eclipse.tahu.message.model.Metric;

/**
 * A batch of stored metrics taken from or given back to a history store.
 */
public class HistoryRecord {

	private final List<Metric> metrics;

	/**
	 * The list is held as given, not copied, so setHistorical also flags the caller's metric
	 * objects.
	 */
	public HistoryRecord(List<Metric> metrics) {
		this.metrics = metrics;
	}

	public List<Metric> getMetrics() {
		return metrics;
	}

	/**
	 * Sets the historical flag of every metric of the record.
	 */
	public void setHistorical(boolean historical) {
		if (metrics != null) {
			metrics.forEach(metric -> metric.setHistorical(historical));
		}
	}
}

package com.valsaria.mqtt.edge.history;

import java.util.Optional;

import org.eclipse.tahu.message.model.MetricDataType;

/**
 * Callback from history stores to their host for store lookup and metric and message updates. The
 * name-based defaults do nothing, so implementations that only provide the id-based methods still
 * compile.
 */
public interface HistoryStoreCallback {

	/**
	 * Checks if a History Store exists for a gateway/server
	 *
	 * @param id the id of the History Store
	 * @return boolean if the History Store exists
	 */
	@Deprecated(since = "Ignition 8.3")
	public boolean hasHistoryStore(Long id);

	/**
	 * Check to see if a History Store exists for a gateway/server
	 *
	 * @param name the name of the History Store
	 * @return boolean if the History Store exists
	 */
	default public boolean hasHistoryStore(String name) {
		// The default reports no store, so callers using names see nothing until it is overridden.
		return false;
	}

	/**
	 * Retrieves the history store if it exists for a gateway.
	 *
	 * @param id the id of the History Store
	 * @return History Store
	 */
	@Deprecated(since = "Ignition 8.3")
	public IHistoryStore getHistoryStore(Long id);

	/**
	 * Retrieves the history store if it exists for a gateway.
	 *
	 * @param name the name of the History Store
	 * @return History Store
	 */
	default Optional<IHistoryStore> getHistoryStore(String name) {
		// The default returns empty rather than null, so callers can check the Optional safely.
		return Optional.empty();
	}

	/**
	 * Adds a History Store for a gateway/server
	 *
	 * @param id the id of the History Store
	 * @param historyStore History Store
	 */
	@Deprecated(since = "Ignition 8.3")
	public void addHistoryStore(long id, IHistoryStore historyStore);

	/**
	 * Adds a History Store for a gateway/server
	 *
	 * @param name the name of the History Store
	 * @param historyStore History Store
	 */
	default public void addHistoryStore(String name, IHistoryStore historyStore) {
		// The default discards the store; only overriding implementations keep it.
		return ;
	}

	/**
	 * Removes the History Store from a gateway/server
	 *
	 * @param id the id of the History Store
	 * @return History Store
	 */
	@Deprecated(since = "Ignition 8.3")
	public IHistoryStore removeHistoryStore(long id);

	/**
	 * Removes the History Store from a gateway/server
	 *
	 * @param name the name of the History Store
	 * @return History Store
	 */
	default Optional<IHistoryStore> removeHistoryStore(String name) {
		// The default removes nothing and returns empty.
		return Optional.empty();
	}

	public void onMetricUpdate(String tagName, MetricDataType metricDataType, Object value);

	public void onMetricUpdate(String tagName, MetricDataType metricDataType, Object value, String edgeNodeName, String deviceName);

	public void onMessageUpdate(int numberOfMessages);

	public void removeMetric(String tagName);

}

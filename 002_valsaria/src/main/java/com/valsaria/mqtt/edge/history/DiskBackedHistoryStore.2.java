package com.valsaria.mqtt.edge.history;
import com.valsaria.common.util.exception.CirrusException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("SqlDialectInspection")
public class DiskBackedHistoryStore extends HistoryStore {

	private static Logger logger = LoggerFactory.getLogger(DiskBackedHistoryStore.class.getName());

	/*----------------------------------------------------------- Package Properties ----------------------------------------------------------*/

	private final int queryTimeout;
	/**
	 * Not final and checked for null before each query: it can be absent while the store is still
	 * enabled.
	 */
	private DataSource dataSource;
	private DiskBackedTableManager tableManager;

	/*------------------------------------------------------------ Overridden Methods -----------------------------------------------------------*/

	/**
	 *
	 * @return a Set of descriptors currently in the history for all the nodes
	 */
	@Override
	public Set<EdgeNodeDescriptor> getEdgeNodeDescriptors() {
		// The whole read runs under the shared store lock, so it never overlaps a drain, register
		// or unregister that takes the same lock.
		synchronized (getLock()) {
			Set<EdgeNodeDescriptor> edgeNodeNames = new HashSet<>();
			if (isEnabled()) {
				String sql = DiskBackedHistoryUtils.formSqlGetEdgeNodesStatement();
				logger.debug("Getting Edge Node names, sql={}", sql);

				// The store can be enabled before a data source is assigned, or after it has been
				// cleared; an empty set is returned instead of failing.
				if (dataSource == null) {
					logger.error("Failed to get the Edge Node names from the '{}' history store", getName());
					return edgeNodeNames;
				}

				// One pooled connection per call; both the connection and the statement close on
				// every exit. Any failure while enabled triggers resetH2DbService; once disabled,
				// errors are treated as shutdown noise and no reset is attempted.
				try (Connection h2dbConnection = dataSource.getConnection();
					 PreparedStatement statement = h2dbConnection.prepareStatement(sql);) {
					statement.setQueryTimeout(queryTimeout);
					try (ResultSet resultSet = statement.executeQuery()) {
						while (resultSet.next()) {
							String edgeNodeId = resultSet.getString("EDGENODEID");
							edgeNodeNames.add(new EdgeNodeDescriptor(edgeNodeId));
						}
					} catch (Exception e) {
						// The inner catch covers only query execution and row reading, so a reset
						// here and one in the outer catch never both run for the same failure.
						if (isEnabled()) {
							logger.error("Failed to get node names after setting the query timetout", e);
							resetH2DbService();
						} else {
							logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
						}
					}
				} catch (Exception e) {
					if (isEnabled()) {
						logger.error("Failed to get node names", e);
						resetH2DbService();
					} else {
						logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
					}
				}
			}

			return edgeNodeNames;
		}
	}

	@Override
	public void setEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
		// Nothing to do
	}

	@Override
	public void removeEdgeNodeName(EdgeNodeDescriptor edgeNodeDescriptor) {
		// Remove the edge node from the history store
		try {
			// Metric and record registrations are removed together under one lock, so no other
			// locked operation sees one removed without the other. If the first unregister throws,
			// the second is skipped and the exception is only logged.
			synchronized (getLock()) {
				logger.debug("Removing Edge Node {} from the History Store", edgeNodeDescriptor);
				unregisterEdgeNode(edgeNodeDescriptor);
				unregisterRecordEdgeNode(edgeNodeDescriptor);
			}
		} catch (CirrusException e) {
			logger.warn("Failed to remove EdgeNode {} by name", edgeNodeDescriptor.getDescriptorString(), e);
		}
	}

	@Override
	public Set<String> getDeviceNames(EdgeNodeDescriptor edgeNodeDescriptor) {
		// Starts as an empty set, so a disabled store returns an empty result rather than null.
		Set<String> deviceNames = new HashSet<>();
		synchronized (getLock()) {
			if (isEnabled()) {
				deviceNames = getDeviceNamesInternal(edgeNodeDescriptor);
			}
		}

		return deviceNames;
	}

	@Override
	public void setDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// Nothing to do
	}

	@Override
	public void removeDeviceName(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		try {
			// Device metric and record registrations are removed together under the store lock; a
			// CirrusException from the first call skips the second.
			synchronized (getLock()) {
				logger.debug("Removing Device {}/{} from the History Store", edgeNodeDescriptor, deviceId);
				unregisterDevice(edgeNodeDescriptor, deviceId);
				unregisterRecordDevice(edgeNodeDescriptor, deviceId);
			}
		} catch (CirrusException e) {
			logger.warn("Failed to remove Device {} by name", deviceId, e);
		}
	}

	@Override
	public boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			synchronized (getLock()) {
				// A null device ID asks the table manager for the edge node's metric tables, not a
				// single device's. History exists when at least one such table exists, whatever
				// its row count.
				return hasMetricHistory(edgeNodeDescriptor, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null));
			}
		}
		return false;
	}

	private boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		boolean ret = false;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					ret = true;
				}

				logger.debug("Has history for edgeNodeId={} ? {}", edgeNodeDescriptor.getDescriptorString(), ret);
			}
		}

		return ret;
	}

	@Override
	public int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return getMetricHistorySize(edgeNodeDescriptor, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null));
			}
		}
		return 0;
	}

	/**
	 * The total across all existing tables. The -1 argument is passed to
	 * getNumberOfEntriesInternal on every size query and drain-all path. For example, tables
	 * holding 3 and 5 rows give 8.
	 */
	private int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		int count = 0;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					// With no tables the loop does not run, so the count stays 0.
					for (String tableName : tableNames)
						count += getNumberOfEntriesInternal(tableName, -1);
				}

				logger.debug("Metric history count for edgeNodeId={} ? {}", edgeNodeDescriptor.getDescriptorString(), count);
			}
		}

		return count;
	}

	@Override
	public boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return hasMetricHistory(edgeNodeDescriptor, deviceId, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId));
			}
		}
		return false;
	}

	private boolean hasMetricHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
		boolean ret = false;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					ret = true;
				}

				logger.debug("Has history for edgeNodeId={} and deviceId={} ? {}", edgeNodeDescriptor.getDescriptorString(), deviceId, ret);
			}
		}

		return ret;
	}

	@Override
	public int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return getMetricHistorySize(edgeNodeDescriptor, deviceId, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId));
			}
		}
		return 0;
	}

	private int getMetricHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
		int count = 0;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					for (String tableName : tableNames)
						count += getNumberOfEntriesInternal(tableName, -1);
				}

				logger.debug("Metric history count for edgeNodeId={} and deviceId={} ? {}", edgeNodeDescriptor.getDescriptorString(), deviceId, count);
			}
		}

		return count;
	}

	@Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			synchronized (getLock()) {
				// Record history is tracked in separate tables from metric history, so the two can
				// differ for the same edge node.
				return hasRecordHistory(edgeNodeDescriptor, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null));
			}
		}
		return false;
	}

	private boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		boolean ret = false;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					ret = true;
				}

				logger.debug("Has record history for edgeNodeId={} ? {}", edgeNodeDescriptor.getDescriptorString(), ret);
			}
		}

		return ret;
	}

	@Override
	public int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return getRecordHistorySize(edgeNodeDescriptor, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null));
			}
		}
		return 0;
	}

	private int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		int count = 0;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					for (String tableName : tableNames)
						count += getNumberOfEntriesInternal(tableName, -1);
				}

				logger.debug("Record history count for edgeNodeId={} ? {}", edgeNodeDescriptor.getDescriptorString(), count);
			}
		}

		return count;
	}

	@Override
	public boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return hasRecordHistory(edgeNodeDescriptor, deviceId, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, deviceId));
			}
		}
		return false;
	}

	private boolean hasRecordHistory(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
		boolean ret = false;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					ret = true;
				}

				logger.debug("Has record history for edgeNodeId={} and deviceId={} ? {}", edgeNodeDescriptor.getDescriptorString(), deviceId, ret);
			}
		}

		return ret;
	}

	@Override
	public int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if (isEnabled()) {
			synchronized (getLock()) {
				return getRecordHistorySize(edgeNodeDescriptor, deviceId, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, deviceId));
			}
		}
		return 0;
	}

	private int getRecordHistorySize(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
		int count = 0;
		if (isEnabled()) {
			synchronized (getLock()) {
				if (tableNames.size() > 0) {
					for (String tableName : tableNames)
						count += getNumberOfEntriesInternal(tableName, -1);
				}

				logger.debug("Record history count for edgeNodeId={} and deviceId={} ? {}", edgeNodeDescriptor.getDescriptorString(), deviceId, count);
			}
		}

		return count;
	}

	@Override
	public byte[] getEdgeNodeBirth(EdgeNodeDescriptor edgeNodeDescriptor) {
		synchronized (getLock()) {
			// A null DEVICEID marks the edge node's own row in SPARKPLUG_IDS, as opposed to its
			// device rows; "= NULL" would never match, so IS NULL is required.
			String sql = "SELECT "
				+ "CACHEDBIRTH"
				+ " FROM "
				+ "SPARKPLUG_IDS"
				+ " WHERE " + "EDGENODEID" + " = ? AND "
				+ "DEVICEID" + " IS NULL;";
			// Declared outside the try-with-resources so the finally block can close it; it is not
			// one of the auto-closed resources.
			ResultSet resultSet = null;
			if (dataSource == null) {
				logger.error("Failed to get the Edge Node BIRTH for {} from the '{}' history store", edgeNodeDescriptor, getName());
				return null;
			}
			try (Connection h2dbConnection = dataSource.getConnection();
				 PreparedStatement statement = h2dbConnection.prepareStatement(sql);) {
				statement.setQueryTimeout(queryTimeout);
				statement.setString(1, edgeNodeDescriptor.toString());
				resultSet = statement.executeQuery();
				// Only the first matching row is read. A row with a null CACHEDBIRTH returns null
				// here, while no row at all falls through to the null return after the finally
				// block.
				if (resultSet.next()) {
					InputStream inputStream = resultSet.getBinaryStream("CACHEDBIRTH");
					if (inputStream != null) {
						byte[] bytes = IOUtils.toByteArray(inputStream);
						logger.debug("Got the NBIRTH for {} with size={}", edgeNodeDescriptor, bytes.length);
						logger.trace("\tUsing sql: {} with 1={}", sql, edgeNodeDescriptor.toString());
						return bytes;
					}
					logger.debug("No NBIRTH stored for {}", edgeNodeDescriptor);
					logger.trace("\tUsing sql: {} with 1={}}", sql, edgeNodeDescriptor.toString());
					return null;
				}
			} catch (Exception e) {
				if (isEnabled()) {
					logger.error("Failed to get the Edge Node BIRTH for {}", edgeNodeDescriptor, e);
					resetH2DbService();
				} else {
					logger.debug("Failed to get the Edge Node BIRTH for {}", edgeNodeDescriptor);
				}
				return null;
			} finally {
				if (resultSet != null) {
					try {
						resultSet.close();
						resultSet = null;
					} catch (Exception e) {
						logger.error("Failed to close the resultSet", e);
					}
				}
			}

			// Reached only when no row matched the edge node; every other path has already
			// returned.
			logger.debug("No stored NBIRTH for {}", edgeNodeDescriptor);
			logger.trace("\tUsing sql: {} with 1={}", sql, edgeNodeDescriptor.toString());
			return null;
		}
	}

	@Override
	public byte[] getDeviceBirth(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		synchronized (getLock()) {

			String sql = "SELECT "
				+ "CACHEDBIRTH"
				+ " FROM "
				+ "SPARKPLUG_IDS"
				+ " WHERE " + "EDGENODEID" + " = ? AND "
				+ "DEVICEID" + " = ?;";

			// Both keys are bound as statement parameters. A null device ID would need IS NULL to
			// match anything, so it is rejected before any connection is opened.
			if (edgeNodeDescriptor == null || deviceId == null) {
				logger.warn("Edge Node and the Device ID must not be null when fetching a DBIRTH - edgeNodeDescriptor={} and deviceId={}",
					edgeNodeDescriptor, deviceId);
				return null;
			}

			ResultSet resultSet = null;
			if (dataSource == null) {
				logger.error("Failed to get the Device BIRTH for {}/{} from the '{}' history store", edgeNodeDescriptor, deviceId, getName());
				return null;
			}
			try (Connection h2dbConnection = dataSource.getConnection();
				 PreparedStatement statement = h2dbConnection.prepareStatement(sql);
			) {
				statement.setQueryTimeout(queryTimeout);
				statement.setString(1, edgeNodeDescriptor.toString());
				statement.setString(2, deviceId);
				resultSet = statement.executeQuery();
				// Same three outcomes as the edge node lookup: the bytes, null for a row with no
				// stored BIRTH, or null for no row at all.
				if (resultSet.next()) {
					InputStream inputStream = resultSet.getBinaryStream("CACHEDBIRTH");
					if (inputStream != null) {
						byte[] bytes = IOUtils.toByteArray(inputStream);
						logger.debug("Got the DBIRTH for {}/{} with size={}", edgeNodeDescriptor, deviceId, bytes.length);
						logger.trace("\tUsing sql: {} with 1={} and 2={}", sql, edgeNodeDescriptor.toString(), deviceId);
						return bytes;
					}
					logger.debug("No DBIRTH stored for {}/{}", edgeNodeDescriptor, deviceId);
					logger.trace("\tUsing sql: {} with 1={} and 2={}", sql, edgeNodeDescriptor.toString(), deviceId);
					return null;
				}
			} catch (Exception e) {
				if (isEnabled()) {
					logger.error("Failed to get the Device BIRTH for {}/{}", edgeNodeDescriptor, deviceId, e);
					resetH2DbService();
				} else {
					logger.debug("Failed to get the Device BIRTH for {}/{}", edgeNodeDescriptor, deviceId);
				}
				return null;
			} finally {
				if (resultSet != null) {
					try {
						resultSet.close();
						resultSet = null;
					} catch (Exception e) {
						logger.error("Failed to close the resultSet", e);
					}
				}
			}

			logger.debug("No stored DBIRTH for {}/{}", edgeNodeDescriptor, deviceId);
			logger.trace("\tUsing sql: {} with 1={} and 2={}", sql, edgeNodeDescriptor.toString(), deviceId);
			return null;
		}

	}

	@Override
	public List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, int numH2dbRecords) {
		// No isEnabled check here, unlike drainAllMetrics; the overload being called decides what
		// happens when the store is disabled. numH2dbRecords is passed through unchanged.
		return drainMetrics(edgeNodeDescriptor, null, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null), numH2dbRecords);
	}

	@Override
	public List<Metric> drainMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, int numH2dbRecords) {
		return drainMetrics(edgeNodeDescriptor, deviceId, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId), numH2dbRecords);
	}

	@Override
	public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		List<Metric> metrics = new ArrayList<>();
		if (isEnabled()) {
			// The -1 limit is the same value the size queries use, passed to the shared drain
			// helpers.
			metrics = drainMetrics(edgeNodeDescriptor, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null), -1);
		}

		return metrics;
	}

	@Override
	public List<Metric> drainAllMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		List<Metric> metrics = new ArrayList<>();
		if (isEnabled()) {
			metrics = drainMetrics(edgeNodeDescriptor, deviceId, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId), -1);
		}

		return metrics;
	}

	@Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor) {
		List<HistoryRecord> historyRecords = new ArrayList<>();
		if (isEnabled()) {
			historyRecords = drainRecords(edgeNodeDescriptor, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null));
		}

		return historyRecords;
	}

	@Override
	public List<HistoryRecord> drainAllRecords(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		// Unlike the edge node overload, this one does not check isEnabled before asking the table
		// manager for table names.
		return drainRecords(edgeNodeDescriptor, deviceId, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, deviceId));
	}

	@Override
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			// Drains at most getFlushQuantity() entries per call, so repeated calls empty the
			// history in batches.
			return drainMetrics(edgeNodeDescriptor, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, null), getFlushQuantity());
		}

		return new ArrayList<>();
	}

	private List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		if (isEnabled()) {
			// Lets callers that already hold a table list skip a second lookup in the table
			// manager.
			return drainMetrics(edgeNodeDescriptor, tableNames, getFlushQuantity());
		}

		return new ArrayList<>();
	}

	@Override
	public List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		if (isEnabled()) {
			return drainMetrics(edgeNodeDescriptor, deviceId, tableManager.getExistingMetricsTableNames(edgeNodeDescriptor, deviceId), getFlushQuantity());
		}

		return new ArrayList<>();
	}

	private List<Metric> drainNextMetrics(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, List<String> tableNames) {
		if (isEnabled()) {
			return drainMetrics(edgeNodeDescriptor, deviceId, tableNames, getFlushQuantity());
		}

		return new ArrayList<>();
	}

	@Override
	public HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor) {
		if (isEnabled()) {
			return drainNextRecord(edgeNodeDescriptor, tableManager.getExistingRecordsTableNames(edgeNodeDescriptor, null));
		}

		return null;
	}

	private HistoryRecord drainNextRecord(EdgeNodeDescriptor edgeNodeDescriptor, List<String> tableNames) {
		// A null device ID selects the edge node level, the same convention the table-name lookups
		// use.
		return drainNextRecord(edgeNodeDescriptor, null, tableNames);
	}

}

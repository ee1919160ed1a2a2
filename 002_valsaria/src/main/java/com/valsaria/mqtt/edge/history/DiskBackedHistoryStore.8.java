package com.valsaria.mqtt.edge.history;
import com.valsaria.common.util.exception.CirrusException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import org.eclipse.tahu.json.DataSetDeserializer;
import org.eclipse.tahu.message.model.DataSet;
import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The disk-backed history store saves report/transaction messages and associated
 * Sparkplug ID messages (NBIRTH/DBIRTHs) using the H2 database.
 */
public class DiskBackedHistoryStore extends HistoryStore {

	private static Logger logger = LoggerFactory.getLogger(DiskBackedHistoryStore.class.getName());
	
	private final int queryTimeout;

	private DataSource dataSource;

	private int messageCount;

	private DiskBackedTableManager tableManager;

	@Override
	public int getMessageHistorySize() {
		int totalSize = 0;
		try {
			if (isEnabled()) {
				synchronized (getLock()) {
					// Get the total number of records across all messages tables
					List<String> existingTableNames = tableManager.getExistingMessageTableNames();
					if (existingTableNames != null) {
						logger.debug("Message history number of tables: {}", existingTableNames.size());
						for (String tableName : existingTableNames) {
							// A count of zero or less, including failures, adds nothing to the
							// total.
							int tableSize = getNumberOfEntriesInternal(tableName, -1);
							if (tableSize > 0) {
								totalSize += tableSize;
								logger.trace("Disk-backed history store {} has message history: {} with "
										+ "totalSize now {}", tableName, tableSize, totalSize);
							} else {
								logger.debug("No history in {}", tableName);
							}
						}
					}
				}
			} else {
				logger.debug("Disk-backed history store is disabled");
			}
		} catch (Exception e) {
			logger.error("Failed to see if there is message history", e);
		}
		// Errors and a disabled store both give 0, so callers cannot tell no history from a failed
		// count.
		return totalSize;
	}

	@Override
	public void storeMessage(Message message) {
		// The store lock is held across table lookup, insert and count update, so drains and
		// returns cannot interleave with a store.
		synchronized (getLock()) {
			try {
				// New messages go into the oldest existing table; a new table keyed on the payload
				// timestamp is made only when none exists. If setup fails the insert still runs
				// with a null table name and its failure is handled below.
				String tableName = tableManager.getOldestMessageTableName();
				if (tableName == null) {
					try {
						tableName = setupMessagesTable(message.getPayload().getTimestamp());
					} catch (CirrusException e) {
						logger.error("Failed to set up the message table: {}", tableName);
					}
				}

				logger.debug("About to insert 1 message into the messages table: {}", tableName);
				if (dataSource == null) {
					logger.error("Failed to store the message on {} the '{}' history store", message.getTopic(), getName());
				} else {
					try (Connection h2dbConnection = dataSource.getConnection();
							Statement statement = h2dbConnection.createStatement();) {
						statement.setQueryTimeout(queryTimeout);

						// A payload with no metrics is skipped: nothing is inserted and the count
						// and callback stay unchanged.
						if (message.getPayload().getMetrics() != null && !message.getPayload().getMetrics().isEmpty()) {
							// Mark all metrics as historical before storing them
							message.getPayload().getMetrics().forEach(metric -> {
								logger.trace("Storing historical metric in message: {} :: {}", metric.getName(), metric.getTimestamp());
								// Metrics are flagged historical on the caller's Message object
								// itself, before the insert, so the caller sees the change too.
								metric.setHistorical(true);
							});
							String sql = DiskBackedHistoryUtils.formSqlMessageInsertStatement(tableName, message);
							logger.trace("Inserting message into {} table, sql={}", tableName, sql);
							statement.execute(sql);
							logger.debug("Finished inserting 1 message into the messages table: {}", tableName);
							messageCount++;
							if (getHistoryStoreCallback() != null) {
								getHistoryStoreCallback().onMessageUpdate(messageCount);
							}
						}
					} catch (Exception e) {
						if (isEnabled()) {
							logger.error("Failed to insert into messages {} table", tableName, e);
							// On a failed insert while enabled, the database service is reset;
							// once the store is disabled the error is only logged, since it is
							// shutting down.
							resetH2DbService();
						} else {
							logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
						}
					}
				}
			} catch (Exception e) {
				logger.error("Failed to store into messages table", e);
			}
		}
	}

	@Override
	public Message drainNextMessage() {
		try {
			if (isEnabled()) {
				synchronized (getLock()) {
					String tableName = tableManager.getOldestMessageTableName();
					if (tableName == null) {
						logger.debug("No messages to drain");
						messageCount = 0;
						// Unlike storeMessage, this path calls the callback without a null check
						// and requires one to be set.
						getHistoryStoreCallback().onMessageUpdate(messageCount);
						return null;
					}

					String sql = DiskBackedHistoryUtils.formSqlGetDbEntriesStatement(tableName, null, null, 1);
					logger.debug("Flushing history message for with sql={}", sql);

					ObjectMapper mapper = createTypedMapper();
					// DataSet needs the Tahu DataSetDeserializer mixed in to be rebuilt from
					// stored JSON; without it drained DataSet metrics do not map back.
					mapper.addMixIn(DataSet.class, DataSetDeserializer.class);

					int h2dbRecordId = 0;
					if (dataSource == null) {
						logger.error("Failed to drain the next message from the '{}' history store", getName());
						return null;
					} else {
						try (Connection h2dbConnection = dataSource.getConnection();
								PreparedStatement statement = h2dbConnection.prepareStatement(sql);) {
							statement.setQueryTimeout(queryTimeout);
							try (ResultSet resultSet = statement.executeQuery()) {

								Message message = null;

								if (resultSet.next()) {
									h2dbRecordId = resultSet.getInt("ID");
									String resultString = resultSet.getString("MESSAGES");

									logger.trace("mapper.readValue - Messages: {}", resultString);

									message = mapper.readValue(resultString, Message.class);

									boolean isTableEmpty = false;

									// If we found an entry in H2db, delete it now
									if (h2dbRecordId > 0) {
										removeRecordFromH2dbTable(tableName, h2dbRecordId);

										// Did we just delete the last message?  If so, mark the table as empty
										sql = DiskBackedHistoryUtils.formSqlTableHasHistoryStatement(tableName);
										int numOfEntries = getNumberOfEntriesInternal(tableName, sql);
										if (numOfEntries == 0) {
											// Reset the table's record ID autoincrement
											resetAutoincrement(tableName, 0);	
											isTableEmpty = true;
										}
									} else {
										// With no usable record ID nothing is deleted here; the
										// table is treated as empty only when a count finds no
										// rows.
										isTableEmpty = getNumberOfEntriesInternal(tableName, 1) <= 0;
									}

									// The count drops by one even when no row was deleted, so it
									// is a running tally, not a row count. Draining with no table
									// left resets it to 0.
									messageCount--;
									getHistoryStoreCallback().onMessageUpdate(messageCount);

									// Delete the H2db table (if we just drained the last message in this table)
									if (isTableEmpty) {
										try {
											logger.debug("Table {} is now empty after draining message - deleting it", tableName);

											// Remove the H2db-partition for the table we're going to be deleting
											tableManager.deletePartition(tableName);

											tableManager.deleteH2dbTable(tableName);
										} catch (CirrusException e) {
											if (isEnabled()) {
												logger.error("Failed to delete the empty table: {}", tableName);
												resetH2DbService();
											} else {
												logger.debug("Not Enabled - not attempting to recover DB connection", e);
											}
										}
									}

									return message;
								}
							} catch (Exception e) {
								if (isEnabled()) {
									logger.error("Failed to flush history message after setting the queryTimeout={} for tableName={}",
										queryTimeout, tableName, e);
									resetH2DbService();
								} else {
									logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
								}
							}
						} catch (Exception e) {
							if (isEnabled()) {
								logger.error("Failed to flush history message for tableName={}", tableName, e);
								resetH2DbService();
							} else {
								logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
							}
						}
					}
				}
			} else {
				logger.debug("Not draining message - history store is not enabled");
			}
			// Every path that does not return a message falls through to here and logs an error,
			// including the disabled store and a table with no rows.
			logger.error("Failed to drain the next message");
			return null;
		} catch (Exception e) {
			logger.error("Failed to drain the next message", e);
			return null;
		}
	}

	@Override
	public void returnMessage(Message message, Date date) {
		if (isEnabled()) {
			synchronized (getLock()) {
				try {
					// A returned message goes back into the oldest table, which is also the one
					// drainNextMessage reads from next.
					String tableName = tableManager.getOldestMessageTableName();
					if (tableName == null) {
						try {
							tableName = setupMessagesTable(message.getPayload().getTimestamp());
						} catch (CirrusException e) {
							logger.error("Failed to set up the message table: {}", tableName);
						}
					}

					logger.debug("Replenishing 1 history message into {} table", tableName);
					if (dataSource == null) {
						logger.error("Failed to return the message on {} to the '{}' history store", message.getTopic(), getName());
					} else {
						try (Connection h2dbConnection = dataSource.getConnection();
								Statement statement = h2dbConnection.createStatement();) {
							statement.setQueryTimeout(queryTimeout);

							// Unlike storeMessage, metrics are not marked historical here and an
							// empty metric list is still inserted.
							String sql = DiskBackedHistoryUtils.formSqlMessageInsertStatement(tableName, message);
							logger.trace("Inserting message into {} table wtih sql={}", tableName, sql);
							statement.execute(sql);
							logger.debug("Finished inserting a message into the messages table");
							messageCount++;
							getHistoryStoreCallback().onMessageUpdate(messageCount);
						} catch (Exception e) {
							if (isEnabled()) {
								logger.error("Failed to insert into messages {} table", tableName, e);
								resetH2DbService();
							} else {
								logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
							}
						}
					}
				} catch (Exception e) {
					logger.error("Failed to return the message", e);
				}
			}
		}
	}

	@Override
	public void returnMessages(List<Message> messages, Date date) {
		if (isEnabled()) {
			// The lock is taken once for the whole list; returnMessage takes the same lock again,
			// which works because synchronized locks are reentrant.
			synchronized (getLock()) {
				if (messages != null) {
					for (Message message : messages) {
						returnMessage(message, date);
					}
				}
			}
		}
	}

	/**
	 * Deletes the tables of the oldest period
	 */
	private void trim() {
		// Only one period, the oldest, is removed per call. A failed delete while enabled resets
		// the service and the loop goes on to the next table.
		synchronized (getLock()) {
			Map<Long, List<String>> dataTables = getDataTables();
			if (dataTables != null && !dataTables.isEmpty()) {
				List<String> tablesToTrim = getDataTablesToTrim(dataTables);
				if (tablesToTrim != null && !tablesToTrim.isEmpty()) {
					for (String tableToDelete : tablesToTrim) {
						try {
							logger.debug("Trimming {}. Deleting H2db table: {}", getName(), tableToDelete);

							// Remove the H2db-partition for the table we're going to be deleting
							tableManager.deletePartition(tableToDelete);

							tableManager.deleteH2dbTable(tableToDelete);
						} catch (CirrusException e) {
							if (isEnabled()) {
								logger.warn("Failed to trim {}. Error deleting H2Db table: {}", getName(), tableToDelete, e);
								resetH2DbService();
							} else {
								logger.debug("Not Enabled - not attempting to recover DB connection", e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the table list under the smallest period key, or null for an empty map.
	 */
	private List<String> getDataTablesToTrim(Map<Long, List<String>> dataTables) {
		Long oldestInd = null;
		for (Long ind : dataTables.keySet()) {
			if (oldestInd == null || ind < oldestInd) {
				oldestInd = ind;
			}
		}
		return oldestInd != null ? dataTables.get(oldestInd) : null;
	}

	/**
	 * Removes the tables older than the given maximum age
	 */
	@Override
	public void prune(long historyMaxAge) {
		if (isEnabled()) {
			synchronized (getLock()) {
				Calendar oldestDateTime = Calendar.getInstance();
				// Need to decrement because we're getting an AGE, not a setting
				oldestDateTime.add(Calendar.SECOND, (int)(-1 * historyMaxAge/1000));

				// The period index is the cutoff time formatted with the table date pattern and
				// read as a number, so tables older than the cutoff compare as smaller indexes.
				long periodIndex = Long.parseLong(getTableDateFormat().format(oldestDateTime.getTime()));

				logger.debug("Current time => {} - Looking for tables to prune older than periodIndex={}", System.currentTimeMillis(), periodIndex);
				List<String> tablesToPrune = getDataTableNamesBefore(periodIndex);
				if (tablesToPrune != null) {
					for (String tableToPrune : tablesToPrune) {
						try {
							logger.debug("Pruning table: {} which is older than {}", tableToPrune, periodIndex);

							// Remove the partition for the table before deleting the table
							tableManager.deletePartition(tableToPrune);

							tableManager.deleteH2dbTable(tableToPrune);
						} catch (CirrusException e) {
							if (isEnabled()) {
								logger.warn("Failed to prune table: {} ", tableToPrune, e);
								resetH2DbService();
							} else {
								logger.debug("Not Enabled - not attempting to recover DB connection", e);
							}
						}
					}
				}
			}
		}
	}

	private void setupSparkplugIdRow(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId, byte[] payload, boolean overwrite) {
		synchronized (getLock()) {
			// A count of zero inserts a new row, a count of one updates it only when overwrite is
			// set, and any larger count is logged and left alone.
			int rowCount = getNumSparkplugIdRows(edgeNodeDescriptor, deviceId);
			logger.debug("Row count for {}{}: {}", edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId, rowCount);
			if (rowCount == 0) {
				StringBuilder sql = new StringBuilder();
				ObjectMapper mapper = createTypedMapper();

				// Create the insert statement for the Sparkplug ID row
				sql.append("INSERT INTO ")
						.append("SPARKPLUG_IDS")
						.append(" (")
						.append("EDGENODEID")
						.append(',')
						.append("DEVICEID")
						.append(',')
						.append("CACHEDBIRTH")
						.append(')')
						.append(" VALUES ")
						.append("(?, ?, ?);");
				if (dataSource == null) {
					logger.error("Failed to store the {} '{}' in table '{}' in the '{}' history store",
							deviceId == null ? "NBIRTH" : "DBIRTH", sql.toString(),
							"SPARKPLUG_IDS", getName());
				} else {
					try (Connection h2dbConnection = dataSource.getConnection();
							PreparedStatement statement = h2dbConnection.prepareStatement(sql.toString())) {
						statement.setQueryTimeout(queryTimeout);
						statement.setString(1, edgeNodeDescriptor.toString());

						if (deviceId == null) {
							// A node-level NBIRTH is kept with DEVICEID NULL, and the count and
							// update queries match it with IS NULL, not a bound value.
							statement.setNull(2, Types.VARCHAR);
						} else {
							statement.setString(2, deviceId);
						}

						// An empty or null payload is stored as a NULL blob, which marks the birth
						// as cleared.
						if (payload != null && payload.length > 0) {
							ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
							statement.setBlob(3, inputStream);
						} else {
							statement.setNull(3, Types.BLOB);
						}
						statement.execute();
						// The commit is explicit, so the stored birth becomes visible once the
						// statement has run.
						h2dbConnection.commit();
						logger.debug("Updated the {} (initial) for {}{} of size: {}", 
								deviceId == null ? "NBIRTH" : "DBIRTH", 
								edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId, 
								payload != null ? payload.length : "0");
						logger.trace("\tUsing sql: {} with 1={} and 2={} and 3={}", 
								sql, edgeNodeDescriptor.toString(), deviceId, "inputStream");

						// Debugging
						if (payload != null && payload.length > 0) {
							if (deviceId == null) {
								byte[] payloadResult = getEdgeNodeBirth(edgeNodeDescriptor);
								if (payloadResult != null && payloadResult.length > 0) {
									logger.debug("Found an NBIRTH for {}", edgeNodeDescriptor);
								} else {
									logger.error("{} doesn't have an NBIRTH", edgeNodeDescriptor);
								}
							} else {
								byte[] payloadResult = getDeviceBirth(edgeNodeDescriptor, deviceId);
								if (payloadResult != null && payloadResult.length > 0) {
									logger.debug("Found a DBIRTH for {}/{}", edgeNodeDescriptor, deviceId);
								} else {
									logger.error("{}/{} doesn't have a DBIRTH", edgeNodeDescriptor, deviceId);
								}
							}
						} else {
							logger.debug("{}{} Has BIRTH? NO - it has been cleared",
									edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId);
						}
					} catch (Exception e) {
						if (isEnabled()) {
							// If this is the first time through the table won't be set up, so this isn't an error
							String tableNotFoundMessage = "Table SPARKPLUG_IDS not found";
							// A missing SPARKPLUG_IDS table is expected before first setup, so it
							// is logged at debug and does not reset the service.
							if (e.getMessage() != null && e.getMessage().contains(tableNotFoundMessage)) {
								logger.debug("Table Not Found in executePreparedStatement: {}", sql, e.getMessage());
							} else {
								logger.error("Failed to execute prepared statement: {}", sql, e);
								resetH2DbService();
							}
						} else {
							logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
						}
					}
				}
			} else if (rowCount == 1) {
				if (overwrite) {
					// Update the ONE entry in the table
					StringBuilder sb = new StringBuilder()
							.append("UPDATE ").append("SPARKPLUG_IDS")
							.append(" SET ").append("CACHEDBIRTH")
							.append(" = ? WHERE ").append("EDGENODEID")
							.append(" = ? AND ").append("DEVICEID");
					if (deviceId == null) {
						sb.append(" IS NULL;");
					} else {
						sb.append(" = ?;");
					}

					String sql = sb.toString();
					if (dataSource == null) {
						logger.error("Failed to store the {} for {} the '{}' history store",
								deviceId == null ? "NBIRTH" : "DBIRTH", edgeNodeDescriptor + (deviceId == null ? "" : "/" + deviceId), getName());
					} else {
						try (Connection h2dbConnection = dataSource.getConnection();
								PreparedStatement statement = h2dbConnection.prepareStatement(sql)) {
							statement.setQueryTimeout(queryTimeout);

							if (payload != null && payload.length > 0) {
								ByteArrayInputStream inputStream = new ByteArrayInputStream(payload);
								statement.setBlob(1, inputStream);
							} else {
								statement.setNull(1, Types.BLOB);
							}

							statement.setString(2, edgeNodeDescriptor.toString());
							// For an NBIRTH the WHERE clause ends in IS NULL, so only two
							// parameters are bound.
							if (deviceId != null) {
								statement.setString(3, deviceId);
							}

							statement.executeUpdate();
							h2dbConnection.commit();
							logger.debug("Updated the {} for {}{} of size: {}", 
									deviceId == null ? "NBIRTH" : "DBIRTH", 
									edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId, 
									payload != null ? payload.length : "0");
							logger.trace("\tUsing sql: {} with 1={} and 2={} and 3={}", 
									sql, "inputStream", edgeNodeDescriptor.toString(), deviceId);

							// Debugging
							if (payload != null && payload.length > 0) {
								if (deviceId == null) {
									byte[] payloadResult = getEdgeNodeBirth(edgeNodeDescriptor);
									if (payloadResult != null && payloadResult.length > 0) {
										logger.debug("Found an NBIRTH for {}", edgeNodeDescriptor);
									} else {
										logger.error("{} doesn't have an NBIRTH", edgeNodeDescriptor);
									}
								} else {
									byte[] payloadResult = getDeviceBirth(edgeNodeDescriptor, deviceId);
									if (payloadResult != null && payloadResult.length > 0) {
										logger.debug("Found a DBIRTH for {}/{}", edgeNodeDescriptor, deviceId);
									} else {
										logger.error("{}/{} doesn't have a DBIRTH", edgeNodeDescriptor, deviceId);
									}
								}
							} else {
								logger.debug("{}{} Has BIRTH? NO - it has been cleared",
										edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId);
							}
						} catch (Exception e) {
							if (isEnabled()) {
								logger.error("Failed to get device names", e);
								resetH2DbService();
							} else {
								logger.debug("Disk-backed history store is shutting down - not attempting to recover DB connection");
							}
						}
					}
				}
			} else {
				logger.warn("Invalid number or rows on storing BIRTH for {}{}: {}",
						edgeNodeDescriptor, deviceId == null ? "" : "/" + deviceId, rowCount);
			}
		}
	}

	/**
	 * Builds a mapper with default typing on, restricted to array subtypes and classes under the
	 * Tahu model package and java.util, java.lang and java.math. Messages are stored with type
	 * info, so a type outside these prefixes fails to deserialize on drain.
	 */
	private static ObjectMapper createTypedMapper() {
		PolymorphicTypeValidator typeValidator = BasicPolymorphicTypeValidator.builder()
				.allowIfSubTypeIsArray()
				.allowIfSubType("org.eclipse.tahu.")
				.allowIfSubType("java.util.")
				.allowIfSubType("java.lang.")
				.allowIfSubType("java.math.")
				.build();
		ObjectMapper mapper = new ObjectMapper();
		mapper.activateDefaultTyping(typeValidator);
		return mapper;
	}

	private int getNumSparkplugIdRows(EdgeNodeDescriptor edgeNodeDescriptor, String deviceId) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT COUNT (*)")
				.append(" FROM ").append("SPARKPLUG_IDS");
		if (edgeNodeDescriptor != null) {
			// LIKE is used with the descriptor and device strings as patterns, so any % or _ in
			// them act as wildcards. With no descriptor every row is counted.
			sql.append(" WHERE ").append("EDGENODEID").append(" LIKE ?");
			if (deviceId != null) {
				sql.append(" AND ").append("DEVICEID")
						.append(" LIKE ?;");
			} else {
				sql.append(" AND ").append("DEVICEID").append(" IS NULL;");
			}
		}

		synchronized (getLock()) {
			// No null check on dataSource here; a null source throws inside the try and goes to
			// the shared handler, and the method returns 0.
			try (Connection h2dbConnection = dataSource.getConnection();
					PreparedStatement statement = h2dbConnection.prepareStatement(sql.toString())) {
				statement.setQueryTimeout(queryTimeout);
				if (edgeNodeDescriptor != null) {
					statement.setString(1, edgeNodeDescriptor.toString());
					if (deviceId != null) {
						statement.setString(2, deviceId);
					}
				}
				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						return resultSet.getInt(1);
					}
				} catch (Exception e) {
					handleGetNumberOfEntriesInternalException(e, "SPARKPLUG_IDS", sql.toString());
				}
			} catch (Exception e) {
				handleGetNumberOfEntriesInternalException(e, "SPARKPLUG_IDS", sql.toString());
			}
		}

		return 0;
	}

}

/*
 * Collects push statistics for an ingest service: running totals, per-interval counters turned
 * into per-second rates, and averages over bounded buffers of recent message sizes and push times.
 * The push and failure methods add to the counters under one lock object, and updateInfo turns the
 * counters gathered since its previous call into rates, resets them and recomputes both averages.
 * It also records connection state with the time it last went online and offline. As a
 * HistoryStoreCallback it only keeps the history store message count; the other callback methods
 * do nothing or return false or null.
 */
package com.valsaria.ingest.sparkplug;

import com.valsaria.mqtt.edge.history.HistoryStoreCallback;
import com.valsaria.mqtt.edge.history.IHistoryStore;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.eclipse.tahu.message.model.MetricDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestInfo implements HistoryStoreCallback {
	
	private static Logger logger = LoggerFactory.getLogger(IngestInfo.class.getName());
	
	// Synchronized circular buffers of recent push times and message sizes
	private Buffer pushTimeBuffer;
	private Buffer messageSizeBuffer;
	/**
	 * Recomputed only by updateInfo, so it stays 0 until a timed push has been recorded and
	 * updateInfo has run.
	 */
	private long averagePushTime;

	// Ingest service connection properties
	private boolean connected;
	private String connectedStatusMessage;
	/**
	 * setConnected refreshes only one of the two dates per call, so each keeps its last value and
	 * both can be set at once.
	 */
	private Date onlineDateTime;
	private Date offlineDateTime;

	// Current stats for ingest service
	private long totalMessagesPushed;
	private long totalMessagesFailed;
	private long totalBytesPushed;
	private long totalMessagesInQueue;
	private long totalBytesInQueue;
	private long totalMessagesInHistoryStore;
    private long maxMessageSize;
    private long averageMessageSize;
	/**
	 * Per-interval counters that updateInfo resets to zero; the total counters beside them are
	 * never reset.
	 */
	private long messagesPushedCounter;
	private long bytesPushedCounter;
	private double messagesPerSecond;
	private double bytesPerSecond;
	private Date lastUpdateDate;
	
	/**
	 * Guards the counters, rates and connection state; the queue setters and onMessageUpdate write
	 * without it.
	 */
	private Object lock = new Object();
	
	protected IngestInfo() {
		// Starting the clock at construction makes the first updateInfo measure rates over the
		// time since this object was created.
		this.lastUpdateDate = new Date();
		this.onlineDateTime = null;
		this.offlineDateTime = null;
		this.connected = false;
        this.totalMessagesPushed = 0;
        this.totalMessagesFailed = 0;
        this.totalBytesPushed = 0;
        this.totalMessagesInQueue = 0;
        this.totalBytesInQueue = 0;
        this.totalMessagesInHistoryStore = 0;
        this.maxMessageSize = 0;
        this.averageMessageSize = 0;
        this.messagesPushedCounter = 0;
        this.bytesPushedCounter = 0;
        this.messagesPerSecond = 0;
        this.bytesPerSecond = 0;
        this.averagePushTime = 0;
        // The no-argument CircularFifoBuffer holds 32 entries and drops the oldest when full, so
        // the averages cover a sliding window of recent pushes.
        this.pushTimeBuffer = BufferUtils.synchronizedBuffer(new CircularFifoBuffer());
        this.messageSizeBuffer = BufferUtils.synchronizedBuffer(new CircularFifoBuffer());
	}
	
	/**
	 * true stamps onlineDateTime and false stamps offlineDateTime with the current time, before
	 * the flag and message are replaced.
	 */
	public void setConnected(boolean connected, String connectedStatusMessage) {
		
		synchronized (lock) {
			if (connected) {
				this.onlineDateTime = new Date();
			} else {
				this.offlineDateTime = new Date();
			}
			logger.debug("Setting connected to '{}' with connectedStatusMessage={}", connected, connectedStatusMessage);
			this.connected = connected;
			this.connectedStatusMessage = connectedStatusMessage;
		}
	}
	
	/**
	 * Adds no push time, so pushes recorded here never affect the average push time.
	 */
	public void messagePushed(long messageSize) {
		
		synchronized (lock) {
			totalMessagesPushed++;
			messagesPushedCounter++;
			totalBytesPushed += messageSize;
			bytesPushedCounter += messageSize;
			if (messageSize > maxMessageSize) {
				maxMessageSize = messageSize;
			}
			// The long is boxed to Long, which updateInfo casts back when summing.
			messageSizeBuffer.add(messageSize);
		}
	}
	
	public void messagePushed(long messageSize, long time) {
		synchronized (lock) {
			totalMessagesPushed++;
			messagesPushedCounter++;
			totalBytesPushed += messageSize;
			bytesPushedCounter += messageSize;
			if (messageSize > maxMessageSize) {
				maxMessageSize = messageSize;
			}
			messageSizeBuffer.add(messageSize);
			pushTimeBuffer.add(time);
		}
	}

	/**
	 * Only the failure count grows; the size argument is ignored.
	 */
	public void messageFailed(long messageSize) {
		synchronized (lock) {
			totalMessagesFailed++;
		}
	}
	
	public void setNumMessagesInQueue(long totalMessagesInQueue) {
		this.totalMessagesInQueue = totalMessagesInQueue;
	}

	public void setTotalBytesInQueue(long totalBytesInQueue) {
		this.totalBytesInQueue = totalBytesInQueue;
	}

	/**
	 * Divides the interval counters by the milliseconds since the previous call, scaled to
	 * seconds. For example, 3 messages of 1500 bytes in total over 500 ms give 3 / 500 * 1000 = 6
	 * messages per second and 3000 bytes per second. When no time has passed and nothing was
	 * pushed, 0/0 yields NaN, which is replaced by 0.
	 */
	public void updateInfo() {
		
		synchronized (lock) {
			Date now = new Date();
			long msSinceUpdate = now.getTime() - lastUpdateDate.getTime();
			lastUpdateDate = now;
			
			messagesPerSecond = ((double)messagesPushedCounter / (double)msSinceUpdate) * 1000.0;
			if (Double.isNaN(messagesPerSecond)) {
				messagesPerSecond = 0.0;
			}
			
			bytesPerSecond = ((double)bytesPushedCounter / (double)msSinceUpdate) * 1000.0;
			if (Double.isNaN(bytesPerSecond)) {
				bytesPerSecond = 0.0;
			}
			
			logger.trace("ms since last update: " + msSinceUpdate);
			logger.trace("Calculated messagesPerSecond: " + messagesPerSecond);
			logger.trace("Calculated bytesPerSecond: " + bytesPerSecond);
						
			// Resetting after the rates are computed makes the next call count only pushes that
			// arrive from now on.
			messagesPushedCounter = 0;
			bytesPushedCounter = 0;
			
			if (!messageSizeBuffer.isEmpty()) {
				// Calculate average
				synchronized (messageSizeBuffer) {
					long total = 0;
					int size = messageSizeBuffer.size();
					
					@SuppressWarnings("rawtypes")
					Iterator iterator = messageSizeBuffer.iterator();
					while(iterator.hasNext()) {
						total += (Long)iterator.next();
					}
					// Integer division truncates, e.g. sizes 100 and 101 total 201, giving 201 / 2
					// = 100.
					averageMessageSize = (total/size);
				}
			}
	
			if (!pushTimeBuffer.isEmpty()) {
				// Calculate average
				synchronized (pushTimeBuffer) {
					long total = 0;
					int size = pushTimeBuffer.size();
					
					@SuppressWarnings("rawtypes")
					Iterator iterator = pushTimeBuffer.iterator();
					while(iterator.hasNext()) {
						total += (Long)iterator.next();
					}
					// Same truncating average over the buffered push times, in whatever unit
					// callers passed as time.
					averagePushTime = (total/size);
				}
			}
		}
	}
	
	/**
	 * The getters read without the lock, so a value may lag a concurrent update.
	 */
	public boolean isConnected() {
		return connected;
	}
	
	public String getConnectedStatusMessage() {
		return connectedStatusMessage;
	}
	
	public Date getOnlineDateTime() {
		return onlineDateTime;
	}
	
	public Date getOfflineDateTime() {
		return offlineDateTime;
	}
	
	public long getTotalMessagesPushed() {
		return this.totalMessagesPushed;
	}

	public long getTotalMessagesFailed() {
		return this.totalMessagesFailed;
	}

	public long getTotalMessagesInQueue() {
		return totalMessagesInQueue;
	}

	public long getTotalBytesInQueue() {
		return totalBytesInQueue;
	}

	public long getTotalMessagesInHistoryStore() {
		return this.totalMessagesInHistoryStore;
	}

	public long getTotalBytesPushed() {
		return this.totalBytesPushed;
	}

	/**
	 * Counts since the last updateInfo, not since creation.
	 */
	public long getCurrentMessagesPushed() {
		return messagesPushedCounter;
	}

	public long getCurrentBytesPushed() {
		return bytesPushedCounter;
	}

	/**
	 *  Average message size over the buffered message sizes.
	 */
	public long getAverageMessageSize() {
		return averageMessageSize;
	}

	/**
	 *  Max message size pushed.
	 */
	public long getMaxMessageSize() {
		return maxMessageSize;
	}

	/**
	 *  Messages per second pushed since the previous update.
	 */
	public double getMessagesPerSecond() {
		return messagesPerSecond;
	}

	/**
	 *  Bytes per second pushed since the previous update.
	 */
	public double getBytesPerSecond() {
		return bytesPerSecond;
	}

	/**
	 *  Average push time over the buffered push times.
	 */
	public long getAveragePushTime() {
		return this.averagePushTime;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("IngestInfo [pushTimeBuffer=");
		builder.append(pushTimeBuffer);
		builder.append(", messageSizeBuffer=");
		builder.append(messageSizeBuffer);
		builder.append(", averagePushTime=");
		builder.append(averagePushTime);
		builder.append(", connected=");
		builder.append(connected);
		builder.append(", connectedStatusMessage=");
		builder.append(connectedStatusMessage);
		builder.append(", onlineDateTime=");
		builder.append(onlineDateTime);
		builder.append(", offlineDateTime=");
		builder.append(offlineDateTime);
		builder.append(", totalMessagesPushed=");
		builder.append(totalMessagesPushed);
		builder.append(", totalMessagesFailed=");
		builder.append(totalMessagesFailed);
		builder.append(", totalBytesPushed=");
		builder.append(totalBytesPushed);
		builder.append(", totalMessagesInQueue=");
		builder.append(totalMessagesInQueue);
		builder.append(", totalBytesInQueue=");
		builder.append(totalBytesInQueue);
		builder.append(", totalMessagesInHistoryStore=");
		builder.append(totalMessagesInHistoryStore);
		builder.append(", maxMessageSize=");
		builder.append(maxMessageSize);
		builder.append(", averageMessageSize=");
		builder.append(averageMessageSize);
		builder.append(", messagesPushedCounter=");
		builder.append(messagesPushedCounter);
		builder.append(", bytesPushedCounter=");
		builder.append(bytesPushedCounter);
		builder.append(", messagesPerSecond=");
		builder.append(messagesPerSecond);
		builder.append(", bytesPerSecond=");
		builder.append(bytesPerSecond);
		builder.append(", lastUpdateDate=");
		builder.append(lastUpdateDate);
		builder.append(", lock=");
		builder.append(lock);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * This callback holds no history stores, so lookups report none and the add and remove methods
	 * below ignore their input.
	 */
	@Override
	public boolean hasHistoryStore(Long id) {
		return false;
	}

	@Override
	public IHistoryStore getHistoryStore(Long id) {
		return null;
	}

	/**
	 * Replaces rather than adds: the latest reported size becomes the history store message count.
	 */
	@Override
	public void onMessageUpdate(int size) {
		totalMessagesInHistoryStore = size;
	}

	/**
	 * Metric updates are not tracked by these statistics.
	 */
	@Override
	public void onMetricUpdate(String name, MetricDataType type, Object value, String documentation, String engUnit) {
	}

	@Override
	public void onMetricUpdate(String name, MetricDataType type, Object value) {
	}

	@Override
	public void removeMetric(String name) {
	}

	@Override
	public void addHistoryStore(long id, IHistoryStore historyStore) {
	}

	@Override
	public IHistoryStore removeHistoryStore(long id) {
		return null;
	}
}

package com.valsaria.ingest.sparkplug;

import com.valsaria.common.util.StringUtils;

import java.util.AbstractMap.SimpleEntry;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.eclipse.tahu.message.model.Message.MessageBuilder;
import org.eclipse.tahu.message.model.MessageType;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.eclipse.tahu.message.model.Topic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks Sparkplug messages per edge node so that duplicated BIRTH messages are dropped and
 * sequence numbers are reassigned before messages are pushed to an ingest service.
 *
 * State is kept in maps of Map<ingest type, Map<ingest server set, Map<[edge node descriptor] -> value>>>
 *    1. Last message topic and date that allows duplicate detection.
 *    2. Active sequence number and date of the message that set it.
 */
public class IngestSequenceNumberTracker  {

    private static Logger logger = LoggerFactory.getLogger(IngestSequenceNumberTracker.class.getName());

    // Note: Edge node descriptor is groupId + edgeNodeId
    //       Ingest server set is the ingest server set id and name
    //       Date is the timestamp on the message
    private final Map<String, Map<IngestServerSetPair, Map<EdgeNodeDescriptor, Entry<Topic, Date>>>> globalLastMessageMap = new ConcurrentHashMap<>();
    /**
     * Holds the last sequence number assigned per edge node. An entry exists only between a
     * tracked NBIRTH and a newer NDEATH.
     */
    private final Map<String, Map<IngestServerSetPair, Map<EdgeNodeDescriptor, Entry<Long, Date>>>> globalSeqNumMap = new ConcurrentHashMap<>();

    /**
     * Lock objects are keyed the same way as the state maps, so messages for different edge nodes
     * on the same connection are serialized only by the connection lock.
     */
    private final Map<String, Map<IngestServerSetPair, Map<EdgeNodeDescriptor, Object>>> globalLockMap = new ConcurrentHashMap<>(); 

    /**
     * Duplicate window in milliseconds, compared against the difference between payload
     * timestamps.
     */
    private static final long DUPLICATE_MSG_DELIM = 3000;

    private static IngestSequenceNumberTracker instance;

    protected IngestSequenceNumberTracker() {
        // This is intentionally blank to prevent accidental object creation
    }

    /**
     * Lazy creation is not synchronized, so concurrent first calls can create separate instances
     * whose maps are not shared.
     */
    public static IngestSequenceNumberTracker getInstance() {
        if(instance == null) {
            instance = new IngestSequenceNumberTracker();
        }

        return instance;
    }

    /** 
     * Tracks the sparkplug payload message's sequence number and forwards if allowed 
     * @param connectionLock The lock object of the connection the message arrived on
     * @param ingestType The type of ingest the message is tracked for
     * @param serverSetPair The ingest server set pair which contains an id and name
     * @param topic The topic that was sent in the MQTT message
     * @param payload The payload sent in the MQTT message
     * @param ingestService The service the message is pushed to
     * @return Whether the message was pushed
    */
    public boolean trackAndPush(Object connectionLock, String ingestType, IngestServerSetPair serverSetPair, Topic topic, SparkplugBPayload payload, IngestService ingestService) {
        boolean isPushed = false;

        // The connection lock is taken before the edge node lock. track takes them in the same
        // order and re-enters both, since Java monitors are reentrant.
        synchronized(connectionLock) {
            final EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(topic.getGroupId(), topic.getEdgeNodeId());

            final Map<EdgeNodeDescriptor, Entry<Topic, Date>> lastMessageMap = getLastMessageMap(ingestType, serverSetPair);
            final Map<EdgeNodeDescriptor, Entry<Long, Date>> seqNumMap = getSeqNumMap(ingestType, serverSetPair);
            // Each edge node has one lock per ingest type and server set, created on first use and
            // never removed.
            final Object edgeNodeLock = getLock(ingestType, serverSetPair, edgeNodeDescriptor);

            synchronized(edgeNodeLock) {
                logger.trace("Tracking a message on topic {} (key={})", topic, edgeNodeDescriptor);

                final Message inboundMessage = new MessageBuilder(topic, payload).build();

                long payloadSeq;
                switch (topic.getType()) {
                case NBIRTH:
                    // Reset sequence number tracking in ingest unless the NBIRTH is a duplicate
                    boolean trackStatus = track(connectionLock, ingestType, serverSetPair, inboundMessage);
                    if (trackStatus) {
                        // Add the initial mapping for this edge node
                        final Entry<Long, Date> initialSeqNumEntry = new SimpleEntry<Long, Date>(0L, payload.getTimestamp());
                        seqNumMap.put(edgeNodeDescriptor, initialSeqNumEntry);
                        logger.trace("Set sequence number to 0 in NBIRTH for {}", edgeNodeDescriptor);

                        // No need to update sequence number. Just push if tracked.
                        payloadSeq = 0L;
                        payload.setSeq(payloadSeq);
                        isPushed = ingestService.push(inboundMessage);
                        
                        // Record the last message to help detect stale BIRTH messages
                        lastMessageMap.put(edgeNodeDescriptor, new SimpleEntry<Topic, Date>(topic, payload.getTimestamp()));
                    }
                    else {
                        final String edgeKey = (lastMessageMap.containsKey(edgeNodeDescriptor) ? StringUtils.join("Last NBIRTH message was pushed on ", lastMessageMap.get(edgeNodeDescriptor)) : "No last NBIRTH message found" );
                        logger.debug("'{}' - duplicated NBIRTH message created on {} was detected and dropped. {}.", ingestService.getName(), inboundMessage.getPayload().getTimestamp(), edgeKey);
                    }
                    break;

                case NDEATH:
                    // Push without sequence number tracking in ingest
                    logger.trace("No sequence number for {}. Pushing the NDEATH w/o tracking ", topic);
                    // NDEATH is pushed even when no NBIRTH was tracked, and its sequence number is
                    // left as received.
                    isPushed = ingestService.push(inboundMessage);

                    // Record the last message to help detect stale BIRTH messages
                    lastMessageMap.put(edgeNodeDescriptor, new SimpleEntry<Topic, Date>(topic, payload.getTimestamp()));

                    // The sequence entry is removed only if this NDEATH is strictly newer than the
                    // message that last set the sequence number. A late NDEATH from an older
                    // session therefore leaves a newer NBIRTH's tracking in place. If the
                    // timestamps are equal, the entry is kept.
                    if(seqNumMap.containsKey(edgeNodeDescriptor) && payload.getTimestamp().after(seqNumMap.get(edgeNodeDescriptor).getValue())) {
                        logger.debug("Removing {} from the sequence number map", edgeNodeDescriptor);

                        seqNumMap.remove(edgeNodeDescriptor);
                    }
                    break;

                case DBIRTH:
                    trackStatus = track(connectionLock, ingestType, serverSetPair, inboundMessage);

                    if (trackStatus) {
                        isPushed = ingestService.push(inboundMessage);

                        // Record the last message to help detect stale BIRTH messages
                        lastMessageMap.put(edgeNodeDescriptor, new SimpleEntry<Topic, Date>(topic, payload.getTimestamp()));
                    }
                    else {
                        final String edgeKey = (lastMessageMap.containsKey(edgeNodeDescriptor) ? StringUtils.join("Last DBIRTH message was pushed on ", lastMessageMap.get(edgeNodeDescriptor)) : "No last DBIRTH message found" );
                        logger.debug("'{}' - duplicated DBIRTH message created on {} was detected and dropped. {}.", ingestService.getName(), inboundMessage.getPayload().getTimestamp(), edgeKey);
                    }
                    break;

                case DDEATH:
                    trackStatus = track(connectionLock, ingestType, serverSetPair, inboundMessage);

                    if (trackStatus) {
                        isPushed =ingestService.push(inboundMessage);

                        // Record the last message to help detect stale BIRTH messages
                        lastMessageMap.put(edgeNodeDescriptor, new SimpleEntry<Topic, Date>(topic, payload.getTimestamp()));
                    }
                    // A DDEATH that is dropped is not logged, unlike the other dropped types.
                    break;

                case NDATA:
                    // Only tracked, and so sent, if we have a birth
                    trackStatus = track(connectionLock, ingestType, serverSetPair, inboundMessage);

                    if (trackStatus) {
                        isPushed = ingestService.push(inboundMessage);

                        // Record the last message to help detect stale BIRTH messages
                        lastMessageMap.put(edgeNodeDescriptor, new SimpleEntry<Topic, Date>(topic, payload.getTimestamp()));
                    }
                    else {
                        logger.debug("Ignoring NDATA message until BIRTH is sent on '{}' with payload: {}", topic, payload);
                    }
                    break;
                    
                case DDATA:
                    // Only tracked, and so sent, if we have a birth
                    trackStatus = track(connectionLock, ingestType, serverSetPair, inboundMessage);

                    if (trackStatus) {
                        isPushed = ingestService.push(inboundMessage);

                        // Record the last message to help detect stale BIRTH messages
                        lastMessageMap.put(edgeNodeDescriptor, new SimpleEntry<Topic, Date>(topic, payload.getTimestamp()));
                    }
                    else {
                        logger.debug("Ignoring DDATA message until BIRTH is sent on '{}' with payload: {}", topic, payload);
                    }
                    break;

                }
            }
        }

        return isPushed;
    }

    /**
     * This returns false when the message should be dropped. Otherwise it assigns the next
     * sequence number to the payload and stores it as the current one for the edge node. The
     * caller must hold, or be able to take, the same locks.
     */
    protected boolean track(Object connectionLock, String ingestType, IngestServerSetPair serverSetPair, Message inboundMessage) {
        boolean isNewMessage = true;

        synchronized(connectionLock) {
            final EdgeNodeDescriptor edgeNodeDescriptor = new EdgeNodeDescriptor(inboundMessage.getTopic().getGroupId(), inboundMessage.getTopic().getEdgeNodeId());

            final Map<EdgeNodeDescriptor, Entry<Topic, Date>> lastMessageMap = getLastMessageMap(ingestType, serverSetPair);
            final Map<EdgeNodeDescriptor, Entry<Long, Date>> seqNumMap = getSeqNumMap(ingestType, serverSetPair);
            final Object edgeNodeLock = getLock(ingestType, serverSetPair, edgeNodeDescriptor);

            synchronized(edgeNodeLock) {
                // For an NBIRTH this method only checks for duplicates. It returns before touching
                // the sequence map, because the caller resets the sequence to 0 itself.
                if (inboundMessage.getTopic().getType() == MessageType.NBIRTH) {
                    if(lastMessageMap.containsKey(edgeNodeDescriptor)) {
                        logger.trace("NBIRTH for {} with lastMessage={} - returning {}", 
                                inboundMessage.getTopic(), lastMessageMap.get(edgeNodeDescriptor), !isDuplicated(inboundMessage, lastMessageMap.get(edgeNodeDescriptor)));
                        return !isDuplicated(inboundMessage, lastMessageMap.get(edgeNodeDescriptor));
                    }
                    else {
                        return true;
                    }
                }
                else if (inboundMessage.getTopic().getType() == MessageType.DBIRTH) {
                    // A DBIRTH that is not a duplicate still falls through to sequence assignment,
                    // so it is dropped when no NBIRTH has been tracked.
                    if(lastMessageMap.containsKey(edgeNodeDescriptor) && isDuplicated(inboundMessage, lastMessageMap.get(edgeNodeDescriptor))) {
                        logger.trace("DBIRTH for {} with lastMessage={} - returning false", inboundMessage.getTopic(), lastMessageMap.get(edgeNodeDescriptor));
                        return false;
                    }
                }

                // Every message that reaches this point needs an entry created by an earlier
                // NBIRTH in trackAndPush. Without that entry, DBIRTH, DDEATH, NDATA and DDATA
                // return false and are not pushed.
                if(seqNumMap.containsKey(edgeNodeDescriptor)) {
                    final Long newSeqNum = getNextSeqNum(seqNumMap.get(edgeNodeDescriptor));

                    logger.trace("Setting sequence number to {} for key={}, topic={}", newSeqNum, edgeNodeDescriptor, inboundMessage.getTopic());
                    // This mutates the payload of the caller's message, so the caller pushes the
                    // message carrying the reassigned sequence number.
                    inboundMessage.getPayload().setSeq(newSeqNum);

                    final Entry<Long, Date> newEntry = new SimpleEntry<Long, Date>(newSeqNum, inboundMessage.getPayload().getTimestamp());
                    seqNumMap.put(edgeNodeDescriptor, newEntry);
                }
                else {
                    // No NBIRTH has been tracked for this edge node, so the message is not tracked
                    logger.debug("Not tracking: {}", inboundMessage.getTopic());
                    logger.trace("\tlastMessageMap.containsKey({}): {}", edgeNodeDescriptor, lastMessageMap.containsKey(edgeNodeDescriptor));
                    logger.trace("\tseqNumMap.get({}): {}", edgeNodeDescriptor, seqNumMap.get(edgeNodeDescriptor));

                    isNewMessage = false;
                }
            }
        }

        return isNewMessage;
    } 

    /**
     * Nested maps are created on demand with computeIfAbsent, so concurrent callers for the same
     * keys get the same inner map.
     */
    protected Map<EdgeNodeDescriptor, Entry<Topic, Date>> getLastMessageMap(String ingestType, IngestServerSetPair serverSetPair) {
        final Map<IngestServerSetPair, Map<EdgeNodeDescriptor, Entry<Topic, Date>>> setLastMessageMap = this.globalLastMessageMap.computeIfAbsent(ingestType, k -> new ConcurrentHashMap<>());
        return setLastMessageMap.computeIfAbsent(serverSetPair, k -> new ConcurrentHashMap<>());
    }

    protected Map<EdgeNodeDescriptor, Entry<Long, Date>> getSeqNumMap(String ingestType, IngestServerSetPair serverSetPair) {
        final Map<IngestServerSetPair, Map<EdgeNodeDescriptor, Entry<Long, Date>>> setSeqNumMap = this.globalSeqNumMap.computeIfAbsent(ingestType, k -> new ConcurrentHashMap<>());
        return setSeqNumMap.computeIfAbsent(serverSetPair, k -> new ConcurrentHashMap<>());
    }

    protected Object getLock(String ingestType, IngestServerSetPair serverSetPair, EdgeNodeDescriptor edgeNodeDescriptor) {
        final Map<IngestServerSetPair, Map<EdgeNodeDescriptor, Object>> setLockMap = this.globalLockMap.computeIfAbsent(ingestType, k -> new ConcurrentHashMap<>());
        final Map<EdgeNodeDescriptor, Object> lockMap = setLockMap.computeIfAbsent(serverSetPair, k -> new ConcurrentHashMap<>());
        return lockMap.computeIfAbsent(edgeNodeDescriptor, k -> new Object());
    }

    /**
     * The comparison relies on payload timestamps, so a null timestamp on either message would
     * throw here.
     */
    private boolean isDuplicated(Message message, Entry<Topic, Date> lastMessageEntry) {
        // Topics are compared by their string form, so a BIRTH only counts as a duplicate of the
        // last recorded message when the full topic matches, including the type and any device id.
        if(message.getTopic().toString().equals(lastMessageEntry.getKey().toString())) {
            // A positive difference means the new message is newer. A zero or negative difference,
            // meaning the same or an older timestamp, also counts as less than the window, so any
            // BIRTH on the same topic that is not at least 3000 ms newer is treated as a
            // duplicate.
            final long timeDiff = message.getPayload().getTimestamp().getTime() - lastMessageEntry.getValue().getTime();

            if(timeDiff < DUPLICATE_MSG_DELIM) {
                logger.trace("Is duplicated is TRUE for {} with new timestamp={} and last timestamp={}", 
                        message.getTopic(), message.getPayload().getTimestamp().getTime(), lastMessageEntry.getValue().getTime());
                return true;
            }
        }

        logger.trace("Is duplicated is FALSE for {}", message.getTopic());
        return false;
    }

    /**
     * The new value is derived from the stored previous value, not from the seq field in the
     * incoming payload.
     */
    private Long getNextSeqNum(Entry<Long, Date> entry) {
        Long newSeqNum = entry.getKey() + 1;

        // Sparkplug sequence numbers run 0 to 255, so the value after 255 wraps to 0. For example,
        // a stored 255 yields 256, which becomes 0.
        if (newSeqNum.equals(256L)) {
            newSeqNum = 0L;
        }

        return newSeqNum;
    }
}

/*
 * Tracks timed event sequences per metric in a lazily created shared instance. Entries are kept in
 * three levels: SparkplugDescriptor, then metric name, then a random event UUID, and each entry
 * holds a time-ordered list of event labels. addInitialEvent opens a new entry and returns a
 * context that carries the UUID. Later calls to addEvent with that context append nanoTime-stamped
 * labels, and logAndClearEvents removes the entry and logs the elapsed times. Callers must keep
 * the returned context, because it is the only handle to the entry.
 */
package com.valsaria.mqtt.common.gateway.agent;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentEventTrackerManager {
    private static Logger logger = LoggerFactory.getLogger(AgentEventTrackerManager.class.getName());
    /**
     * Created on the first call to getInstance and reused afterwards.
     */
    private static AgentEventTrackerManager instance = null;

    /**
     * Each level is a ConcurrentHashMap. The descriptor and metric-name levels are created on
     * demand and are never removed by this class.
     */
    private final Map<SparkplugDescriptor, Map<String, Map<UUID, AgentEventTrackerEvents>>> trackerMap = new ConcurrentHashMap<>();

    public static AgentEventTrackerManager getInstance() {
        if (instance == null) {
            instance = new AgentEventTrackerManager();
        }

        return instance;
    }

    /**
     * This variant stores the caller's path, value and timestamp in the context, so the flush log
     * line shows them.
     */
    public AgentEventTrackerContext addInitialEvent(SparkplugDescriptor sparkplugDescriptor, String metricName,
                                                    String metricPath, String metricValue, String metricTimestamp, String initialEvent, Long initialEventTime) {
        Map<String, Map<UUID, AgentEventTrackerEvents>> metricTrackerMap = trackerMap.computeIfAbsent(sparkplugDescriptor, k -> {
            return new ConcurrentHashMap<String, Map<UUID, AgentEventTrackerEvents>>();
        });

        Map<UUID, AgentEventTrackerEvents> eventIdMap = metricTrackerMap.computeIfAbsent(metricName, k -> {
            return new ConcurrentHashMap<UUID, AgentEventTrackerEvents>();
        });

        // A fresh UUID means that each call starts a separate sequence, even for the same metric.
        // initialEventTime becomes the first key, and add stamps later events with
        // System.nanoTime, so it should come from the same clock for the logged gaps to be
        // meaningful.
        UUID eventId = UUID.randomUUID();
        eventIdMap.computeIfAbsent(eventId, k -> {
            return new AgentEventTrackerEvents(initialEvent, initialEventTime);
        });

        return new AgentEventTrackerContext(sparkplugDescriptor, metricName, metricPath, metricValue, metricTimestamp, eventId);
    }

    /**
     * The context returned here carries placeholder text for path, value and timestamp.
     */
    public AgentEventTrackerContext addInitialEvent(SparkplugDescriptor sparkplugDescriptor, String metricName, String initialEvent, Long initialEventTime) {
        Map<String, Map<UUID, AgentEventTrackerEvents>> metricTrackerMap = trackerMap.computeIfAbsent(sparkplugDescriptor, k -> {
            return new ConcurrentHashMap<String, Map<UUID, AgentEventTrackerEvents>>();
        });

        Map<UUID, AgentEventTrackerEvents> eventIdMap = metricTrackerMap.computeIfAbsent(metricName, k -> {
            return new ConcurrentHashMap<UUID, AgentEventTrackerEvents>();
        });

        UUID eventId = UUID.randomUUID();
        eventIdMap.computeIfAbsent(eventId, k -> {
            return new AgentEventTrackerEvents(initialEvent, initialEventTime);
        });

        return new AgentEventTrackerContext(sparkplugDescriptor, metricName, eventId);
    }

    public void addEvent(AgentEventTrackerContext agentEventTrackerContext, String event) {
        // A null context, for example from a caller that does not track this metric, is ignored
        // without effect.
        if (agentEventTrackerContext == null) {
            return;
        }

        Map<String, Map<UUID, AgentEventTrackerEvents>> metricTrackerMap = trackerMap.computeIfAbsent(agentEventTrackerContext.getSparkplugId(), k -> {
            return new ConcurrentHashMap<>();
        });

        Map<UUID, AgentEventTrackerEvents> eventIdMap = metricTrackerMap.computeIfAbsent(agentEventTrackerContext.getMetricName(), k -> {
            return new ConcurrentHashMap<>();
        });

        // If the entry is missing, because it was never opened or was already flushed, a new one
        // is seeded with "Created" at the current nanoTime. Events after a flush therefore start a
        // fresh sequence under the same UUID.
        AgentEventTrackerEvents trackerContext = eventIdMap.computeIfAbsent(agentEventTrackerContext.getEventId(), k -> {
            return new AgentEventTrackerEvents("Created", System.nanoTime());
        });

        trackerContext.add(event);
    }

    public void logAndClearEvents(AgentEventTrackerContext agentEventTrackerContext) {
        if (agentEventTrackerContext == null) {
            return;
        }

        AgentEventTrackerManager.AgentEventTrackerEvents agentEventTrackerEvents = null;
        // Each map level is checked before the remove, and the remove detaches the entry. A second
        // flush with the same context then takes the "No events" branch.
        if (trackerMap.containsKey(agentEventTrackerContext.getSparkplugId()) &&
                trackerMap.get(agentEventTrackerContext.getSparkplugId()).get(agentEventTrackerContext.getMetricName()) != null &&
                (agentEventTrackerEvents = trackerMap.get(agentEventTrackerContext.getSparkplugId()).get(agentEventTrackerContext.getMetricName()).remove(agentEventTrackerContext.getEventId())) != null) {
            // The path and name are printed with no separator between them, so the path supplies
            // its own trailing slash.
            logger.info("Events for edgenode {}: metric {}{} with value of {} and timestamp of {}", agentEventTrackerContext.getSparkplugId(),
                    agentEventTrackerContext.getMetricPath(), agentEventTrackerContext.getMetricName(), agentEventTrackerContext.getMetricValue(), agentEventTrackerContext.getMetricTimestamp());
            agentEventTrackerEvents.logEvents();
        } else {
            logger.info("No events for {} :: {}", agentEventTrackerContext.getSparkplugId(), agentEventTrackerContext.getMetricName());
        }
    }

    /**
     * Returns a new list of the metric names seen under the descriptor, or an empty list if the
     * descriptor is unknown. Names stay listed after their events are flushed, because the
     * metric-name map is not pruned.
     */
    public ArrayList<String> getTrackedMetrics(SparkplugDescriptor sparkplugDescriptor) {
        Map<String, Map<UUID, AgentEventTrackerEvents>> metricMap = trackerMap.get(sparkplugDescriptor);
        if (metricMap != null) {
            return new ArrayList<String>(trackerMap.get(sparkplugDescriptor).keySet());
        }
        return new ArrayList<String>();
    }

    /**************************************************
     * Inner classes
     **************************************************/
    private class AgentEventTrackerEvents {

        /**
         * The TreeMap keeps events in ascending nanoTime order. An event stamped with the same
         * time as an existing key replaces that key's label.
         */
        private final Map<Long, String> eventMap = new TreeMap<>();

        public AgentEventTrackerEvents(String initialEvent, Long initialEventTime) {
            eventMap.put(initialEventTime, initialEvent);
        }

        public void add(String event) {
            eventMap.put(System.nanoTime(), event);
        }

        /**
         * For keys 100, 150 and 400, the first line prints "Start Time: 100 ns". The next line
         * prints Total 50 and Since last 50, and the last prints Total 300 and Since last 250. The
         * map itself is not cleared here.
         */
        public void logEvents() {
            Set<Map.Entry<Long, String>> entries = eventMap.entrySet();
            Long startTime = null;
            Long lastEventTime = null;
            for (Map.Entry<Long, String> entry : entries) {
                StringBuilder sb = new StringBuilder();
                if (startTime == null) {
                    startTime = entry.getKey();
                    lastEventTime = entry.getKey();
                    sb.append("Start Time: ");
                    sb.append(startTime);
                    sb.append(" ns");
                } else {
                    Long sinceStartTime = entry.getKey() - startTime;
                    Long sinceLastEventTime = entry.getKey() - lastEventTime;
                    lastEventTime = entry.getKey();
                    sb.append("Total Time: ");
                    sb.append(sinceStartTime);
                    sb.append(" ns");
                    sb.append(" Since last event: ");
                    sb.append(sinceLastEventTime);
                    sb.append(" ns");
                    sb.append(" - ");
                    sb.append(entry.getValue());
                }

                logger.info(sb.toString());
            }
        }
    }
}

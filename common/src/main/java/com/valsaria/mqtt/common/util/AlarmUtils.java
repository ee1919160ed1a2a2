/*
 * Turns Ignition alarm events into Sparkplug String metrics whose value is the event serialized as
 * JSON. It also parses such JSON back into a BasicAlarmEvent and reads the tag path an event came
 * from. Serialization runs through one shared static Gson with custom adapters for dates,
 * properties, event data, qualified paths and BasicAlarmEvent. Parsing builds its own Gson on each
 * call with the same adapters, so that its EventDataAdapter can carry that call's source.
 * getTagPath works on any AlarmEvent, including one returned by fromJsonString.
 */
package com.valsaria.mqtt.common.util;

import com.valsaria.mqtt.common.gateway.agent.alarm.AlarmEventType;
import com.valsaria.mqtt.common.gateway.agent.alarm.AlarmPropertyAdapter;
import com.valsaria.mqtt.common.gateway.agent.alarm.DateTypeAdapter;
import com.valsaria.mqtt.common.gateway.agent.alarm.EventDataAdapter;
import com.valsaria.mqtt.common.gateway.agent.alarm.QualifiedPathAdapter;
import com.valsaria.mqtt.common.model.gson.BasicAlarmEventAdapter;
import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.alarming.AlarmEvent;
import com.inductiveautomation.ignition.common.alarming.BasicAlarmEvent;
import com.inductiveautomation.ignition.common.alarming.EventData;
import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.gson.Gson;
import com.inductiveautomation.ignition.common.gson.GsonBuilder;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.Date;

import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.SparkplugDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmUtils {

    private static Logger logger = LoggerFactory.getLogger(AlarmUtils.class.getName());
    /**
     * Only alarmEventToMetric uses this instance, for serialization. Its EventDataAdapter never
     * has a source set, which is why fromJsonString builds its own Gson instead of reusing this
     * one.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter())
            .registerTypeAdapter(Property.class, new AlarmPropertyAdapter())
            .registerTypeAdapter(EventData.class, new EventDataAdapter())
            .registerTypeAdapter(QualifiedPath.class, new QualifiedPathAdapter())
            .registerTypeAdapter(BasicAlarmEvent.class, new BasicAlarmEventAdapter()).create();

    /**
     * The metric value is the whole event as JSON. The metadata description is a second JSON
     * object, assembled by hand, that names the gateway system, the group and the edge node, plus
     * the device for device descriptors. The timestamp is taken as epoch milliseconds and wrapped
     * in a Date.
     */
    public static Metric alarmEventToMetric(GatewayContext gatewayContext, SparkplugDescriptor sparkplugDescriptor,
            String metricName, long timestamp, AlarmEventType alarmEventType, AlarmEvent alarmEvent,
            boolean reconciliationAlarm) throws SparkplugInvalidTypeException {
        String eventString = GSON.toJson(alarmEvent);
        logger.debug("Event String for alarm: {}", eventString);

        // For a node descriptor with system name S, group G1 and edge node E1, the result is
        // {"prot":"MQTT", "src":"S", "group_id":"G1","edge_node_id":"E1"}. The trailing comma
        // after group_id is completed by one of the two branches below.
        StringBuilder sb = new StringBuilder().append("{\"prot\":\"MQTT\", \"src\":\"")
                .append(gatewayContext.getSystemPropertiesManager().getSystemName()).append("\", ").append("\"group_id\":\"")
                .append(sparkplugDescriptor.getGroupId()).append("\",");
        // A node closes the object right after edge_node_id, while a device adds device_id before
        // the closing brace. Each branch must therefore end the object itself.
        if (!sparkplugDescriptor.isDeviceDescriptor()) {
            sb.append("\"edge_node_id\":\"").append(sparkplugDescriptor.getEdgeNodeId()).append("\"}");
        } else {
            sb.append("\"edge_node_id\":\"").append(sparkplugDescriptor.getEdgeNodeId()).append("\",");
            sb.append("\"device_id\":\"").append(sparkplugDescriptor.getDeviceId()).append("\"}");
        }

        String metricDescription = sb.toString();
        logger.debug("Metric Description for alarm with metric_name '{}': {}", metricName, metricDescription);

        Metric metric = null;

        // Both branches build the same transient String metric with content type Alarm and the
        // same description. A reconciliation alarm also carries a property set with
        // reconciliationAlarm set to true and the event id as a string.
        if (reconciliationAlarm) {
            // If this is a reconciliation alarm include the property "reconciliationAlarm"
            // and attach a Boolean value set to true
            PropertySet props = new PropertySet.PropertySetBuilder()
                    .addProperty("reconciliationAlarm", new PropertyValue(PropertyDataType.Boolean, Boolean.valueOf(true)))
                    .addProperty("id", new PropertyValue(PropertyDataType.String, alarmEvent.getId().toString()))
                    .createPropertySet();

            metric = new Metric.MetricBuilder(metricName, MetricDataType.String, eventString).properties(props)
                    .metaData(new MetaData.MetaDataBuilder().contentType("Alarm").description(metricDescription)
                            .createMetaData())
                    // TODO figure out how to handle these
                    .isTransient(true).timestamp(new Date(timestamp)).createMetric();
        }

        else {

            metric = new Metric.MetricBuilder(metricName, MetricDataType.String, eventString)
                    .metaData(new MetaData.MetaDataBuilder().contentType("Alarm").description(metricDescription)
                            .createMetaData())
                    // TODO figure out how to handle these
                    .isTransient(true).timestamp(new Date(timestamp)).createMetric();
        }
        return metric;
    }

    /**
     * Parses JSON in the form the shared GSON writes back into a BasicAlarmEvent. The source is
     * logged and handed to the EventDataAdapter before parsing begins.
     */
    public static AlarmEvent fromJsonString(String source, String jsonString) {

        logger.debug("Converting jsonString to BasicAlarmEvent from {}: {}", source, jsonString);
        new BasicProperty();

        EventDataAdapter eventDataAdapter = new EventDataAdapter();
        eventDataAdapter.setSource(source);

        // A fresh Gson is built on each call because this EventDataAdapter instance holds this
        // call's source. Sharing one adapter would let concurrent calls overwrite each other's
        // source.
        final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter())
                .registerTypeAdapter(Property.class, new AlarmPropertyAdapter())
                .registerTypeAdapter(EventData.class, eventDataAdapter)
                .registerTypeAdapter(QualifiedPath.class, new QualifiedPathAdapter())
                .registerTypeAdapter(BasicAlarmEvent.class, new BasicAlarmEventAdapter()).create();

        return GSON.fromJson(jsonString, BasicAlarmEvent.class);

    }

    /**
     * Reads the provider from the prov component of the event's source path and the partial tag
     * path from its tag component, then parses the two into a TagPath. Returns null when the event
     * has no source or when either component is missing. Parse errors propagate through the
     * declared Exception.
     */
    public static TagPath getTagPath(AlarmEvent event) throws Exception {
        logger.debug("Getting tag path for alarm event: {}", event);
        String tagProvider = null;
        String partialPath = null;
        if (event.getSource() != null) {
            tagProvider = event.getSource().getPathComponent("prov");
            partialPath = event.getSource().getPathComponent("tag");
            if ((tagProvider != null) && (partialPath != null)) {
                logger.trace("Tag Path for alarm event - {}: tagProvider={} and partialPath={}", new Object[] { event.getId(),
                        tagProvider, partialPath });
                return TagPathParser.parse(tagProvider, partialPath);
            } else {
                logger.debug("Unable to find alarm event tag path for {}", event);
                return null;
            }
        } else {
            logger.debug("Source is null - returning null tag path with source={} and displayPathOrSource={}",
                    event.getSource(), event.getDisplayPathOrSource());
            return null;
        }
    }
}

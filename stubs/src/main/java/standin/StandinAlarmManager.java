// Stand-in for the gateway host: the alarm system, with its listeners per path and the current alarms.
package standin;

import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.StringPath;
import com.inductiveautomation.ignition.common.alarming.AlarmEvent;
import com.inductiveautomation.ignition.common.alarming.AlarmFilter;
import com.inductiveautomation.ignition.common.alarming.AlarmListener;
import com.inductiveautomation.ignition.common.alarming.BasicAlarmEvent;
import com.inductiveautomation.ignition.common.alarming.EventData;
import com.inductiveautomation.ignition.common.alarming.query.AlarmQueryResult;
import com.inductiveautomation.ignition.common.config.BasicProperty;
import com.inductiveautomation.ignition.common.config.Property;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.alarming.AlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The alarms of the gateway's tags, raised, acknowledged and cleared by hand: an alarm is current
 * from the time it is raised until it is both cleared and acknowledged. Each change is told, on the
 * caller's thread and outside the manager's lock, to the listeners added at the alarm's source path
 * or at a path above it.
 */
public class StandinAlarmManager implements AlarmManager {

    private static final Logger logger = LoggerFactory.getLogger(StandinAlarmManager.class);

    /** When an alarm event changed state. */
    private static final Property<Date> EVENT_TIME = new BasicProperty<>("eventTime", Date.class);
    /** Who acknowledged an alarm. */
    private static final Property<QualifiedPath> ACK_USER = new BasicProperty<>("ackUser", QualifiedPath.class);

    private final Map<QualifiedPath, List<AlarmListener>> listeners = new LinkedHashMap<>();
    private final Map<QualifiedPath, BasicAlarmEvent> current = new LinkedHashMap<>();

    @Override
    public synchronized void addListener(QualifiedPath path, AlarmListener listener) {
        listeners.computeIfAbsent(path, p -> new ArrayList<>()).add(listener);
    }

    /** The current alarms the filter lets through, in the order they were raised. */
    @Override
    public synchronized AlarmQueryResult queryStatus(AlarmFilter filter) {
        List<AlarmEvent> found = current.values().stream().filter(filter::matches).map(AlarmEvent.class::cast).toList();
        return new AlarmQueryResult() {
            @Override
            public int size() {
                return found.size();
            }

            @Override
            public AlarmEvent get(int index) {
                return found.get(index);
            }
        };
    }

    @Override
    public List<String> getAvailableJournalProfiles() {
        return List.of();
    }

    /** Raises the named alarm of the tag; refused while that alarm is active. */
    public AlarmEvent raise(TagPath tag, String name) {
        QualifiedPath source = source(tag, name);
        BasicAlarmEvent event;
        synchronized (this) {
            event = current.get(source);
            if (event != null && !event.isCleared()) {
                throw new IllegalStateException("alarm " + name + " of " + tag + " is active already");
            }
            event = new BasicAlarmEvent(UUID.randomUUID(), source, new StringPath(tag.toStringPartial() + "/" + name), null, null);
            event.active(eventData(null));
            current.put(source, event);
        }
        tell(source, event, AlarmListener::onActive);
        return event;
    }

    /** Acknowledges the named current alarm of the tag by the user. */
    public AlarmEvent acknowledge(TagPath tag, String name, String user) {
        QualifiedPath source = source(tag, name);
        BasicAlarmEvent event;
        synchronized (this) {
            event = current.get(source);
            if (event == null || event.isAcked()) {
                throw new IllegalStateException("no unacknowledged alarm " + name + " of " + tag);
            }
            event.acknowledge(eventData(QualifiedPath.parse("usr:" + user)));
            settle(source, event);
        }
        tell(source, event, AlarmListener::onAcknowledge);
        return event;
    }

    /** Clears the named active alarm of the tag. */
    public AlarmEvent clear(TagPath tag, String name) {
        QualifiedPath source = source(tag, name);
        BasicAlarmEvent event;
        synchronized (this) {
            event = current.get(source);
            if (event == null || event.isCleared()) {
                throw new IllegalStateException("no active alarm " + name + " of " + tag);
            }
            event.clear(eventData(null));
            settle(source, event);
        }
        tell(source, event, AlarmListener::onClear);
        return event;
    }

    private static QualifiedPath source(TagPath tag, String name) {
        return new QualifiedPath.Builder().setProvider(tag.getSource()).setTag(tag.toStringPartial()).setAlarm(name).build();
    }

    private static EventData eventData(QualifiedPath ackUser) {
        Date now = new Date();
        EventData data = new EventData(now.getTime());
        data.set(EVENT_TIME, now);
        if (ackUser != null) {
            data.set(ACK_USER, ackUser);
        }
        return data;
    }

    /** An alarm both cleared and acknowledged is no longer current. */
    private void settle(QualifiedPath source, BasicAlarmEvent event) {
        if (event.isCleared() && event.isAcked()) {
            current.remove(source);
        }
    }

    /** Tells the listeners at the source path or above it; one failing listener does not stop the rest. */
    private void tell(QualifiedPath source, AlarmEvent event, BiConsumer<AlarmListener, AlarmEvent> call) {
        List<AlarmListener> told = new ArrayList<>();
        synchronized (this) {
            listeners.forEach((path, pathListeners) -> {
                if (isAtOrAbove(path, source)) {
                    told.addAll(pathListeners);
                }
            });
        }
        for (AlarmListener listener : told) {
            try {
                call.accept(listener, event);
            } catch (RuntimeException e) {
                logger.error("Alarm listener failed on {}", event, e);
            }
        }
    }

    /** Whether each part of the path, which may end in a folder, leads to the source (case aside, as tag paths). */
    private static boolean isAtOrAbove(QualifiedPath path, QualifiedPath source) {
        if (path.getPathLength() > source.getPathLength()) {
            return false;
        }
        for (int i = 0; i < path.getPathLength(); i++) {
            QualifiedPath.Part part = path.getPart(i);
            QualifiedPath.Part sourcePart = source.getPart(i);
            String value = String.valueOf(part.getValue());
            String sourceValue = String.valueOf(sourcePart.getValue());
            if (!part.getId().equals(sourcePart.getId()) || !(sourceValue.equalsIgnoreCase(value)
                    || "tag".equals(part.getId()) && sourceValue.toLowerCase().startsWith(value.toLowerCase() + "/"))) {
                return false;
            }
        }
        return true;
    }
}

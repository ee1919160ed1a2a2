// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming;

import java.util.UUID;
import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.StringPath;
import com.inductiveautomation.ignition.common.config.BasicPropertySet;
import com.inductiveautomation.ignition.common.config.PropertySet;

/**
 * An alarm event held in memory.
 */
public class BasicAlarmEvent extends BasicPropertySet implements AlarmEvent {

    private final UUID id;
    private final QualifiedPath source;
    private final StringPath displayPath;
    private final AlarmPriority priority;
    private final String notes;
    private EventData activeData;
    private EventData ackData;
    private EventData clearedData;
    private AlarmState lastEventState;
    private int count;

    public BasicAlarmEvent(UUID id, QualifiedPath source, StringPath displayPath, AlarmPriority priority,
            String notes) {
        this.id = id;
        this.source = source;
        this.displayPath = displayPath;
        this.priority = priority;
        this.notes = notes;
    }

    public void active(EventData data) {
        this.activeData = data;
        this.lastEventState = getState();
        count++;
    }

    public void acknowledge(EventData data) {
        this.ackData = data;
        this.lastEventState = getState();
    }

    public void clear(EventData data) {
        this.clearedData = data;
        this.lastEventState = getState();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public QualifiedPath getSource() {
        return source;
    }

    @Override
    public StringPath getDisplayPath() {
        return displayPath;
    }

    @Override
    public String getDisplayPathOrSource() {
        return displayPath != null ? displayPath.toString() : String.valueOf(source);
    }

    @Override
    public String getName() {
        return source != null ? source.getPathComponent("alm") : null;
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public AlarmPriority getPriority() {
        return priority;
    }

    @Override
    public AlarmState getState() {
        if (isCleared()) {
            return isAcked() ? AlarmState.ClearAcked : AlarmState.ClearUnacked;
        }
        return isAcked() ? AlarmState.ActiveAcked : AlarmState.ActiveUnacked;
    }

    @Override
    public AlarmState getLastEventState() {
        return lastEventState;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isAcked() {
        return ackData != null;
    }

    @Override
    public boolean isCleared() {
        return clearedData != null;
    }

    @Override
    public EventData getActiveData() {
        return activeData;
    }

    @Override
    public EventData getAckData() {
        return ackData;
    }

    @Override
    public EventData getClearedData() {
        return clearedData;
    }

    @Override
    public String toString() {
        return "AlarmEvent [id=" + id + ", source=" + source + ", state=" + getState() + "]";
    }

    private PropertySet extension;

    @Override
    public PropertySet getExtension() {
        return extension;
    }

    public void setExtension(PropertySet extension) {
        this.extension = extension;
    }
}

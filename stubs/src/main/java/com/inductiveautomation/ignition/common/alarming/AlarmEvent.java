// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming;

import java.util.UUID;
import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.StringPath;
import com.inductiveautomation.ignition.common.config.PropertySet;

/**
 * An alarm event: its source, state and the data of its state changes.
 */
public interface AlarmEvent extends PropertySet {

    UUID getId();

    QualifiedPath getSource();

    StringPath getDisplayPath();

    /** The display path, or the source when there is none. */
    String getDisplayPathOrSource();

    String getName();

    String getLabel();

    String getNotes();

    AlarmPriority getPriority();

    AlarmState getState();

    AlarmState getLastEventState();

    int getCount();

    boolean isAcked();

    boolean isCleared();

    EventData getActiveData();

    EventData getAckData();

    EventData getClearedData();

    /** Extra properties of the event, or null. */
    PropertySet getExtension();
}

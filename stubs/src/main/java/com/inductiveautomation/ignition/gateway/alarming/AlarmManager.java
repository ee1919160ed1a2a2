// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.alarming;

import com.inductiveautomation.ignition.common.QualifiedPath;
import com.inductiveautomation.ignition.common.alarming.AlarmFilter;
import com.inductiveautomation.ignition.common.alarming.AlarmListener;
import com.inductiveautomation.ignition.common.alarming.query.AlarmQueryResult;
import java.util.List;

/**
 * The alarm manager of the gateway.
 */
public interface AlarmManager {

    /** Tells the listener of the alarms at or below the path. */
    void addListener(QualifiedPath path, AlarmListener listener);

    AlarmQueryResult queryStatus(AlarmFilter filter);

    /** The names of the alarm journals that can be used. */
    List<String> getAvailableJournalProfiles();
}

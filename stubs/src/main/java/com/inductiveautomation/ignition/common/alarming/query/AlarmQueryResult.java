// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.query;

import com.inductiveautomation.ignition.common.alarming.AlarmEvent;

/**
 * The alarms a status query found.
 */
public interface AlarmQueryResult {

    int size();

    AlarmEvent get(int index);
}

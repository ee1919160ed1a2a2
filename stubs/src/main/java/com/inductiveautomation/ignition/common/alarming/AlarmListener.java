// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming;

/**
 * Told of the state changes of alarms.
 */
public interface AlarmListener {

    void onActive(AlarmEvent event);

    void onClear(AlarmEvent event);

    void onAcknowledge(AlarmEvent event);

    void onShelved(AlarmEvent event);
}

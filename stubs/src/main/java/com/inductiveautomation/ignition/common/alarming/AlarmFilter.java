// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming;

import java.util.Set;

/**
 * Which alarms a status query returns.
 */
public class AlarmFilter {

    private final Set<AlarmState> states;
    private final boolean includeData;
    private final boolean includeSystem;
    private final boolean allowShelved;

    AlarmFilter(Set<AlarmState> states, boolean includeData, boolean includeSystem, boolean allowShelved) {
        this.states = states;
        this.includeData = includeData;
        this.includeSystem = includeSystem;
        this.allowShelved = allowShelved;
    }

    /** Whether the event is in one of the states asked for (any state when none is). */
    public boolean matches(AlarmEvent event) {
        return states.isEmpty() || states.contains(event.getState());
    }
}

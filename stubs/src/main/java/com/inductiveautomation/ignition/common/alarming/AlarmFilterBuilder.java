// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Builds an alarm filter.
 */
public class AlarmFilterBuilder {

    private final Set<AlarmState> states = EnumSet.noneOf(AlarmState.class);
    private boolean includeData;
    private boolean includeSystem;
    private boolean allowShelved;

    public AlarmFilterBuilder isState(AlarmState... states) {
        this.states.addAll(Arrays.asList(states));
        return this;
    }

    public AlarmFilterBuilder includeData() {
        this.includeData = true;
        return this;
    }

    public AlarmFilterBuilder includeSystem(boolean includeSystem) {
        this.includeSystem = includeSystem;
        return this;
    }

    public AlarmFilterBuilder allowShelved() {
        this.allowShelved = true;
        return this;
    }

    public AlarmFilter build() {
        return new AlarmFilter(states, includeData, includeSystem, allowShelved);
    }
}

// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.config;

import java.util.List;

/**
 * An alarm configuration held in memory.
 */
public class BasicAlarmConfiguration implements AlarmConfiguration {

    private final List<AlarmDefinition> definitions;

    public BasicAlarmConfiguration(List<AlarmDefinition> definitions) {
        this.definitions = definitions;
    }

    @Override
    public List<AlarmDefinition> getDefinitions() {
        return definitions;
    }
}

// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.config;

import java.util.List;

/**
 * The alarms configured on a tag.
 */
public interface AlarmConfiguration {

    List<AlarmDefinition> getDefinitions();
}

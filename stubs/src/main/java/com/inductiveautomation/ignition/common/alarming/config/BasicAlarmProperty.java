// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.alarming.config;

import com.inductiveautomation.ignition.common.config.BasicProperty;

/**
 * A plain alarm property whose name may be set later.
 */
public class BasicAlarmProperty<T> extends BasicProperty<T> implements AlarmProperty<T> {

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name != null ? name : super.getName();
    }
}

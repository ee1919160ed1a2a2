// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common;

/**
 * A plain path string, e.g. the display path of an alarm.
 */
public class StringPath {

    private final String path;

    public StringPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}

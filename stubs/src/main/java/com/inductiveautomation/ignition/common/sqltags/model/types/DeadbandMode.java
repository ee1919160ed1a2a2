// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.model.types;

/**
 * How the deadband of a tag is measured.
 */
public enum DeadbandMode {
    Absolute;
}

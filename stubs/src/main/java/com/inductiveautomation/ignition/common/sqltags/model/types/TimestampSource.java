// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.model.types;

/**
 * Where the timestamp of a tag value comes from.
 */
public enum TimestampSource {
    Value;
}

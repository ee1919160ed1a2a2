// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.model.types;

/**
 * Whether a tag may be written.
 */
public enum AccessRightsType {
    Read_Only, Read_Write;
}

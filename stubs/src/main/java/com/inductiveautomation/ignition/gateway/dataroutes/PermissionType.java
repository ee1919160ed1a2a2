// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.dataroutes;

/**
 * The permission a caller needs for a route: reading or changing configuration.
 */
public enum PermissionType {
    READ,
    WRITE
}

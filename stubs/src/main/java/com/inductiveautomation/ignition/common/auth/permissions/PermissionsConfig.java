// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.auth.permissions;

import com.google.gson.JsonElement;

/**
 * The permissions configured on a thing, in their JSON form.
 */
public class PermissionsConfig {

    private final JsonElement json;

    private PermissionsConfig(JsonElement json) {
        this.json = json;
    }

    public static PermissionsConfig fromJsonTree(JsonElement json) {
        return new PermissionsConfig(json);
    }

    @Override
    public String toString() {
        return String.valueOf(json);
    }
}

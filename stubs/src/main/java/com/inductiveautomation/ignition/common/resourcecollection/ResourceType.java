// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.resourcecollection;

/**
 * A kind of configuration resource, named by the module that owns it and a type id.
 */
public record ResourceType(String moduleId, String typeId) {
}

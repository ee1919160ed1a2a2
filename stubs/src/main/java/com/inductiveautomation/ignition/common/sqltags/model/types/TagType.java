// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.model.types;

/**
 * The type of a tag of the legacy tag system.
 */
public enum TagType {
    Folder;
}

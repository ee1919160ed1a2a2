// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config.types;

/**
 * The kind of a node of a tag provider.
 */
public enum TagObjectType {
    Provider, Folder, AtomicTag, UdtType, UdtInstance, Unknown;
}

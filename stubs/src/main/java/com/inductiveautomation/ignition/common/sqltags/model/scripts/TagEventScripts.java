// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.sqltags.model.scripts;

/**
 * The event scripts of a tag.
 */
public class TagEventScripts {
}

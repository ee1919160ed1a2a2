// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.document;

/**
 * A JSON array value of a tag.
 */
public class DocumentArray {
}

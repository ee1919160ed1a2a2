// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.document;

/**
 * A JSON document value of a tag.
 */
public class Document {
}

// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.xmlserialization.deserialization;

/**
 * Reads the XML form of gateway objects.
 */
public interface XMLDeserializer {
}

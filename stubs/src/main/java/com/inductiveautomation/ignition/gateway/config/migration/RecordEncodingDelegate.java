// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config.migration;

import com.google.gson.JsonElement;

/**
 * Encodes a stored record as the configuration of a resource.
 */
public interface RecordEncodingDelegate {

    /** The resource configuration of the record. */
    JsonElement encodeRecord(RecordEncodingContext context);
}

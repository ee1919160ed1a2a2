// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Builds the Gson used for tag configuration values.
 */
public class TagGson {

    /** A Gson for tag configuration values. */
    public static Gson create() {
        // Plain Gson here; the host's version registers tag type adapters.
        return new GsonBuilder().create();
    }
}

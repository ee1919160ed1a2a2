// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Turns resource configurations into JSON and back.
 */
public class JsonResourceCodec {

    /** The Gson that resources are stored with, built on the given builder or a fresh one. */
    public static Gson buildGson(GsonBuilder builder) {
        return (builder != null ? builder : new GsonBuilder()).create();
    }
}

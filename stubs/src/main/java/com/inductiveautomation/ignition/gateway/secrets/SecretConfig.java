// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.secrets;

import com.google.gson.JsonElement;

/**
 * How a secret of a configuration is kept.
 */
public abstract class SecretConfig {

    /** A secret whose ciphertext is kept in the configuration itself. */
    public static Embedded embedded(JsonElement ciphertext) {
        return new Embedded(ciphertext);
    }

    /** Reads a secret configuration from its JSON form ({"ciphertext": ...}). */
    public static SecretConfig fromJsonTree(JsonElement json) {
        JsonElement ciphertext = json.getAsJsonObject().get("ciphertext");
        if (ciphertext == null || ciphertext.isJsonNull()) {
            throw new IllegalArgumentException("Not a secret configuration: " + json);
        }
        return new Embedded(ciphertext);
    }

    /** A secret embedded in the configuration as ciphertext. */
    public static class Embedded extends SecretConfig {
        private final JsonElement ciphertext;

        public Embedded(JsonElement ciphertext) {
            this.ciphertext = ciphertext;
        }

        public JsonElement getCiphertext() {
            return ciphertext;
        }
    }
}

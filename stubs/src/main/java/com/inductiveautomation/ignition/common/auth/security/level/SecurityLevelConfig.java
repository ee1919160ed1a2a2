// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.auth.security.level;

import java.lang.reflect.Type;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * A security level of the gateway.
 */
public class SecurityLevelConfig {

    private final String name;

    public SecurityLevelConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Writes a security level as a JSON object with its name and reads it back. */
    public static class GsonAdapter implements JsonSerializer<SecurityLevelConfig>, JsonDeserializer<SecurityLevelConfig> {

        @Override
        public JsonElement serialize(SecurityLevelConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("name", src.getName());
            return json;
        }

        @Override
        public SecurityLevelConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonElement name = json.getAsJsonObject().get("name");
            return new SecurityLevelConfig(name != null && !name.isJsonNull() ? name.getAsString() : null);
        }
    }
}

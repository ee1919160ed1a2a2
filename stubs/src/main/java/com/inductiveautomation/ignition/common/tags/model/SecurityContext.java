// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.model;

import java.lang.reflect.Type;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Who a tag operation is done for.
 */
public class SecurityContext {

    private static final SecurityContext SYSTEM = new SecurityContext("system");

    private final String name;

    public SecurityContext(String name) {
        this.name = name;
    }

    /** The context of the gateway itself, allowed everything. */
    public static SecurityContext systemContext() {
        return SYSTEM;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Writes a security context as a JSON object with its name and reads it back. */
    public static class GsonAdapter implements JsonSerializer<SecurityContext>, JsonDeserializer<SecurityContext> {

        @Override
        public JsonElement serialize(SecurityContext src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("name", src.getName());
            return json;
        }

        @Override
        public SecurityContext deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonElement name = json.getAsJsonObject().get("name");
            return new SecurityContext(name != null && !name.isJsonNull() ? name.getAsString() : null);
        }
    }
}

/*
 * Wraps a Gson JsonObject. The package-private constructor lets JsonParser wrap an object it
 * parsed, so building and reading go through the same calls.
 */
package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A JSON object built or read key by key; toString gives its JSON text.
 */
public class JsonObjectBuilder {

    private final JsonObject object;

    public JsonObjectBuilder() {
        this(new JsonObject());
    }

    JsonObjectBuilder(JsonObject object) {
        this.object = object;
    }

    /** Adds the value; null is written as JSON null. */
    public void add(String key, String value) {
        // Adding a key that already exists replaces its value.
        object.addProperty(key, value);
    }

    public boolean has(String key) {
        return object.has(key);
    }

    public JsonElement get(String key) {
        // Returns null for a missing key.
        return object.get(key);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}

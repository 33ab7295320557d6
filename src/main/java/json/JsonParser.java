/*
 * Parses the text once, in parse, and keeps the root element. getAsObject then wraps that element
 * and throws IllegalStateException when the root is not a JSON object.
 */
package json;

import com.google.gson.JsonElement;

/**
 * Reads JSON text, e.g. the arguments the page passes to a bridge call.
 */
public class JsonParser {

    private final JsonElement element;

    private JsonParser(JsonElement element) {
        this.element = element;
    }

    public static JsonParser parse(String json) {
        return new JsonParser(com.google.gson.JsonParser.parseString(json));
    }

    public JsonObjectBuilder getAsObject() {
        return new JsonObjectBuilder(element.getAsJsonObject());
    }
}

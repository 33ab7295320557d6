/*
 * A JsonPrimitive's toString quotes the string and escapes what JSON requires.
 */
package json;

import com.google.gson.JsonPrimitive;

/**
 * Turns a value into its JSON text, e.g. {@code "a\"b"} for a"b, and null into {@code null}.
 */
public class JsonSerializer {

    public String toJson(String value) {
        return value == null ? "null" : new JsonPrimitive(value).toString();
    }
}

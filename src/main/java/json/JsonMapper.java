/*
 * Returns a new Gson with default settings on each call.
 */
package json;

import com.google.gson.Gson;

/**
 * Makes the Gson that maps the server's JSON answers onto the app's objects.
 */
public class JsonMapper {

    public Gson create() {
        return new Gson();
    }
}

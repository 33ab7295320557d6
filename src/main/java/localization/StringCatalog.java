/*
 * Strips an optional "R.string." prefix, looks up the resource id by that name in the app's
 * package and returns its text. An unknown name gives id 0, and getString then throws
 * Resources.NotFoundException.
 */
package localization;

import android.content.Context;

import com.shopmetrics.mobiaudit.AppSession;

/**
 * The app's texts by name: a key is the name of a string resource, given as "R.string.name" or
 * "name".
 */
public class StringCatalog {

    private static final StringCatalog INSTANCE = new StringCatalog();

    public static StringCatalog getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        Context context = AppSession.getContext();
        String name = key.startsWith("R.string.") ? key.substring("R.string.".length()) : key;
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}

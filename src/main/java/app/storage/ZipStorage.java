package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage of the DataStore entries kept in "secure" mode: a preferences file private to the app,
 * apart from the default preferences that "persist" entries use.
 */
public class ZipStorage {

    private static final String FILE_NAME = "ZipStorage";

    private final SharedPreferences preferences;

    public ZipStorage(Context context) {
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** A null value removes the key. */
    public void putSecure(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public String getSecure(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}

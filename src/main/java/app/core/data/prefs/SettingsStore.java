/*
 * Wraps the app's default SharedPreferences in boolean getters and setters keyed by caller
 * strings. Every getInstance call builds a fresh wrapper over the same preferences.
 */
package app.core.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the settings in the default preferences that the settings screen writes.
 */
public class SettingsStore {

    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A store over the given context's preferences; it keeps no state of its own.
     */
    public static SettingsStore getInstance(Context context) {
        return new SettingsStore(context);
    }

    public boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory value at once and writes to disk later, so a following
        // getBoolean already sees it.
        preferences.edit().putBoolean(key, value).apply();
    }
}

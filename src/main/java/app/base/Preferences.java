/*
 * Wraps one private SharedPreferences file with typed getters and setters that share a single
 * editor created in the constructor. Each put method stages its value and applies it at once, so
 * the change is visible in memory immediately and written to disk asynchronously, while
 * commitChanges writes synchronously. Plain getters fall back to false, 0 or the empty string; the
 * Or variants take the caller's default.
 */
package app.base;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class Preferences {

    public SharedPreferences.Editor editor;
    public SharedPreferences prefs;

    public Preferences(Context context, String prefsFile) {
        this.prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        this.editor.apply();
    }

    public void applyChanges() {
        this.editor.apply();
    }

    public void commitChanges() {
        // Blocks until the write finishes, unlike apply; the boolean success result is discarded.
        this.editor.commit();
    }

    public boolean getBoolean(String key) {
        return this.prefs.getBoolean(key, false);
    }

    public boolean getBooleanOr(String key, boolean deflt) {
        return this.prefs.getBoolean(key, deflt);
    }

    public int getInt(String key) {
        return this.prefs.getInt(key, 0);
    }

    public int getIntOr(String key, int deflt) {
        return this.prefs.getInt(key, deflt);
    }

    public long getLongOr(String key, long deflt) {
        return this.prefs.getLong(key, deflt);
    }

    public String getString(String key) {
        return this.prefs.getString(key, "");
    }

    public String getStringOr(String key, String deflt) {
        return this.prefs.getString(key, deflt);
    }

    public void putBoolean(String key, boolean value) {
        this.editor.putBoolean(key, value);
        this.editor.apply();
    }

    public void putInt(String key, int value) {
        this.editor.putInt(key, value);
        this.editor.apply();
    }

    public void putLong(String key, long value) {
        this.editor.putLong(key, value);
        this.editor.apply();
    }

    public void putString(String key, String value) {
        this.editor.putString(key, value);
        this.editor.apply();
    }
}

/*
 * Stores string values in a private SharedPreferences file named after this class, so every
 * instance shares one file. apply updates the in-memory values at once and writes them to disk
 * later.
 */
package io.selvedex.sdk.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefStore implements PrefStore {

    private Context context;
    private SharedPreferences prefs;

    public SharedPrefStore(Context context) {

        this.context = context;

        this.prefs =
                context.getSharedPreferences("shared_prefs:" + this.getClass().getName(),
                        Context.MODE_PRIVATE);

    }

    @Override
    public final void putValue(String key, String value) {

        prefs.edit().putString(key, value).apply();
    }

    @Override
    public final String getValue(String key) {

        // A missing key returns null.
        return prefs.getString(key, null);
    }

    @Override
    public final void clearAll() {

        // Removes every key in the shared file, including values written through other instances.
        prefs.edit().clear().apply();
    }

}

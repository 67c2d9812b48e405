/*
 * Stores string values in an app-private SharedPreferences file whose name resolvePrefsName picks
 * once, at construction. Writes use apply(), so the in-memory preferences change at once and the
 * disk write happens in the background.
 */
package io.selvedex.sdk.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.component.AbxLog;

import java.io.File;

public final class SharedPrefsStore implements KeyValueStore {

  private Context context;
  private SharedPreferences prefs;

  public SharedPrefsStore(Context ctx) {
    context = ctx;
    prefs = context.getSharedPreferences(resolvePrefsName(), Context.MODE_PRIVATE);
  }

  @Override
  public void put(String key, String value) {
    prefs.edit().putString(key, value).apply();
  }

  @Override
  public String get(String key) {
    // Returns null when the key was never stored or has been cleared.
    return prefs.getString(key, null);
  }


  @Override
  public void clear() {
    prefs.edit().clear().apply();
  }

  // Uses the default file if present, otherwise any "shared_prefs:" file that already holds the data registry.
  private String resolvePrefsName() {
        String SHARED_PREFS_NAME = "shared_prefs:io.selvedex";

        String path = context.getApplicationInfo().dataDir + "/shared_prefs/";
        AbxLog.d("SharedPreference Path: " + path, true);
        File directory = new File(path);
        File[] files;
        // listFiles returns null when the directory does not exist or cannot be read, and the
        // default name is used then.
        if ((files = directory.listFiles()) == null || files.length <= 0) return SHARED_PREFS_NAME;

        AbxLog.d("SharedPreference Size: " + files.length, true);
        // The exact default file wins, even if another candidate also holds registry data.
        for (File file : files) {
            if (file.getName().equals("shared_prefs:io.selvedex.xml")) {
                AbxLog.d("Selected fileName: " + file.getName(), true);
                return SHARED_PREFS_NAME;
            }
        }
        // Matching is by substring, and the first file in listing order with an
        // abx_data_registry_v1 entry is chosen. File.listFiles guarantees no order.
        for (File file : files) {
            if (file.getName().contains("shared_prefs:")) {
                AbxLog.d("FileName: " + file.getName(), true);
                // The ".xml" suffix is removed because getSharedPreferences takes the name without
                // it.
                String tmp = file.getName().replace(".xml", "");
                SharedPreferences tmpPrefs = context.getSharedPreferences(tmp, Context.MODE_PRIVATE);
                if (tmpPrefs != null && tmpPrefs.getString("abx_data_registry_v1", null) != null) {
                    SHARED_PREFS_NAME = tmp;
                    AbxLog.d("Selected fileName: " + SHARED_PREFS_NAME, true);
                    return SHARED_PREFS_NAME;
                }
            }
        }
        return SHARED_PREFS_NAME;
    }
}

/*
 * Opens the SharedPreferences file the SDK reads from and serves string lookups from it. The file
 * name is chosen once, in the constructor, by scanning the app's shared_prefs directory, so files
 * created later are not considered.
 */
package io.selvedex.sdk.storage2;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.component.AbxLog;

import java.io.File;

public class SharedPrefsLocator implements Storage {

    public Context context;
    public SharedPreferences sharedPreferences;

    public SharedPrefsLocator(Context context) {
        this.context = context;
        // findPrefsName reads context, so context must be assigned before this call.
        sharedPreferences = context.getSharedPreferences(findPrefsName(), Context.MODE_PRIVATE);
    }

    // Prefers the default prefs file; otherwise picks a prefs file that holds the data registry key.
    public final String findPrefsName() {

        String selectedFileName = "shared_prefs:io.selvedex";
        String dataRegistryPath = context.getApplicationInfo().dataDir + "/shared_prefs/";
        AbxLog.d("SharedPreference Path: " + dataRegistryPath, true);
        File file = new File(dataRegistryPath);
        File[] files = file.listFiles();

        // listFiles returns null for a missing or unreadable directory; with nothing to scan, the
        // default name is used.
        if (files == null || files.length <= 0) {
            return selectedFileName;
        }

        AbxLog.d("SharedPreference Size: " + files.length, true);

        for (File tempFile : files) {
            if (tempFile.getName().equals("shared_prefs:io.selvedex.xml")) {
                selectedFileName = "shared_prefs:io.selvedex";
                AbxLog.d("Selected fileName: " + tempFile.getName(), true);
                return selectedFileName;
            }
        }

        // In this fallback scan, each file whose name contains "shared_prefs:" is opened, and the
        // first one holding abx_data_registry_v1 wins, in unsorted listFiles order. For example,
        // "shared_prefs:other.xml" holding that key yields "shared_prefs:other".
        for (File tempFile : files) {

            if (tempFile.getName().contains("shared_prefs:")) {

                AbxLog.d("FileName: " + tempFile.getName(), true);

                String fileName = tempFile.getName().replace(".xml", "");
                SharedPreferences tempPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

                if (tempPreferences != null) {
                    if (tempPreferences.getString("abx_data_registry_v1", null) != null) {
                        selectedFileName = fileName;
                        AbxLog.d("Selected fileName: " + selectedFileName, true);
                        return selectedFileName;
                    }
                }
            }
        }
        return selectedFileName;
    }

    @Override
    public String getValue(String key) {
        // Returns null when the key is absent.
        return sharedPreferences.getString(key, null);
    }
}

/*
 * String key-value storage contract, which SharedPrefStore implements over Android
 * SharedPreferences.
 */
package io.selvedex.sdk.storage.prefs;

public interface PrefStore {

    void putValue(String key, String value);

    String getValue(String key);

    void clearAll();

}

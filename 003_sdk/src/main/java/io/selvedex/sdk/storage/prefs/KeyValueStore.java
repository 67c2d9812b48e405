/*
 * Contract for string key/value storage: write, read by key, and wipe everything.
 */
package io.selvedex.sdk.storage.prefs;

public interface KeyValueStore {
    void put(String key, String value);
    String get(String key);
    void clear();
}

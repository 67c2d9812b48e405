package io.selvedex.sdk.storage2;

/**
 * A string key-value store the SDK reads its persisted values from.
 */
public interface Storage {
    /**
     * Returns the value stored under key, or null when there is none.
     */
    String getValue(String key);
}

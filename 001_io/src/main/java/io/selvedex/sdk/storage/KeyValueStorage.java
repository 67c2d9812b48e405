package io.selvedex.sdk.storage;

/**
 * Marks a key-value store of the SDK's older versions (V1Database) that values are read
 * from.
 */
public interface KeyValueStorage {
}

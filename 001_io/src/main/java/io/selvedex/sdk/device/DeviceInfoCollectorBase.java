/*
 * Gives device collectors one shared DataRegistry and a put helper, so a subclass never builds a
 * TypedParam itself and only picks the key, value, priority and persistence.
 */
package io.selvedex.sdk.device;

import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;

/**
 * Base for the collectors that write device values into the shared DataRegistry.
 */
public abstract class DeviceInfoCollectorBase {
    protected DataRegistry storage;

    public DeviceInfoCollectorBase(DataRegistry storage) {
        this.storage = storage;
    }

    /**
     * Stores the value under the key, with the concrete collector's class name as the provider.
     */
    protected final void put(DataKey key, Object value, int priority, boolean persistent) {
        // getClass() is the runtime subclass, so each concrete collector is recorded as the
        // provider of the values it writes.
        storage.put(new TypedParam<>(key, value, priority, getClass().getName(), persistent));
    }
}

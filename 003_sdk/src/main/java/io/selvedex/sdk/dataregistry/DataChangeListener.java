package io.selvedex.sdk.dataregistry;

import io.selvedex.sdk.core.data.DataUnit;

import javax.annotation.Nullable;

@FunctionalInterface
public interface DataChangeListener {
    /**
     * oldValue is null when the key had no unit before. The call runs under the registry's write
     * lock.
     */
    void onChange(@Nullable DataUnit oldValue, DataUnit newValue);
}

/*
 * Callback that receives a registry entry's previous value, possibly null, and its new value.
 */
package io.selvedex.sdk.registry;

import io.selvedex.sdk.param.TypedParam;

import javax.annotation.Nullable;

@FunctionalInterface
public interface DataChangeListener {
    void onDataChanged(@Nullable TypedParam oldValue, TypedParam newValue);
}

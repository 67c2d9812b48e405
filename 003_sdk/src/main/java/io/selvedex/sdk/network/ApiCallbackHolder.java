/*
 * Pairs a data registry with a success or failure callback in one holder; both public fields are
 * set by the constructor.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.registry.DataRegistry;

public final class ApiCallbackHolder {
    public interface Callback {
        void onSuccess();
        void onFailure();
    }
    public DataRegistry storage;
    public Callback callback;


    public ApiCallbackHolder(DataRegistry storage, Callback callback) {
        this.storage = storage;
        this.callback = callback;
    }
}

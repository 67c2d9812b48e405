/*
 * Bundles a data registry, an Android context and an SdkComponent into one holder whose three
 * public fields are set by the constructor and stay reassignable.
 */
package io.selvedex.sdk.erasure;

import android.content.Context;

import io.selvedex.sdk.core.base.SdkComponent;
import io.selvedex.sdk.dataregistry.DataRegistry;

public final class ErasureRequestContext {
    public DataRegistry storage;
    public Context context;
    public SdkComponent config;

    public ErasureRequestContext(DataRegistry storage, Context context, SdkComponent config) {
        this.storage = storage;
        this.context = context;
        this.config = config;
    }
}

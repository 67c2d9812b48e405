/*
 * Wraps an Android Context as an AdidSource for advertising-id lookups.
 */
package io.selvedex.sdk.device;

import android.content.Context;

public class AdvertisingContext
implements AdidSource {
    public Context context;

    public AdvertisingContext(Context context) {
        this.context = context;
    }
}

/*
 * The result handed to the app for a local push click, carrying the context and the deeplink.
 */
package com.igaworks.v2.core.result;

import android.content.Context;

/**
 * Handed to the app's onLocalPushClickListener when a local push is clicked, with the push's
 * deeplink ("" when it has none).
 */
public class OnLocalPushClickResult extends ResultWithDeeplink {

    /**
     * The fields are set exactly as passed, with no null handling, so the "" for a missing
     * deeplink comes from the caller.
     */
    public OnLocalPushClickResult(Context context, String deeplink) {
        this.context = context;
        this.deeplink = deeplink;
    }

    @Override
    public String toString() {
        return "OnLocalPushClickResult{" +
                "deeplink='" + deeplink + '\'' +
                '}';
    }
}

/*
 * Wraps a clicked remote push for the click listener, taking its deeplink from the model's
 * deeplinkUrl.
 */
package com.igaworks.v2.core.result;

import android.content.Context;

import io.selvedex.sdk.push2.RemotePushModel;

public class OnRemotePushClickResult extends ResultWithDeeplink {
    private RemotePushModel pushModel;

    public OnRemotePushClickResult(Context context, RemotePushModel pushModel){
        this.context = context;
        this.pushModel = pushModel;
        // pushModel must be non-null, since its field is read here and toString calls its
        // toString.
        this.deeplink = pushModel.deeplinkUrl;
    }

    public RemotePushModel getPushModel() {
        return pushModel;
    }

    @Override
    public String toString() {
        return "OnRemotePushClickResult{" +
                "pushModel=" + pushModel.toString() +
                '}';
    }
}

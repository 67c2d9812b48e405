package com.igaworks.v2.core.result;

import android.content.Context;

import com.igaworks.v2.core.SelveDexRm;

public class OnRemotePushClickResult extends ResultWithDeeplink {
    private SelveDexRm.AbxRemotePushModel pushModel;

    public OnRemotePushClickResult(Context context, SelveDexRm.AbxRemotePushModel pushModel){
        this.context = context;
        this.pushModel = pushModel;
        // deeplink is copied from the model once, here. pushModel must be non-null, or
        // construction throws.
        this.deeplink = pushModel.deeplinkUrl;
    }

    public SelveDexRm.AbxRemotePushModel getPushModel() {
        return pushModel;
    }

    @Override
    public String toString() {
        return "OnRemotePushClickResult{" +
                "pushModel=" + pushModel.toString() +
                '}';
    }
}

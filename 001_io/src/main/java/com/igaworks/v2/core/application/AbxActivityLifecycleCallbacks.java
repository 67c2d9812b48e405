/*
 * Passes each activity resume and pause to the PushBridge stored in SelveDexRm, and ignores the
 * other lifecycle steps.
 */
package com.igaworks.v2.core.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.controller.PushBridge;

/**
 * Registered by AbxApplication. Hands every activity resume and pause on to the SDK's PushBridge,
 * which starts and ends the sessions; the other lifecycle steps need no work. Before the SDK is
 * initialized there is no PushBridge and nothing is handed on.
 */
public class AbxActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The static field is read once into a local, so the null check and the call use the same
        // reference even if the field changes in between.
        PushBridge pushBridge = SelveDexRm.pushBridge;
        if (pushBridge != null) {
            pushBridge.onResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Same single read as in onActivityResumed; a pause before init is simply dropped.
        PushBridge pushBridge = SelveDexRm.pushBridge;
        if (pushBridge != null) {
            pushBridge.onPause(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

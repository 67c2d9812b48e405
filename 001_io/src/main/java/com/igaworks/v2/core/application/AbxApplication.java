/*
 * Application subclass that initializes SelveDexRm with the app key and secret key read from the
 * manifest meta-data entries SelveDexRmAppKey and SelveDexRmSecretKey.
 */
package com.igaworks.v2.core.application;

import android.app.Application;
import android.os.Build;

import io.selvedex.sdk.utils.EventDataUtils;

public class AbxApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize SelveDexRm SDK
        AbxActivityHelper.initializeSdk(
                this,
                EventDataUtils.getMetaDataValue(this, "SelveDexRmAppKey"),
                EventDataUtils.getMetaDataValue(this, "SelveDexRmSecretKey"));


        // Register activity lifecycle callbacks
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Lifecycle callbacks need ICE_CREAM_SANDWICH; on older platforms none are registered.
            registerActivityLifecycleCallbacks(new AbxActivityLifecycleCallbacks());
        }
    }
}

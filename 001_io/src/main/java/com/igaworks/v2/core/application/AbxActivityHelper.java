package com.igaworks.v2.core.application;

import android.app.Application;
import android.content.Context;

import com.igaworks.v2.core.SelveDexRm;

/**
 * Static entry points that forward directly to SelveDexRm.init.
 */
public class AbxActivityHelper {

    /**
     * Initialize SelveDexRm Sdk
     *
     * <p>Initialize SelveDexRm SDK with SelveDexRm App Key and Secret Key.
     *
     * <p>Related APIs
     * <ul>
     *     <li>{@link #initializeSdk(Application, String, String) Application-Support API}
     * </ul>
     *
     * @param context      Application context
     * @param appKey       SelveDexRm App Key
     * @param secretKey    SelveDexRm Secret Key
     * @deprecated
     * @see #initializeSdk(Application, String, String)
     */
    @Deprecated
    public static void initializeSdk(Context context, String appKey, String secretKey) {
        // The deprecated overload accepts any Context. The Application overload below is the one
        // AbxApplication calls from onCreate.
        SelveDexRm.init(context, appKey, secretKey);
    }

    /**
     * Initialize SelveDexRm Sdk for Application
     *
     * <p>Initialize SelveDexRm SDK with SelveDexRm App Key and Secret Key.
     *
     * <p>This initialize function shall be called in your custom application.
     *
     * @param application  A custom application object
     * @param appKey       SelveDexRm App Key
     * @param secretKey    SelveDexRm Secret Key
     */
    public static void initializeSdk(Application application, String appKey, String secretKey) {
        // This is called from Application.onCreate in AbxApplication, before the activity
        // lifecycle callbacks are registered.
        SelveDexRm.init(application, appKey, secretKey);
    }

}

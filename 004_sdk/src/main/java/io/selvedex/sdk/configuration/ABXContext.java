/*
 * Declares the operations that SdkController forwards its queued commands to. The controller holds
 * one implementation at a time and swaps it as the SDK initializes, is disabled or restarts, so
 * the same command can behave differently depending on the current context.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.core.preference.PreferenceEntry;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.domain.event.EventBuilder;

public interface ABXContext {
    /**
     * The callback gets onSucceeded or onFailed with a message; the controller passes
     * InitCallback, which either installs LifecycleObserver or disables the SDK.
     */
    void initialize(Context context, String appKey, String secretKey, Callback<String> callback);

    void saveUserProperty(EventBuilder eventBuilder);

    Boolean saveUserPropertyWithoutEvent(EventBuilder eventBuilder);

    void logEvent(Event event);

    /**
     * CommandTask calls this after each command whose case finishes without returning early.
     */
    void afterCommand();

    void onResume(Activity activity);

    void onPause();

    void onDeepLink(Activity activity);

    void onDeepLinkWithIntent(Intent intent);

    void putDataRegistry(PreferenceEntry entry);

    void deleteUserDataAndStopSdk(String appId, Callback<Void> callback);

    void restartSdk(String appId, Callback<Void> callback);
}

/*
 * Declares every command the SDK accepts, so a StartController can swap implementations without
 * callers changing. EnabledSdkFacade serves during setup, and DisabledSdkFacade takes over after a
 * failure.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.domain.event.AbxEvent;
import io.selvedex.sdk.domain.event.UserEvent;
import io.selvedex.sdk.data.unit.DataUnit;
import io.selvedex.sdk.network.ApiConnectionManager.ResponseListener;

/**
 * SDK에게 보낼수 있는 커맨드를 인터페이스로 모두 싸버린 객체입니다.
 */
public interface SdkFacade {

    void initialize(final Context context,
                    final String appKey,
                    final String secretKey);

    void trackEvent(final UserEvent userEvent);

    /**
     * Boxed Boolean, so an implementation can return null; both facades shown here do.
     */
    Boolean isAllowed(final UserEvent userEvent);

    void applyConfig(final AbxEvent abxEvent);


    void start();

    void onActivityResumed(final Activity activity);

    void pause();

    void onActivityPaused(final Activity activity);

    void handleDeepLink(final Intent intent);

    void logSdkEvent(final DataUnit dataUnit);

    void shutdown();

    void deleteUserData(final String appkey, final ResponseListener responseListener);

    void restart(final String appkey, final ResponseListener responseListener);
}

/*
 * Replacement context that SdkController.disableSDK installs. Every lifecycle, event, property and
 * registry call is reduced to a warning log. Deleting user data and restarting still do work, by
 * handing the stored Repository to UserDataDeleter or SdkRestarter together with the controller's
 * callback. The restart callback later replaces this context with DefaultSdkInitializer.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.core.preference.PreferenceEntry;
import io.selvedex.sdk.domain.Repository;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.domain.event.EventBuilder;
import io.selvedex.sdk.domain.task.SdkRestarter;
import io.selvedex.sdk.domain.task.UserDataDeleter;

/**
 * 비활성화된 SDK의 ABXContext.
 * 사용자 데이터 삭제와 SDK 재시작 요청만 처리한다.
 */
public final class DisabledContext implements ABXContext {

    /**
     * Read only by the delete and restart tasks; no other method here touches it.
     */
    private final Repository database;

    public DisabledContext(String reason, Repository database) {
        // A null reason is logged as the text null.
        AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = " + String.valueOf(reason), true);

        this.database = database;
    }

    @Override
    public final void initialize(Context context, String ak, String sk, Callback<String> c) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public final void saveUserProperty(EventBuilder eventBuilder) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public final Boolean saveUserPropertyWithoutEvent(EventBuilder eventBuilder) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        // Returns null rather than a Boolean value; the controller's dispatch discards this result
        // anyway.
        return null;
    }

    @Override
    public final void logEvent(Event event) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public final void afterCommand() {
        // afterCommand runs after every dispatched command, so while disabled each command adds
        // one more warning here.
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public final void onResume(Activity activity) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public final void onPause() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public final void onDeepLink(Activity activity) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public final void onDeepLinkWithIntent(Intent intent) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public final void putDataRegistry(PreferenceEntry entry) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public final void deleteUserDataAndStopSdk(String appId, Callback<Void> callback) {
        AbxLog.d("Delete user data api called!", true);
        // The callback is a StopCallback, which on either outcome clears the controller's deleting
        // flag and disables the SDK again.
        new UserDataDeleter(database, callback).execute(appId);
    }

    @Override
    public final void restartSdk(String appId, Callback<Void> callback) {
        AbxLog.d("Restart SDK api called!", true);
        // RestartCallback sees this class as the current context and swaps in
        // DefaultSdkInitializer before queuing a fresh initialization.
        new SdkRestarter(database, callback).execute(appId);
    }
}

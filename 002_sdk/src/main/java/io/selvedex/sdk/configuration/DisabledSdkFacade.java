/*
 * Stands in for the SDK once it has been switched off. Every SdkFacade call only logs a warning,
 * except deleteUserData and restart, which still build a command around the held SdkCore and run
 * it. EnabledSdkFacade installs an instance through its reportError path and passes the exception
 * text as the reason. From then on, calls through the StartController land here instead of on a
 * working facade.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.SdkCore;
import io.selvedex.sdk.domain.usecase.DeleteUserDataCommand;
import io.selvedex.sdk.domain.usecase.RestartCommand;
import io.selvedex.sdk.domain.event.AbxEvent;
import io.selvedex.sdk.domain.event.UserEvent;
import io.selvedex.sdk.data.unit.DataUnit;
import io.selvedex.sdk.network.ApiConnectionManager.ResponseListener;

/**
 * 비활성화된 SDK입니다. 사용자 데이터 삭제와 재시작 외의 호출은 경고 로그만 남깁니다.
 */
public final class DisabledSdkFacade implements SdkFacade {
    /**
     * Kept only so the two still-active commands can reach the core; the warning-only methods
     * never touch it.
     */
    private final SdkCore core;

    /**
     * The reason is logged once at debug level when the facade is built and is not stored.
     */
    public DisabledSdkFacade(final String reason, final SdkCore sdkCore) {
        AbxLog.d("ABX SDK가 Disabled 되었습니다. 이유는 = " + reason, true);
        this.core = sdkCore;
    }

    @Override
    public void initialize(final Context context, final String appKey, final String secretKey) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public void trackEvent(final UserEvent userEvent) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
    }

    @Override
    public Boolean isAllowed(final UserEvent userEvent) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);
        // Returns null rather than true or false, so a caller that unboxes the result into a
        // boolean would get a NullPointerException.
        return null;
    }

    @Override
    public void applyConfig(final AbxEvent abxEvent) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", true);

    }

    @Override
    public void start() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);

    }

    @Override
    public void pause() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);

    }

    @Override
    public void onActivityPaused(final Activity activity) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);

    }

    @Override
    public void handleDeepLink(final Intent intent) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);
    }

    @Override
    public void logSdkEvent(final DataUnit dataUnit) {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);

    }

    @Override
    public void shutdown() {
        AbxLog.w("Disabled된 ABX SDK의 Method가 호출되었습니다.", false);

    }

    @Override
    public void deleteUserData(final String appkey, final ResponseListener responseListener) {
        AbxLog.d("Delete user data api called!", true);
        // This call still runs while disabled: a DeleteUserDataCommand gets the core and the
        // listener and is executed with the given app key.
        new DeleteUserDataCommand(core, responseListener).execute(appkey);
    }

    @Override
    public void restart(final String appkey, final ResponseListener responseListener) {
        AbxLog.d("Restart SDK api called!", true);
        // Like deleteUserData, this is passed through to a command rather than ignored, with the
        // app key as the execute argument.
        new RestartCommand(core, responseListener).execute(appkey);
    }

}

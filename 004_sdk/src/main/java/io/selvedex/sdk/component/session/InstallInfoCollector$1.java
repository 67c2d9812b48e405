/*
 * Callback for the deferred deeplink request. On success it hands the deeplink to
 * MainThreadNotifier through its handler; on failure it only logs the response code.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.config.request.DeferredDeeplinkRequest;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.MainThreadNotifier;
import io.selvedex.sdk.component.MainThreadNotifier$1;

public final class InstallInfoCollector$1 implements DeferredDeeplinkRequest.DeeplinkCallback {
    final InstallInfoCollector collector;

    public InstallInfoCollector$1(InstallInfoCollector collector) {
        this.collector = collector;
    }

    @Override
    public final void onSuccess(String deeplink, int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.i("API getDeferredDeeplink connectSuccess !! " + deeplink, true);
        MainThreadNotifier notifier = MainThreadNotifier.MainThreadNotifierHolder.getInstance();
        // Posting runs MainThreadNotifier$1 with the deeplink on the handler's thread instead of
        // the thread that delivered this callback.
        notifier.handler.post(new MainThreadNotifier$1(notifier, deeplink));
    }

    @Override
    public final void onFailure(int responseCode) {
        AbxLog.d("Terminated FirstOpen", true);
        AbxLog.w("API getDeferredDeeplink connectFail !! ", true);
        AbxLog.d("DeferredDeeplink responseCode : " + responseCode, true);
    }
}

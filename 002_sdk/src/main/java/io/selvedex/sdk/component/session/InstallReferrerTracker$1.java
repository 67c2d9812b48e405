/*
 * Response listener for the deferred deeplink request. A failure only logs the response code. A
 * success logs the body and posts a DeferredDeeplinkDispatcher$1 carrying that body to the
 * dispatcher's mainHandler, so the handling runs on that handler's thread instead of inside the
 * network callback.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.DeferredDeeplinkDispatcher;
import io.selvedex.sdk.component.DeferredDeeplinkDispatcher$1;
import io.selvedex.sdk.network.ApiConnectionManager;

final class InstallReferrerTracker$1 implements ApiConnectionManager.ResponseListener {
    final InstallReferrerTracker tracker;
    
    InstallReferrerTracker$1(final InstallReferrerTracker installReferrerTracker) {
        this.tracker = installReferrerTracker;
    }
    
    @Override
    public final void onFailure(final int n) {
        io.selvedex.sdk.component.AbxLog.d("Terminated FirstOpen", true);
        io.selvedex.sdk.component.AbxLog.w("API getDeferredDeeplink connectFail !! ", true);
        io.selvedex.sdk.component.AbxLog.d("DeferredDeeplink responseCode : " + n, true);
    }
    
    @Override
    public final void onSuccess(final String s, final int n) {
        io.selvedex.sdk.component.AbxLog.d("Terminated FirstOpen", true);
        AbxLog.i("API getDeferredDeeplink connectSuccess !! " + String.valueOf(s), true);
        final DeferredDeeplinkDispatcher instance = DeferredDeeplinkDispatcher.Holder.getInstance();
        // The raw response string is passed through unparsed.
        instance.mainHandler.post(new DeferredDeeplinkDispatcher$1(instance, s));
    }
}

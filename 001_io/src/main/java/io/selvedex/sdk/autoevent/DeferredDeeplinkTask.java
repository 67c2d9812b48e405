/*
 * Sends the deferred-deeplink request for a tracked event, after a one-second pause on whatever
 * thread runs it. The request is built from the owner's container and the event, then posted
 * through that container's API connection. A non-empty response body is parsed on the main handler
 * by posting a DeeplinkParser to DeeplinkNotifier. A failure is only logged, and an empty body is
 * ignored.
 */
package io.selvedex.sdk.autoevent;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DeferredDeeplinkRequest;
import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.DeeplinkNotifier;
import io.selvedex.sdk.event.DeeplinkParser;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.utils.CommonUtils;

public class DeferredDeeplinkTask implements Runnable {
    public final TrackedEvent event;
    public final IdentityStore owner;

    public DeferredDeeplinkTask(IdentityStore owner, TrackedEvent event) {
        this.owner = owner;
        this.event = event;
    }

    public void run() {
        try {
            // The sleep blocks the running thread for one second before anything is built or sent.
            Thread.sleep(1000);

            RequestSender sender =
                    new RequestSender<>(new RequestSender.Callback<Void>() {

                        @Override
                        public void onFailure(int httpStatus, Void res) {
                            AbxLog.d("Terminated FirstOpen", true);
                            AbxLog.w("API getDeferredDeeplink connectFail !! ", true);
                        }

                        @Override
                        public void onSuccess(String body, int httpStatus, Void res) {
                            AbxLog.d("Terminated FirstOpen", true);

                            AbxLog.i("API getDeferredDeeplink connectSuccess !! " + body, true);
                            // active deeplink when it isn't null
                            if (!CommonUtils.isNullOrEmpty(body)) {
                                DeeplinkNotifier notifier = DeeplinkNotifier.InstanceHolder.INSTANCE;
                                // Posting to mainHandler makes DeeplinkParser run on that
                                // handler's thread instead of the one delivering the network
                                // callback.
                                notifier.mainHandler.post(new DeeplinkParser(notifier, body));
                            }
                        }
                    }, null);

            Component provider = owner.container;
            DeferredDeeplinkRequest request = new DeferredDeeplinkRequest(provider, event);
            // The provider must be a ServiceContainer. Any other type throws ClassCastException,
            // which is not caught here.
            sender.send(((ServiceContainer) provider).createApiConnection().post(request), true);

        } catch (InterruptedException e) {
            // An interrupt during the pause skips the request entirely, and it is not retried.
            AbxLog.e(e, true);
        }
    }

}

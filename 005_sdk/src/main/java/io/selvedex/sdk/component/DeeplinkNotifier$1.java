/*
 * Runnable that turns a URL into a deeplink message with SdkUtils.buildMessage and passes that
 * message to every observer in the given notifier's list, in list order.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.utils.SdkUtils;

public final class DeeplinkNotifier$1 implements Runnable {
    final String url;
    final DeeplinkNotifier notifier;

    public DeeplinkNotifier$1(DeeplinkNotifier notifier, String url) {
        this.notifier = notifier;
        this.url = url;
    }

    @Override
    public final void run() {
        String message = SdkUtils.buildMessage(url, "deeplink");
        DeeplinkNotifier n = notifier;
        String result = message;
        for (IObserver observer : n.observers) {
            observer.update(result);
        }
    }

}

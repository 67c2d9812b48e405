/*
 * Only failure is reported back. The listener receives both the response and the very package that
 * failed, so the caller knows which package to act on.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.data.EventPackage;
import io.selvedex.sdk.domain.model.Response;

/**
 * Sends one EventPackage to the event server and answers a failure through the listener.
 */
public interface EventSendService {
    void send(EventPackage eventPackage, SendListener sendListener);

    /**
     * Told when a package could not be sent, together with the response or local code.
     */
    interface SendListener {
        void onFail2(Response response, EventPackage failedEventPackage);
    }
}

/*
 * Receives send failures for an EventPackage, decides whether to keep the package, and then
 * reports an error to the same completion that EventSender uses for success.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.data.EventPackage;

public class SendFailureListener implements EventSendService.SendListener {
    public final UnsentEventManager unsentEventManager;
    public final Completion<Result<Response>> completion;

    public SendFailureListener(UnsentEventManager unsentEventManager, Completion<Result<Response>> completion) {
        this.unsentEventManager = unsentEventManager;
        this.completion = completion;
    }

    public void onFail2(Response response, EventPackage failedEventPackage) {
        // Without a package nothing is saved and only the error, with the response code, is
        // reported.
        if (failedEventPackage == null) {
            completion.handle(Error.of("onFail() failedEventPackage is null. " + response.getCode()));
            return;
        }

        // Every failure except 413 writes the package back to the store, replacing what was
        // stored; with 413 the package is dropped.
        if (response.getCode() != 413) {
            unsentEventManager.saveUnsentEvents(failedEventPackage);
        }

        if (completion == null) {
            AbxLog.e("completion is null", true);
            return;
        }

        completion.handle(Error.of(response.toString()));
    }
}

/*
 * Holds, in final fields, the controller, message and animated flag of one show, and is passed to
 * InAppMessageViewWrapper.show. It declares no methods of its own beyond implementing
 * InAppMessageMarker.
 */
package io.selvedex.sdk.inappmessage.bridge;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.InAppMessageMarker;

public class WebViewLoadCallback implements InAppMessageMarker {
    public final InAppWebController controller;
    public final DfnInAppMessage message;
    public final boolean animated;

    public WebViewLoadCallback(
            InAppWebController controller,
            DfnInAppMessage message,
            boolean animated) {
        this.controller = controller;
        this.message = message;
        this.animated = animated;
    }
}

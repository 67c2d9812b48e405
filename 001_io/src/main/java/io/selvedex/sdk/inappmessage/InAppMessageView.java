/*
 * Contract for a view that shows an in-app message on an activity, handles lifecycle dismissal and
 * returns its message.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;

import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DismissReason;

public interface InAppMessageView {
    void showMessage(Activity parentActivity, DfnInAppMessage inAppMessage, boolean fromCache);
    void handleLifecycle(Activity activity, DismissReason reason);
    DfnInAppMessage getMessage();
}

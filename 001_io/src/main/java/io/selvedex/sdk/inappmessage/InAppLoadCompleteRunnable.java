/*
 * Finishes showing an in-app message once its web view is ready. It makes the wrapper's content
 * view visible, gives it focus for the known message types, and marks the manager as shown and no
 * longer in progress. It then dispatches an impression event through the SDK controller. If the
 * content view is already gone, it only resets the manager's flags.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.EventDispatcher;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.InAppEventType;
import io.selvedex.sdk.inappmessage.bridge.InAppWebController;
import io.selvedex.sdk.inappmessage.bridge.InAppWebView;
import io.selvedex.sdk.inappmessage.bridge.WebViewLoadCallback;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class InAppLoadCompleteRunnable implements Runnable {

    public final InAppMessageViewWrapper wrapper;

    public InAppLoadCompleteRunnable(final InAppMessageViewWrapper wrapper, final Activity activity) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        AbxLog.d("InAppMessageViewWrapper loadComplete. " + System.currentTimeMillis(), true);

        // finishView nulls contentView, so a run after a close lands here and leaves both flags
        // false.
        if (CommonUtils.isNull(wrapper.contentView)) {
            AbxLog.e("InAppMessageViewWrapper loadComplete failed. ", true);
            InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
            InAppMessageManager.SingletonHolder.INSTANCE.isShown.set(false);
            return;
        }

        // addViewToParent added the view INVISIBLE; this is where it becomes visible and is
        // brought above its siblings.
        wrapper.contentView.setVisibility(View.VISIBLE);
        wrapper.contentView.bringToFront();
        wrapper.contentView.invalidate();
        wrapper.contentView.requestLayout();

        final InAppWebView inAppWebView = wrapper.contentView;
        final DfnInAppMessage inAppMessage = wrapper.message;

        // A null type and the three named types take focus; any other type is shown without focus.
        if (CommonUtils.isNull(inAppMessage.getType())) {
            wrapper.focusView(inAppWebView);
        } else {

            switch (inAppMessage.getType()) {
                case "sticky_banner": {
                    wrapper.focusView(inAppWebView);
                }
                break;
                case "full_screen": {
                    wrapper.focusView(inAppWebView);
                }
                break;
                case "modal": {
                    wrapper.focusView(inAppWebView);
                }
                break;
                default: {

                }
            }
        }

        InAppMessageManager.SingletonHolder.INSTANCE.isInProgress.set(false);
        InAppMessageManager.SingletonHolder.INSTANCE.isShown.set(true);

        // Sends the impression event unless the message was carried over.
        WebViewLoadCallback loadCallback = (WebViewLoadCallback) wrapper.displayOrigin;
        // displayOrigin must be a WebViewLoadCallback, as passed to the wrapper's show. Its
        // animated flag is what marks the message as carried.
        InAppWebController tracker = loadCallback.controller;
        DfnInAppMessage loadedMessage = loadCallback.message;
        boolean isCarried = loadCallback.animated;
        if (isCarried) {
            AbxLog.w("send impression is blocked because it is carried.", true);
        } else {
            Map eventParams = new HashMap<>();
            // If reading the growth event params throws, the empty map is kept and only the two
            // keys below are sent.
            try {
                eventParams = CommonUtils.getMapFromJSONObject(loadedMessage.growthEventParam.getJson());
            } catch (Exception e) {
                // falls back to an empty map
            }
            // A campaign id already present in the params wins; params without one get
            // loadedMessage.getCampaignId(). The event type key is always overwritten with
            // "impression".
            if (!eventParams.containsKey("abx:gf:campaign_id")) {
                eventParams.put("abx:gf:campaign_id", loadedMessage.getCampaignId());
            }
            InAppEventType eventType = InAppEventType.IMPRESSION;
            eventParams.put("abx:gf:event_type", "impression");
            SdkController controller = (SdkController) tracker.dataSource;
            TrackedEvent event = new TrackedEvent("abx", "in_app_message_action",
                    CommonUtils.parseValueWithDataType(eventParams, CommonUtils.FixType.PREFIX), 0L, 0L);
            ((EventDispatcher) controller).dispatch(event);
        }
    }
}

/*
 * Shows one in-app message as HTML in an InAppWebView placed inside an InAppMessageViewWrapper.
 * showMessage records the message, its animated flag, type and position, then posts
 * createInAppMessage to the UI thread. That method builds the web view and its JavaScript bridge,
 * wraps the view and shows it. The wrapper's dismiss callback routes back to handleLifecycle,
 * which closes the wrapper.
 */
package io.selvedex.sdk.inappmessage.bridge;

import android.app.Activity;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.EventDispatcher;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DismissReason;
import io.selvedex.sdk.inappmessage.InAppMessageHolder;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.inappmessage.InAppMessageViewListener;
import io.selvedex.sdk.inappmessage.InAppMessageViewWrapper;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.ui.inappmessage.InAppMessageRepository;

public class InAppWebController extends InAppMessageHolder {
    /**
     * Both stay null until createInAppMessage runs on the UI thread, and each new show replaces
     * them.
     */
    public InAppWebView webView;
    public InAppMessageViewWrapper webViewDialog;
    public InAppMessageRepository host;

    public boolean animated;
    public String messageType, messagePosition;

    public InAppWebController(InAppMessageRepository host, EventDispatcher dataSource) {
        super(host, dataSource);
        this.host = host;
        this.dataSource = dataSource;
    }

    /**
     * Runs on the UI thread because showMessage posts it there. Any exception while building or
     * showing is logged and ends the message through the manager singleton's onClose with ERROR
     * instead of propagating.
     */
    private void createInAppMessage(Activity activity, DfnInAppMessage message, boolean animated) {
        try {
            webView = new InAppWebView(activity, null);
            // The bridge gets the application context rather than the activity, plus the host,
            // this controller and the message.
            InAppMessageBridge bridge = new InAppMessageBridge(activity.getApplicationContext(),
                    host,
                    this,
                    message);
            webView.configure(message, bridge);
            webViewDialog = new InAppMessageViewWrapper(message,
                    new InAppMessageViewListener() {
                        @Override
                        public void onDismiss(DismissReason reason) {
                            handleLifecycle(activity, reason);
                        }
                    });
            webViewDialog.contentView = webView;
            // The common JS URL comes from the host's tracker, with "" when unset.
            // WebViewLoadCallback carries this controller, the message and the animated flag along
            // to the wrapper.
            webViewDialog.show(
                    activity,
                    message,
                    host.tracker.getString(DataKey.STRING_IN_APP_MESSAGE_COMMON_JS_URL, ""),
                    new WebViewLoadCallback(this, message, animated));
        } catch (Exception e) {
            AbxLog.e("createInAppMessage: ", e, true);
            InAppMessageManager.SingletonHolder.INSTANCE.onClose(DismissReason.ERROR);
        }
    }

    /**
     * 인앱메시지를 보여준다.
     */
    @Override
    public void showMessage(Activity activity, DfnInAppMessage message, boolean animated) {
        // These fields are set on the calling thread right away, while the view itself is built
        // later, once the posted task runs.
        this.message = message;
        AbxLog.i("createInAppMessage", true);
        this.animated = animated;
        this.messageType = message.getType();
        this.messagePosition = message.getPosition();
        activity.runOnUiThread(() -> createInAppMessage(activity, message, animated));
    }

    @Override
    public void handleLifecycle(Activity activity, DismissReason reason) {
        AbxLog.d("webViewFactory dismissInAppMessage", true);
        // webViewDialog is null if no message was created yet, or if creation failed before the
        // wrapper was assigned, and then nothing is closed.
        if (null != webViewDialog) {
            webViewDialog.closeView(activity, false, null);
        }
    }
}

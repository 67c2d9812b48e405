/*
 * Holds process-wide push state: the app's push click listeners and a PushBridge used to ask
 * whether pushes may be shown. getInstance lazily creates one shared instance, and initialize must
 * supply the PushBridge before either enabled check can return true. Local push clicks are
 * forwarded to the registered listener together with a deep link string.
 */
package io.selvedex.sdk.push;

import android.content.Context;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.result.OnLocalPushClickResult;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.PushBridge;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONObject;

public class PushController {
    public static PushController instance = null;
    public SelveDexRm.onLocalPushClickListener localPushClickListener;
    public SelveDexRm.onRemotePushClickListener remotePushClickListener;
    public PushBridge pushSettings;

    public LocalPushListener localPushTouchListener;
    public RemotePushListener remotePushTouchListener;
    public interface LocalPushListener {
        void onTouchLocalPush(String content);
    }

    public interface RemotePushListener {
        void onTouchRemotePush(String content);
    }

    public static PushController getInstance() {
        if (instance == null) {
            instance = new PushController();
        }
        return instance;
    }

    public void initialize(PushBridge pushBridge) {
        pushSettings = pushBridge;
        AbxLog.d("PushController are initialized!", true);
    }

    public void handleLocalPushClick(Context context, JSONObject resultJson) {
        // With no listener registered, the click is dropped after a warning.
        if (CommonUtils.isNull(localPushClickListener)) {
            AbxLog.w("onLocalPushClickListener is null", false);

        } else {
            // optString gives "" for a missing key, and the check below maps null to "" as well,
            // so the listener never receives null.
            String deepLinkUri = resultJson.optString("deepLinkUri");
            if (CommonUtils.isNullOrEmpty(deepLinkUri)) {
                deepLinkUri = "";
            }
            localPushClickListener.onClick(new OnLocalPushClickResult(context, deepLinkUri));
        }
    }

    /**
     * Any failure, including a pushSettings that was never initialized, is logged and reported as
     * false.
     */
    public boolean isPushEnabled() {
        boolean isPushEnabled = false;

        try {
            isPushEnabled = pushSettings.canShowPush();
        } catch (Exception e) {
            AbxLog.e(e, false);
        }

        return isPushEnabled;
    }

    public boolean isPushEnabledFor(int hashCode) {
        boolean isPushEnabled = false;

        try {
            // Returns whatever checkDuplicateNotification reports for this hash, or false when the
            // call throws.
            isPushEnabled = pushSettings.checkDuplicateNotification(hashCode);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }

        return isPushEnabled;
    }

}

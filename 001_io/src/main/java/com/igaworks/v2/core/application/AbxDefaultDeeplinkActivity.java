/*
 * Activity that reports an incoming deeplink to SelveDexRm, sends the user on to another activity
 * of the app, and then finishes. onCreate and onNewIntent hand the activity to
 * SelveDexRm.deeplinkEvent. onResume reads the target class name and the forwarding mode from this
 * activity's manifest meta-data. It then starts the target either with a clone of the incoming
 * intent carrying the normalized deeplink, or with an empty intent. If that start throws, the
 * app's launch activity is opened instead.
 */
package com.igaworks.v2.core.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.helper.MiscUtils;

/**
 * Placeholder activity for deeplinks.
 *
 * Reports the deeplink and redirects to the activity configured in its manifest meta-data.
 */
public class AbxDefaultDeeplinkActivity extends Activity {

    // Forward the intent with deeplink data
    public static boolean intentForward = true;
    // Redirect other activity
    public String redirectActivity = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelveDexRm.deeplinkEvent(this);
    }

    // If activity from single_top, go this method first.
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would still return the first intent instead of
        // this new deeplink.
        this.setIntent(intent);
        SelveDexRm.deeplinkEvent(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AbxLog.d("AbxDefaultDeeplinkActivity onResume()", true);
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

            if (activityInfo != null) {
                Bundle bundle = activityInfo.metaData;
                if (bundle != null) {
                    if (bundle.containsKey("AbxRedirectActivity")) {
                        // String.valueOf turns any meta-data value into a class name;
                        // redirectActivity stays empty when the key is absent.
                        redirectActivity = String.valueOf(activityInfo.metaData.get("AbxRedirectActivity"));
                    }
                    if (bundle.containsKey("IntentForward")) {
                        // intentForward is static, so a value read here carries over to later
                        // instances in the same process.
                        intentForward = activityInfo.metaData.getBoolean("IntentForward", true);
                    }
                }
            }

            AbxLog.d("RedirectActivity: " + redirectActivity + " . IntentForward: " + intentForward, true);
        } catch (Exception e) {
            // Meta-data could not be read: no redirect is attempted
            AbxLog.e(e, true);
            finish();
            return;
        }

        try {
            if (intentForward) {
                // Redirect with Intent
                String appKey = SelveDexRm.getAppKey();
                Uri originalDeeplink = getIntent().getData();

                AbxLog.d("AbxDefaultDeeplinkActivity Deeplink(Original): " + originalDeeplink, true);
                // The deeplink is rewritten with the app key, and the cloned intent keeps the
                // incoming action, extras and flags.
                Uri newDeeplink = MiscUtils.normalizeDeeplinkUri(originalDeeplink, appKey);
                Intent i = (Intent)getIntent().clone();
                i.setData(newDeeplink);
                // An unknown class name makes startActivity throw, which leads to the
                // launch-activity fallback below.
                i.setClassName(this, redirectActivity);

                String log = "null";
                if(i.getData() != null) {
                    log = i.getData().toString();
                }
                AbxLog.d("AbxDefaultDeeplinkActivity Deeplink: " + log, true);

                startActivity(i);
            } else {
                // Redirect Activity
                Intent i = new Intent();
                i.setClassName(this, redirectActivity);
                startActivity(i);
            }
        } catch (Exception e) {
            try {
                AbxLog.d("Can not redirect to " + redirectActivity + ". Launch default activity", true);
                AbxLog.d("AbxDefaultDeeplinkActivity: " + e.getMessage(), true);
                Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // A null launch intent throws here and is only logged; the two flags reuse an
                // existing launch activity rather than stacking a copy.
                LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(LaunchIntent);
            } catch (Exception ee) {
                AbxLog.e(ee, true);
            }
        }

        // Reached on every path except a meta-data failure, so this activity never stays on the
        // back stack after a redirect attempt.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}

/*
 * Reads the Google Play install referrer once and records it. fetchReferrer connects an
 * InstallReferrerClient built by the ServiceContainer. On a successful setup, parseReferrer
 * extracts the referrer string, its abx_tid ad key, the click and install-begin timestamps, the
 * package's first install time and the current time as first open. Each value goes both into a
 * result map and into the shared key-value store. Whatever the outcome, fetchReferrer marks the
 * referrer step completed in the store and passes the map to the callback; the map is empty when
 * setup fails. disconnect ends the client connection and drops the client.
 */
package io.selvedex.sdk.event;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.net.URLDecoder;
import java.util.HashMap;

public class InstallReferrerTracker {
    /**
     * This is expected to be a ServiceContainer; the constructor and every store access cast it to
     * that type.
     */
    public Component components;
    public InstallReferrerClient referrerClient;
    public Context context;

    public interface ReferrerCallback {
        /**
         * Receives the collected map, which may be empty, together with this tracker.
         */
        void onReferrerFetched(HashMap<String, Object> results, InstallReferrerTracker referrerInstance);
    }

    public InstallReferrerTracker(Context context, Component components) {
        this.context = context;
        this.components = components;
        referrerClient = ((ServiceContainer) components).buildReferrerClient();
    }

    /**
     * Only logs the outcome. -1 is the value fetchReferrer passes when the service disconnects,
     * and codes not listed here are ignored.
     */
    public static void logResponseCode(InstallReferrerTracker instance, int code) {
        switch (code) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                AbxLog.d("InstallReferrerResponse : OK", true);
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                AbxLog.d("InstallReferrerResponse : FEATURE_NOT_SUPPORTED", true);
                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                AbxLog.d("InstallReferrerResponse : SERVICE_UNAVAILABLE", true);
                break;
            case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                AbxLog.d("InstallReferrerResponse : DEVELOPER_ERROR", true);
                break;
            case -1:
                AbxLog.d("InstallReferrerResponse : SERVICE_DISCONNECTED", true);
                break;
        }
    }

    public boolean isReferrerEmpty() {
        // True when the stored referrer string, which parseReferrer writes, is missing or empty.
        return CommonUtils.isNullOrEmpty(((ServiceContainer) components).keyValueStore.getString(DataKey.STRING_REFERRER, (String) null));
    }

    public void setReferrerCompleted(boolean state) {
        // Persists the completion flag in the shared store; fetchReferrer sets it to true on every
        // exit path, failures included.
        TypedParam<Boolean> isInstallReferrerCompleted = new TypedParam<>(DataKey.BOOLEAN_IS_INSTALL_REFERRER_COMPLETED, Boolean.valueOf(state), 5, InstallReferrerTracker.class.getName(), true);
        ((ServiceContainer) components).keyValueStore.put(isInstallReferrerCompleted);
    }

    public void fetchReferrer(ReferrerCallback callback) {
        HashMap<String, Object> results = new HashMap<>();
        // Without components or a context, no connection is attempted, but the step is still
        // marked completed and the callback still receives the empty map.
        if (components == null) {
            AbxLog.w("ComponentsFactory is null", true);
            setReferrerCompleted(true);
            callback.onReferrerFetched(results, InstallReferrerTracker.this);
            return;
        }
        if (CommonUtils.isNull(context)) {
            AbxLog.w("Context is null", true);
            setReferrerCompleted(true);
            callback.onReferrerFetched(results, InstallReferrerTracker.this);
            return;
        }
        try {
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only an OK setup reads the details; any other code is logged and the map
                    // stays empty.
                    if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                        logResponseCode(InstallReferrerTracker.this, responseCode);
                    } else {
                        InstallReferrerTracker.this.parseReferrer(referrerClient, results);
                    }
                    setReferrerCompleted(true);
                    callback.onReferrerFetched(results, InstallReferrerTracker.this);
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // A disconnect is handled like a failure: it is logged as -1, the step is
                    // marked completed, and whatever the map holds is passed on.
                    logResponseCode(InstallReferrerTracker.this, -1);
                    setReferrerCompleted(true);
                    callback.onReferrerFetched(results, InstallReferrerTracker.this);
                }
            });
        } catch (Exception e) {
            // A failure while starting the connection ends the step the same way a failed setup
            // does.
            AbxLog.w(e, true);
            setReferrerCompleted(true);
            callback.onReferrerFetched(results, InstallReferrerTracker.this);
        }
    }

    public void disconnect() {
        referrerClient.endConnection();
        // After this the tracker cannot fetch again; a later fetchReferrer fails inside its try
        // block and reports an empty map.
        referrerClient = null;
    }

    // Fills the given map with referrer data and persists each value to the registry.
    private void parseReferrer(InstallReferrerClient client, HashMap<String, Object> map) {
        try {
            ReferrerDetails response = client.getInstallReferrer();

            // -1 marks a timestamp as unknown; it stays -1 when the details are null and replaces
            // a reported 0.
            long referrerClickTimestampSeconds = -1;
            long installBeginTimestampSeconds  = -1;
            String installReferrer             = null;
            String referrerClickAdKey          = null;
            if (response != null) {
                installReferrer = response.getInstallReferrer();

                if (!CommonUtils.isNullOrEmpty(installReferrer)) {
                    try {
                        // The referrer is read as a URL query string and abx_tid is taken from it,
                        // e.g. "utm_source=x&abx_tid=abc" gives "abc".
                        String adKey = Uri.parse("http://referrer.sdk.example?" + installReferrer).getQueryParameter("abx_tid");
                        if (CommonUtils.isNullOrEmpty(adKey)) {
                            // Retries after one round of URL decoding, for referrers whose
                            // separators arrived percent-encoded, e.g. "abx_tid%3Dabc" decodes to
                            // "abx_tid=abc".
                            String temp_installReferrer = URLDecoder.decode(installReferrer);
                            adKey = Uri.parse("http://referrer.sdk.example?" + temp_installReferrer).getQueryParameter("abx_tid");
                        }
                        if (!CommonUtils.isNullOrEmpty(adKey)) {
                            referrerClickAdKey = adKey;
                        }
                    } catch (Exception e){
                        // A parse failure loses only the ad key; the timestamps below are still
                        // read.
                        AbxLog.e(e, true);
                    }
                }

                referrerClickTimestampSeconds = response.getReferrerClickTimestampSeconds();
                if (referrerClickTimestampSeconds == 0) {
                    referrerClickTimestampSeconds = -1;
                }

                installBeginTimestampSeconds = response.getInstallBeginTimestampSeconds();
                if (installBeginTimestampSeconds == 0) {
                    installBeginTimestampSeconds = -1;
                }
            }
            DataRegistry registry = ((ServiceContainer) components).keyValueStore;

            // Each value is written to the result map and to the store under this class's name; a
            // null referrer or ad key is stored as null.
            map.put("abx:market_install_btn_clicked", referrerClickTimestampSeconds);
            registry.put(new TypedParam<Long>(DataKey.LONG_MARKET_INSTALL_BTN_CLICKED, referrerClickTimestampSeconds, 5, InstallReferrerTracker.class.getName(), true));
            map.put("abx:app_install_start", installBeginTimestampSeconds);
            registry.put(new TypedParam<Long>(DataKey.LONG_APP_INSTALL_START, installBeginTimestampSeconds, 5, InstallReferrerTracker.class.getName(), true));

            int firstinstallTime = 0;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                // firstInstallTime is in milliseconds, so dividing by 1000 gives whole seconds,
                // e.g. 5999 ms becomes 5; if the package is not found, the value stays 0.
                firstinstallTime = (int) (info.firstInstallTime / 1000);
            } catch (PackageManager.NameNotFoundException e) {}
            map.put("abx:app_install_completed", firstinstallTime);
            registry.put(new TypedParam<Integer>(DataKey.INT_APP_INSTALL_COMPLETED, (int) firstinstallTime, 5, InstallReferrerTracker.class.getName(), true));
            map.put("abx:referrer", installReferrer);
            registry.put(new TypedParam<String>(DataKey.STRING_REFERRER, installReferrer, 5, InstallReferrerTracker.class.getName(), true));
            // First open is taken as the moment parsing runs, in whole seconds.
            int appFirstOpen = (int) (System.currentTimeMillis() / 1000);
            map.put("abx:app_first_open", appFirstOpen);
            registry.put(new TypedParam<Integer>(DataKey.INT_APP_FIRST_OPEN, appFirstOpen, 5, InstallReferrerTracker.class.getName(), true));
            map.put("abx:click_adkey", referrerClickAdKey);
            registry.put(new TypedParam<String>(DataKey.STRING_CLICK_ADKEY, referrerClickAdKey, 5, InstallReferrerTracker.class.getName(), true));
        } catch (RemoteException e) {
            // A RemoteException from getInstallReferrer skips all recording, so the map stays
            // empty and nothing is stored.
            AbxLog.e(e, true);
        }
    }
}

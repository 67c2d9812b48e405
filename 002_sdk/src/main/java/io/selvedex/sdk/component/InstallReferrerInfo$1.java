/*
 * Receives the result of connecting to the install referrer service and copies the referrer
 * details into a shared InstallReferrerInfo. On a successful setup it reads the referrer string,
 * extracts the abx_tid query parameter, and keeps the click and install-begin timestamps when they
 * are non-zero. It then closes the connection and runs onComplete. Any other setup result is
 * logged and the connection is closed without running onComplete.
 */
package io.selvedex.sdk.component;

import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

public final class InstallReferrerInfo$1 implements InstallReferrerStateListener {

    final InstallReferrerClient installReferrerClient;
    final Runnable onComplete;
    final InstallReferrerInfo referrerInfo;

    public InstallReferrerInfo$1(final InstallReferrerInfo referrerInfo, InstallReferrerClient installReferrerClient, Runnable onComplete) {
        this.referrerInfo = referrerInfo;
        this.installReferrerClient = installReferrerClient;
        this.onComplete = onComplete;
    }

    public final void onInstallReferrerSetupFinished(int result) {
        switch (result) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    // getInstallReferrer can throw RemoteException; it is caught below, so the
                    // connection is still ended and onComplete still runs.
                    ReferrerDetails details = installReferrerClient.getInstallReferrer();
                    if (details != null) {
                        referrerInfo.installReferrer = details.getInstallReferrer();
                        if (!CommonUtils.isNullOrEmpty(referrerInfo.installReferrer)) {
                            // Prepending a scheme, a host and a question mark makes Uri read the
                            // raw referrer as a query string. A referrer of
                            // utm_source=x&abx_tid=123 yields 123, while a missing or empty
                            // parameter leaves abxTid unchanged.
                            try {
                                // Parse the referrer as a query string to read abx_tid
                                String abxTid = Uri.parse("http://referrer.example?" + referrerInfo.installReferrer)
                                        .getQueryParameter("abx_tid");
                                if (!CommonUtils.isNullOrEmpty(abxTid)) {
                                    referrerInfo.abxTid = abxTid;
                                }
                            } catch (Exception e) {
                                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                            }
                        }
                        long referrerClickTimestampSeconds = details.getReferrerClickTimestampSeconds();
                        // A zero timestamp is not copied, so the field keeps whatever value it
                        // held before.
                        if (referrerClickTimestampSeconds != 0L) {
                            referrerInfo.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
                        }
                        long installBeginTimestampSeconds = details.getInstallBeginTimestampSeconds();
                        if (installBeginTimestampSeconds != 0L) {
                            referrerInfo.installBeginTimestampSeconds = installBeginTimestampSeconds;
                        }
                    }
                } catch (RemoteException e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }
                // The connection is ended before onComplete runs, so the callback sees every field
                // already filled in.
                installReferrerClient.endConnection();
                onComplete.run();
                break;
            default:
                // Results such as FEATURE_NOT_SUPPORTED or SERVICE_UNAVAILABLE are only logged
                // here, and onComplete is not run.
                InstallReferrerInfo.logError(result);
                installReferrerClient.endConnection();
        }
    }

    public final void onInstallReferrerServiceDisconnected() {
        // A disconnect only logs; it does not end the connection, retry or run onComplete.
        InstallReferrerInfo.logError(InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED);
    }
}

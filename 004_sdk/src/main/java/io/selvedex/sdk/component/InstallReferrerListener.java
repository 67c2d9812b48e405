/*
 * Receives the result of connecting to the install referrer service and copies the referrer
 * details into a shared InstallReferrer. Every outcome of onInstallReferrerSetupFinished ends the
 * client connection and counts down the latch. A thread waiting on the latch is therefore released
 * whether or not details were read. Only the OK response reads details; the others just log.
 */
package io.selvedex.sdk.component;

import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public final class InstallReferrerListener implements InstallReferrerStateListener {
    final InstallReferrer installReferrer;
    final InstallReferrerClient client;
    final CountDownLatch latch;

    public InstallReferrerListener(InstallReferrer installReferrer, InstallReferrerClient client, CountDownLatch latch) {
        this.installReferrer = installReferrer;
        this.client = client;
        this.latch = latch;
    }

    public final void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            // The codes follow InstallReferrerClient.InstallReferrerResponse: -1 disconnected, 0
            // OK, 1 unavailable, 2 not supported, 3 developer error. Apart from 0, the branches
            // differ only in their log line.
            case -1:
                AbxLog.d("InstallReferrerResponse : SERVICE_DISCONNECTED", true);
                client.endConnection();
                latch.countDown();
                break;
            case 0: {
                InstallReferrer referrer = this.installReferrer; InstallReferrerClient client = this.client;

                try {
                    // A RemoteException here is logged, and the connection is still ended and the
                    // latch released below, leaving the InstallReferrer fields at their defaults.
                    ReferrerDetails details = client.getInstallReferrer();
                    if (details != null) {
                        referrer.referrer = details.getInstallReferrer();
                        if (!CommonUtils.isNullOrEmpty(referrer.referrer)) {
                            String tid;
                            try {
                                // The referrer is a query string; a dummy URL makes it parseable
                                Uri queryUri = Uri.parse("http://referrer.example?" + referrer.referrer);
                                // For a referrer of utm_source=x&abx_tid=abc this yields abc; a
                                // missing or empty parameter leaves abxTid unchanged.
                                tid = queryUri.getQueryParameter("abx_tid");
                                if (!CommonUtils.isNullOrEmpty(tid)) {
                                    referrer.abxTid = tid;
                                }
                            } catch (Exception e) {
                                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                            }
                        }

                        long temp;
                        // A zero timestamp is treated as absent, so the field keeps its -1
                        // default.
                        if ((temp = details.getReferrerClickTimestampSeconds()) != 0L) {
                            referrer.clickTimestamp = temp;
                        }

                        if ((temp = details.getInstallBeginTimestampSeconds()) != 0L) {
                            referrer.installBeginTimestamp = temp;
                        }
                    }
                } catch (RemoteException e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }

                client.endConnection();
                this.latch.countDown();
                break;
            }
            case 1:
                AbxLog.d("InstallReferrerResponse : SERVICE_UNAVAILABLE", true);
                client.endConnection();
                latch.countDown();
                break;
            case 2:
                AbxLog.d("InstallReferrerResponse : FEATURE_NOT_SUPPORTED", true);
                client.endConnection();
                latch.countDown();
                break;
            case 3:
                AbxLog.d("InstallReferrerResponse : DEVELOPER_ERROR", true);
                client.endConnection();
                latch.countDown();
                break;
            // Unknown codes are handled like the failure cases, without a log line.
            default:
                client.endConnection();
                latch.countDown();
                break;
        }
    }

    /**
     * Only releases the latch; the client connection is not ended here.
     */
    public final void onInstallReferrerServiceDisconnected() {
        AbxLog.d("InstallReferrerResponse : SERVICE_DISCONNECTED", true);
        latch.countDown();
    }
}

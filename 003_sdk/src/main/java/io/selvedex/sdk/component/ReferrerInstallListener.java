/*
 * Receives the Install Referrer connection result and fills a ReferrerInfo from it. On a
 * successful setup it reads the referrer details and then ends the connection; on any other code
 * it logs the code and ends the connection. Every callback path counts down the shared latch, so a
 * thread waiting on it resumes whether or not data was obtained.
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

public final class ReferrerInstallListener implements InstallReferrerStateListener {
    private final ReferrerInfo referrerInfo;
    private final InstallReferrerClient installClient;
    private final CountDownLatch latch;

    public ReferrerInstallListener(final ReferrerInfo referrerInfo,
                            final InstallReferrerClient installClient,
                            final CountDownLatch latch) {
        this.referrerInfo = referrerInfo;
        this.installClient = installClient;
        this.latch = latch;
    }

    @Override
    public void onInstallReferrerSetupFinished(final int responseCode) {
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                updateInstallReferrerData(this.referrerInfo, this.installClient);
                this.installClient.endConnection();
                // Counting down only after the data is written lets a waiting thread read the
                // filled ReferrerInfo.
                this.latch.countDown();
                break;
            default:
                ReferrerInfo.logReferrerResponse(responseCode);
                this.installClient.endConnection();
                this.latch.countDown();
                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // A disconnect also releases the latch, so a waiting thread is not left blocked; the
        // connection is not ended here.
        ReferrerInfo.logReferrerResponse(InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED);
        this.latch.countDown();
    }

    /**
     * This function populates {@link ReferrerInfo} member variables with
     * Install Referrer API's data.
     *
     * @param installClient Instance of {@link InstallReferrerClient}.
     */
    private void updateInstallReferrerData(final ReferrerInfo referrerInfo,
                                           final InstallReferrerClient installClient) {
        try {
            final ReferrerDetails response = installClient.getInstallReferrer();
            if (null != response) {
                referrerInfo.referrer = response.getInstallReferrer();
                if (!CommonUtils.isNullOrEmpty(referrerInfo.referrer)) {
                    try {
                        // The referrer is a query string, so it is appended to a placeholder URL
                        // to let Uri parse it; for example, abx_tid=123&utm_source=x gives
                        // campaign id 123.
                        String campaignId = Uri.parse("http://referrer.example?" + referrerInfo.referrer)
                                .getQueryParameter("abx_tid");
                        if (!CommonUtils.isNullOrEmpty(campaignId)) {
                            referrerInfo.campaignId = campaignId;
                        }
                    } catch (Exception e) {
                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                    }
                }

                long clickTime = response.getReferrerClickTimestampSeconds();
                // Zero means the timestamp was not reported, so the -1 default is kept.
                if (0 != clickTime) {
                    referrerInfo.clickTimestamp = clickTime;
                }

                long installTime = response.getInstallBeginTimestampSeconds();
                if (0 != installTime) {
                    referrerInfo.installTimestamp = installTime;
                }
            }
        } catch (RemoteException e) {
            // A RemoteException from the service is logged and leaves the ReferrerInfo partly or
            // wholly unfilled.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}

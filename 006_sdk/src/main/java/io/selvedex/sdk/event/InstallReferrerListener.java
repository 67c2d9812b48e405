/*
 * Handles the result of connecting to the Play install referrer service. It copies the referrer
 * string, the tracking id from its abx_tid parameter, and the click and install-begin timestamps
 * into the shared ReferrerData. Every path counts down the latch, so a thread waiting on it is
 * released whether the lookup succeeds, fails or the service disconnects. Failures are recorded
 * through ReferrerData.recordError with the response code, or with -1 on disconnect.
 */
package io.selvedex.sdk.event;

import android.net.Uri;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class InstallReferrerListener implements InstallReferrerStateListener {

  public final ReferrerData owner;
  public final InstallReferrerClient client;
  public final CountDownLatch latch;

  public InstallReferrerListener(ReferrerData owner, InstallReferrerClient client, CountDownLatch latch) {
    this.owner = owner;
    this.client = client;
    this.latch = latch;
  }

  @Override
  public void onInstallReferrerSetupFinished(int responseCode) {
    if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
      ReferrerData.recordError(owner, responseCode);
      client.endConnection();
      latch.countDown();
    } else {
      // fetch install referrer, needed for fetching tracking ID of an ad
      try {
        ReferrerDetails response = client.getInstallReferrer();
        if (response != null) {
          owner.referrer = response.getInstallReferrer();
          if (!CommonUtils.isNullOrEmpty(owner.referrer)) {
            try {
              // The referrer is a query string, so it is appended after a fixed URL and a question
              // mark to let Uri parse out its parameters.
              Uri uri = Uri.parse("http://referrer.sdk.example?" + owner.referrer);

              String trackingId = uri.getQueryParameter("abx_tid");
              if (!CommonUtils.isNullOrEmpty(trackingId)) {
                owner.trackingId = trackingId;
              }
            } catch (Exception e) {
              AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
          }

          long referrerClickTimestampSeconds = response.getReferrerClickTimestampSeconds();
          // A zero timestamp leaves the owner's existing value in place.
          if (referrerClickTimestampSeconds != 0) {
            owner.clickTimestamp = referrerClickTimestampSeconds;
          }
          long installBeginTimestampSeconds = response.getInstallBeginTimestampSeconds();
          if (installBeginTimestampSeconds != 0) {
            owner.installBeginTimestamp = installBeginTimestampSeconds;
          }
        }
      } catch (RemoteException e) {
        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
      }
      client.endConnection();
      // mark ready
      latch.countDown();
    }
  }

  @Override
  public void onInstallReferrerServiceDisconnected() {
    ReferrerData.recordError(owner, -1);
    latch.countDown();
  }
}

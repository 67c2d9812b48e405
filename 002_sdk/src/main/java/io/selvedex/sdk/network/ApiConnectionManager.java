/*
 * Runs a prepared ApiHttpClient request and turns the HTTP outcome into ResponseListener callbacks
 * and changes to the shared SdkState flags. Both handle methods first check the paused flag, then
 * execute the client and branch on success, 404/5xx, 400 or any other code. Only handleResponse
 * retries: it hands an empty deeplink body or a 404/5xx to scheduleRetry, which re-runs
 * handleResponse on a Timer thread ten seconds later, until this instance's retry counter reaches
 * three.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.SdkController2;
import io.selvedex.sdk.state.SdkState;

import java.util.Timer;
import java.util.TimerTask;

public final class ApiConnectionManager {

  /**
   * Never null after construction, because a null argument is replaced by NoOpListener, so every
   * branch can call it without a check.
   */
  private ResponseListener listener;
  /**
   * Only ever incremented and never reset, so the three-retry limit covers every handleResponse
   * call made through the same manager.
   */
  int retryCount = 0;
  private final int maxRetries = 3;
  private Timer retryTimer;

  public ApiConnectionManager(ResponseListener listener) {
    if (listener == null) {
      this.listener = new NoOpListener();
    } else this.listener = listener;
  }

  static final class NoOpListener implements ResponseListener {

    private NoOpListener() {}

    @Override
    public final void onSuccess(String payload, int responseCode) {}

    @Override
    public final void onFailure(int responseCode) {}
  }

  public final void handleResponse(final ApiHttpClient client) {
    /** Skip request if pause boolean is true. */
    if (SdkState.SdkStateHolder.getInstance().paused.get()) {
      AbxLog.d("ApiConnectionManager :: Skip request due to pause state", true);
      // No request is made on this path, so the code reported is whatever the client already
      // holds, which is 0 for a client that never executed.
      listener.onFailure(client.responseCode);
      return;
    }

    final String response = client.execute();

    if (client.isSuccess()) {
      // A 2xx whose body is exactly {"deeplink":null} is treated as not ready and retried instead
      // of being reported as success.
      if (response != null && response.equals("{\"deeplink\":null}")) {
        scheduleRetry(client);
      } else listener.onSuccess(response, client.responseCode);
    } else if (client.isServerError()) {
      SdkState.SdkStateHolder.getInstance().started.getAndSet(true);
      AbxLog.w("Warning!! :: wrong appkey : " + response, true);
      scheduleRetry(client);
    } else if (client.isBadRequest()) {
      // With paused set, every later call to either handle method on any manager stops at the
      // first check without using the network.
      SdkState.SdkStateHolder.getInstance().paused.getAndSet(true);
      SdkState.SdkStateHolder.getInstance().allStopped.getAndSet(true);
      SdkState.SdkStateHolder.getInstance().started.getAndSet(true);
      AbxLog.w("Warning!! :: Appkey is not valid. " + response, true);
      AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + response, true);
      SdkController2.SingletonHolder.getInstance().logSimpleEvent("SelvedexAllStop");
      listener.onFailure(client.responseCode);
    } else {
      // Also reached after an IOException, because execute then leaves responseCode at 0.
      AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + response, true);
      listener.onFailure(client.responseCode);
    }
  }

  /**
   * Uses the same classification as handleResponse but reports each outcome once: an empty
   * deeplink body counts as success, and 404/5xx fail at once.
   */
  public final void handleResponseNoRetry(final ApiHttpClient client) {
    /** Skip request if pause boolean is true. */
    if (SdkState.SdkStateHolder.getInstance().paused.get()) {
      AbxLog.d("ApiConnectionManager :: Skip request due to pause state", true);
      listener.onFailure(client.responseCode);
      return;
    }

    final String response = client.execute();

    if (client.isSuccess()) {
      listener.onSuccess(response, client.responseCode);
    } else if (client.isServerError()) {
      SdkState.SdkStateHolder.getInstance().started.getAndSet(true);
      AbxLog.w("Warning!! :: wrong appkey : " + response, true);
      listener.onFailure(client.responseCode);
    } else if (client.isBadRequest()) {
      SdkState.SdkStateHolder.getInstance().paused.getAndSet(true);
      SdkState.SdkStateHolder.getInstance().allStopped.getAndSet(true);
      SdkState.SdkStateHolder.getInstance().started.getAndSet(true);
      AbxLog.w("Warning!! :: Appkey is not valid. " + response, true);
      AbxLog.w("Broken connection to SelveDexRm. Skip retry uploading events. " + response, true);
      SdkController2.SingletonHolder.getInstance().logSimpleEvent("SelvedexAllStop");
      listener.onFailure(client.responseCode);
    } else {
      AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + response, true);
      listener.onFailure(client.responseCode);
    }
  }

  private void scheduleRetry(final ApiHttpClient client) {
    // Example: the first failure schedules attempt 1 with retryCount 0, and after attempts 1, 2
    // and 3 the count is 3, so the next failure ends here with onFailure.
    if (retryCount >= maxRetries) {
      if (retryTimer != null) retryTimer.cancel();
      AbxLog.d("ApiConnectionManager retry failed. Skip retry uploading events.", true);
      listener.onFailure(client.responseCode);
      return;
    }
    retryTimer = new Timer();
    retryTimer.schedule(
        new TimerTask() {
          @Override
          public final void run() {
            AbxLog.d(
                "ApiConnectionManager retry : (" + (retryCount + 1) + "/" + 3 + ")", true);
            // The counter is raised before re-running, so a retry scheduled from the nested
            // handleResponse sees the new count.
            retryCount++;
            handleResponse(client);
          }
        },
        1000 * 10);
  }

  public interface ResponseListener {
    void onSuccess(String payload, int responseCode);

    void onFailure(int responseCode);
  }
}

/*
 * Sends one EventPackage to the server and reports the outcome through the caller's SendCallback.
 * It first rejects missing packages, then fails fast when the device is offline or the shared
 * eventSent flag is set. Otherwise it builds the common payload from stored and session data and
 * combines it with the package into a RequestSpec. The prepared HTTP request then goes to
 * ApiConnectionManager without retries. The listener's success and failure map one-to-one onto the
 * callback, which EventQueue uses to mark the package sent or to requeue it.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.domain.model.EventPackage;
import io.selvedex.sdk.domain.model.PayloadRequest;
import io.selvedex.sdk.domain.model.RequestSpec;
import io.selvedex.sdk.state.SdkState;
import io.selvedex.sdk.state.collector.SessionInfoCollector;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.ApiHttpClient;
import io.selvedex.sdk.state.payload.PayloadRequestBuilder;
import io.selvedex.sdk.state.payload.RequestSpecBuilder;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.utils.SdkHelpers;

import java.util.Arrays;

import org.json.JSONException;

public final class EventSender implements EventSendingModule {

  private DataRegistry packageStorage;
  private Context context;
  private SessionInfoCollector deviceInfoStore;

  public EventSender(DataRegistry packageStorage, Context context,
      SessionInfoCollector deviceInfoStore) {

    this.packageStorage = packageStorage;
    this.context = context;
    this.deviceInfoStore = deviceInfoStore;
  }

  @Override
  public final void send(EventPackage eventPackage, SendCallback callback) {

    // Invalid input returns without calling the callback. A package that EventQueue polled in this
    // case is therefore neither marked sent nor put back.
    if (eventPackage == null || eventPackage.events == null) {
      AbxLog.d("Invalid eventPackage!", true);
      return;
    }

    if(!SdkHelpers.isNetworkConnected(context)){
      AbxLog.e("Fail to sending event. You are not connected to the network.", true);
      callback.onFailure(eventPackage);
      return;
    }

    // Reporting failure here makes EventQueue keep the package queued for as long as the flag
    // stays set.
    if ( SdkState.SdkStateHolder.getInstance().eventSent.get()){
      AbxLog.d("GdprForgetMe is true", true);
      callback.onFailure(eventPackage);
      return;
    }

    PayloadRequest payload = new PayloadRequestBuilder(packageStorage, context, deviceInfoStore).build();

    RequestSpec spec = (RequestSpec) new RequestSpecBuilder(payload, eventPackage).build();

    ApiConnectionManager.ResponseListener listener =
        new ApiConnectionManager.ResponseListener() {

          @Override
          public final void onSuccess(String res, int rc) {

            callback.onSuccess(eventPackage);

            AbxLog.d("Sending event is complete. responseCode : " + rc + ", responseString : " + res, true);
          }

          @Override
          public final void onFailure(int errorCode) {

            callback.onFailure(eventPackage);

            AbxLog.d("Sending event is failed. responseCode : " + errorCode, true);
          }

        };

    ApiConnectionManager manager = new ApiConnectionManager(listener);

    try {

      // toString(4) pretty-prints the spec with four-space indentation for the debug log.
      AbxLog.d(spec.toJson().toString(4), true);

      manager.handleResponseNoRetry(new ApiHttpClient(packageStorage, context).prepare(spec));

    } catch (JSONException e) {

      // On a JSONException no request is made and neither callback method runs.
      AbxLog.e("updateServer >> JSONException: " + e.toString(), true);
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
  }

}

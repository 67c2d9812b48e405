/*
 * Sends one event package to the server synchronously and reports the outcome through the caller's
 * callback. It checks the package, network connectivity and the GDPR forget-me state, then builds
 * request info and an event batch from the stored preferences, context and session component. It
 * posts the batch with HttpRequest and maps the response to success, failure, or failure plus
 * disabling the SDK.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.configuration.Controller;
import io.selvedex.sdk.core.SdkPrefsHolder;
import io.selvedex.sdk.core.base.SdkComponent;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.core.erasure.EventBatchBuilder;
import io.selvedex.sdk.core.erasure.RequestInfoBuilder;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.HttpRequest;
import io.selvedex.sdk.domain.model.ActionEvent;
import io.selvedex.sdk.domain.model.EventBatch;
import io.selvedex.sdk.domain.model.RequestInfo;
import io.selvedex.sdk.utils.SdkUtils;

import java.util.Arrays;

import org.json.JSONException;

public final class EventSender implements ActionListener {
    private DataRegistry preferenceStore;
    private Context context;
    private SdkComponent sessionInfo;

    public EventSender(final DataRegistry preferenceStore,
                 final Context context,
                 final SdkComponent sessionInfo) {
        this.preferenceStore = preferenceStore;
        this.context = context;
        this.sessionInfo = sessionInfo;
    }

    @Override
    public void register(final ActionEvent event, final ActionCallback callback) {
        // Returns without calling either callback method, so the caller gets no notice for a null
        // package or one without events.
        if (null == event || null == event.events) {
            AbxLog.d("Invalid eventPackage!", true);
            return;
        }

        if (!SdkUtils.isNetworkConnected(this.context)) {
            AbxLog.e("Fail to sending event. You are not connected to the network.", true);
            // Reporting failure rather than returning silently lets PendingEventStore put the
            // package back for a later attempt.
            callback.onFailure(event);
            return;
        }

        // An empty runnable is passed as the forget-me action; a true result reports failure, so
        // the package is kept rather than sent.
        if (SdkUtils.handleGdprForgetMe(this.preferenceStore, () -> {})) {
            AbxLog.d("GdprForgetMe is true", true);
            callback.onFailure(event);
            return;
        }

        final RequestInfo requestInfo = new RequestInfoBuilder(this.preferenceStore, this.context, this.sessionInfo).build();
        final EventBatch batch = new EventBatchBuilder(requestInfo, event).build();

        // The listener only forwards to the callback, and the code below invokes it directly after
        // the blocking request returns.
        ApiConnectionManager aConnect = new ApiConnectionManager(new ApiConnectionManager.ResponseListener() {
            @Override
            public void onSuccess(final String responseString, final int responseCode) {
                callback.onSuccess(event);
                AbxLog.d("Sending event is complete. " +
                        "responseCode : " + responseCode +
                        ", responseString : " + responseString, true);
            }

            @Override
            public void onFailure(final int responseCode) {
                callback.onFailure(event);
                AbxLog.d("Sending event is failed. " +
                        "responseCode : " + responseCode, true);
            }
        });

        try {
            // Pretty-prints the batch with an indent of 4. This step and building the request can
            // throw JSONException, which is logged below without calling the callback.
            AbxLog.d(batch.getJson().toString(4), true);

            HttpRequest httpRequest = new HttpRequest(preferenceStore, context).post(batch);

            String responseString = "";
            // If execute() throws, the failure callback is invoked, so the package is requeued.
            try {
                responseString = httpRequest.execute();
            } catch (Exception e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                callback.onFailure(event);
                return;
            }

            if (httpRequest.isSuccess()) {
                aConnect.mListener.onSuccess(responseString, httpRequest.responseCode);
            } else {
                // Not-found or server errors set the debug holder's stopped flag and report
                // failure.
                if (httpRequest.isNotFoundOrServerError()) {
                    ((SdkPrefsHolder.DebugHolder) null).getInstance().stopped.getAndSet(true);
                    AbxLog.w("Warning!! :: wrong appkey : " + responseString, true);
                    aConnect.mListener.onFailure(httpRequest.responseCode);
                } else if (httpRequest.isBadRequest()) {
                    ((SdkPrefsHolder.DebugHolder) null).getInstance().stopped.getAndSet(true);
                    AbxLog.w("Warning!! :: Appkey is not valid. " + responseString, true);
                    AbxLog.w("Broken connection to AnalyticsServer. Skip retry uploading events. " + responseString, true);
                    // A bad request also sets the stopped flag and, in addition, disables the
                    // whole SDK under the given reason string.
                    Controller.getInstance().disableSDK("SelvedexAllStop");
                    aConnect.mListener.onFailure(httpRequest.responseCode);
                } else {
                    // Any other non-success code only reports failure.
                    AbxLog.d("Broken connection to AnalyticsServer. Skip retry uploading events. " + responseString, true);
                    aConnect.mListener.onFailure(httpRequest.responseCode);
                }
            }
        } catch (JSONException e) {
            AbxLog.e("updateServer >> JSONException: " + e.toString(), true);
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}

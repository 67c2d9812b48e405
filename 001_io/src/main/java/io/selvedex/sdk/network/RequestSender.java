/*
 * Runs a Request and routes the outcome to a Callback, together with the caller's param. send can
 * retry: with retry on, a 2xx whose body looks unfinished is rerun, and a wrong-key status is
 * rerun in every case. Reruns happen after one second on a Timer thread, up to three times, and
 * every retry of this sender shares retryCount. sendOnce never retries. If execute throws, the
 * error is logged and neither callback runs.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * send http request.
 *
 * @param <Param> any type
 */
public class RequestSender<Param> {

    /**
     * Counts retries already started. It is reset to 0 only when retries run out, not after a
     * success.
     */
    public int retryCount = 0;
    public Param param;
    public TimerTask retryTask;
    public final Callback<Param> callback;

    public RequestSender(Callback<Param> callback, Param param) {
        this.param = param;
        this.callback = callback;
    }

    public void send(final Request request, final boolean retry) {
        logRequest(request);

        String responseStr;
        try {
            responseStr = request.execute();
        } catch (Exception e) {
            AbxLog.e(e, true);
            return;
        }

        final String responseBody = responseStr;

        logResponse(request, responseBody);

        if (request.isSuccess()) {
            if (retry) {
                // With retry on, a 2xx whose body is empty or carries a negative result is rerun
                // instead of reported.
                if (shouldRetry(responseBody)) {
                    scheduleRetry(request, true);
                } else {
                    callback.onSuccess(responseBody, request.getResponseCode(), param);
                }
            } else {
                callback.onSuccess(responseBody, request.getResponseCode(), param);
            }
        } else {
            if (request.isWrongAppKey()) {
                AbxLog.w("Warning!! :: wrong appkey : " + responseBody, true);
                // Passes the caller's retry flag along, so even with retry off a wrong-key status
                // is rerun up to three times; the flag only governs the later 2xx check.
                scheduleRetry(request, retry);
            } else if (request.isInvalidAppKey()) {
                AbxLog.w("Warning!! :: Appkey is not valid. " + responseBody, true);
                AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + responseBody, true);
                callback.onFailure(request.getResponseCode(), param);
            } else {
                AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + responseBody, true);
                callback.onFailure(request.getResponseCode(), param);
            }
        }
    }

    public void sendOnce(Request request) {
        logRequest(request);

        String responseStr;
        try {
            responseStr = request.execute();
        } catch (Exception e) {
            AbxLog.e(e, true);
            return;
        }

        final String responseBody = responseStr;

        logResponse(request, responseBody);

        if (request.isSuccess()) {
            callback.onSuccess(responseBody, request.getResponseCode(), param);
        } else {
            // Unlike send, a wrong-key status here goes straight to onFailure.
            if (request.isWrongAppKey()) {
                AbxLog.w("Warning!! :: wrong appkey : " + responseBody, true);
                callback.onFailure(request.getResponseCode(), param);
            } else if (request.isInvalidAppKey()) {
                AbxLog.w("Warning!! :: Appkey is not valid. " + responseBody, true);
                AbxLog.w("Broken connection to SelveDexRm. Skip retry uploading events. " + responseBody, true);
                callback.onFailure(request.getResponseCode(), param);
            } else {
                AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + responseBody, true);
                callback.onFailure(request.getResponseCode(), param);
            }
        }
    }

    public final void scheduleRetry(final Request request, final boolean retry) {
        // Example: after three retries retryCount is 3, so the next scheduling call reports
        // onFailure with the latest status and resets the count.
        if (retryCount >= 3) {
            AbxLog.d("[RETRY] failed. Skip retry uploading events. " + request.getUrlString2(), true);
            callback.onFailure(request.getResponseCode(), param);
            retryCount = 0;
            return;
        }
        // The task runs on the Timer's own thread and re-executes the same Request object, reusing
        // its URL, method and body.
        retryTask = new TimerTask() {
            @Override
            public void run() {
                AbxLog.d("[RETRY] : (" + (retryCount + 1) + "/3) " + request.getUrlString2(), true);
                retryCount++;
                if (retry) {
                    send(request, true);
                } else {
                    send(request, false);
                }
            }
        };
        // Each retry creates a new Timer, and so a new background thread, with a one-second delay.
        new Timer().schedule(retryTask, 1 * 1000);
    }

    public final boolean shouldRetry(String response) {
        // Example: an empty reply or one whose result is -1 returns true. A result of 0, a reply
        // without result, or text that is not JSON returns false.
        if (CommonUtils.isNullOrEmpty(response)) {
            return true;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (!json.has("result")) {
                return false;
            }
            int result = json.getInt("result");
            return result < 0;
        } catch (JSONException e) {
            AbxLog.w("parsing failed. response: " + response, e, true);
            return false;
        }
    }

    public final void logRequest(Request request) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(request.getMethod()).append("->] ").append(request.getUrlString2());
        if (request.getBody() != null) {
            sb.append("\n");
            try {
                sb.append(request.getBody().toString(1));
            } catch (JSONException e) {
                AbxLog.w(e, true);
            }
        }
        AbxLog.i(sb.toString(), true);
    }

    public final void logResponse(Request request, String response) {
        StringBuilder sb = new StringBuilder();
        // The header line reads like [POST<-200] followed by the URL.
        sb.append("[").append(request.getMethod()).append("<-").append(request.getResponseCode()).append("] ");
        sb.append(request.getUrlString2()).append("\n");
        String formattedResponse = null;
        try {
            // Pretty-printing failures, including a null or non-JSON reply, are ignored, and the
            // raw text is logged instead.
            formattedResponse = new JSONObject(response).toString(1);
        } catch (Exception e) {
        }
        if (formattedResponse == null) {
            sb.append(response);
        } else {
            sb.append(formattedResponse);
        }
        AbxLog.i(sb.toString(), true);
    }

    public interface Callback<Param> {

        void onSuccess(String response, int statusCode, Param param);

        void onFailure(int statusCode, Param param);
    }
}

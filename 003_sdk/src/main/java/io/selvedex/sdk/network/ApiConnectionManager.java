/*
 * Runs HttpRequest objects and routes each outcome by status code. send reports to a
 * ResponseListener and may retry on a Timer thread, reusing this instance's retry counter.
 * sendSync returns a Result instead and never retries. Both paths set a shared debug flag on 404,
 * 501-599 and 400, and a 400 also disables the SDK through Controller.
 */
package io.selvedex.sdk.network;

import io.selvedex.sdk.core.SelvedexPrefsHolder;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.configuration.Controller;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public final class ApiConnectionManager {
    public ResponseListener listener;
    public static final class ApiResponse {
        public final int statusCode;
        public final String body;

        public ApiResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }
    public interface ResponseListener {
        /**
         * Called when the request to the service was successful, meaning that the
         * server did send a response.
         *
         * @param responseCode The response code sent by service.
         */
        void onSuccess(String message, int responseCode);

        /**
         * Called when the request to the service failed.
         */
        void onFailure(int responseCode);
    }
    /**
     * Counts the retries already made by this instance and is never reset. Once three retries have
     * run, any later retry request on the same instance fails at once.
     */
    int retryCount = 0;
    /**
     * Holds the timer of the latest scheduled retry; it is cancelled only when the retry limit is
     * reached.
     */
    private Timer retryTimer;

    public ApiConnectionManager(ResponseListener listener) {
        this.listener = listener;
    }

    public ApiConnectionManager() {
        this.listener = new NoOpResponseListener();
    }

    /**
     * Sends the target URL with the payload message.
     */
    public final void send(final HttpRequest request) {
        String message;
        try {
            // Exceptions from execute, such as a null URL or method, are logged, and the call
            // returns without notifying the listener.
            message = request.execute();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return;
        }

        if (request.isSuccess()) {
            // A 2xx whose body is exactly {"deeplink":null} is treated as not ready yet and is
            // retried instead of delivered.
            if (message != null && message.equals("{\"deeplink\":null}")) {
                scheduleRetry(request);
            } else {
                listener.onSuccess(message, request.responseCode);
            }
        } else if (request.isNotFoundOrServerError()) {
            // getAndSet(true) just raises the shared debug flag; the previous value is ignored.
            SelvedexPrefsHolder.DebugHolder.get().flag.getAndSet(true);
            AbxLog.w("Warning!! :: wrong appkey : " + message, true);
            scheduleRetry(request);
        } else if (request.isBadRequest()) {
            SelvedexPrefsHolder.DebugHolder.get().flag.getAndSet(true);
            AbxLog.w("Warning!! :: Appkey is not valid. " + message, true);
            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + message, true);
            // A 400 is taken as a rejected app key, so the SDK is disabled and no retry is
            // scheduled.
            Controller.getInstance().disableSDK("SelvedexAllStop");
            listener.onFailure(request.responseCode);
        } else {
            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + message, true);
            listener.onFailure(request.responseCode);
        }
    }

    /**
     * Synchronously executes the request and returns the result.
     */
    public static Result<ApiResponse> sendSync(
            final HttpRequest request) {
        String message;
        try {
            message = request.execute();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            // The exception is wrapped in an Error result; no listener or retry is involved.
            return io.selvedex.sdk.domain.model.Error.of(e);
        }

        if (request.isSuccess()) {
            return Success.of(new ApiResponse(request.responseCode, message));
        } else if (request.isNotFoundOrServerError()) {
            SelvedexPrefsHolder.DebugHolder.get().flag.getAndSet(true);
            AbxLog.w("Warning!! :: wrong appkey : " + message, true);
            return io.selvedex.sdk.domain.model.Error.of(message);
        } else if (request.isBadRequest()) {
            SelvedexPrefsHolder.DebugHolder.get().flag.getAndSet(true);
            AbxLog.w("Warning!! :: Appkey is not valid. " + message, true);
            AbxLog.w("Broken connection to SelveDexRm. Skip retry uploading events. " + message, true);
            // Has the same side effects as send for a 400, but the caller receives an Error
            // instead of a callback.
            Controller.getInstance().disableSDK("SelvedexAllStop");
            return io.selvedex.sdk.domain.model.Error.of(message);
        } else {
            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + message, true);
            return io.selvedex.sdk.domain.model.Error.of(message);
        }
    }

    /**
     * Wait 10 seconds and retry 3 times.
     */
    private void scheduleRetry(final HttpRequest request) {
        // Trace: the first call schedules a run 10000 ms later that raises retryCount to 1 and
        // calls send again. When the third retry also ends here, retryCount is 3 and the listener
        // gets onFailure with the last response code.
        if (retryCount >= 3) {
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            AbxLog.d("ApiConnectionManager retry failed. Skip retry uploading events.", true);
            listener.onFailure(request.responseCode);
        } else {
            // Each retry creates a new Timer whose thread runs send, so the listener may be called
            // on that thread rather than on the caller's.
            retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Logs the attempt before incrementing, so the first retry shows (1/3).
                    AbxLog.d("ApiConnectionManager retry : (" + (retryCount + 1) + "/" + 3 + ")", true);
                    retryCount++;
                    send(request);
                }
            }, 10000);
        }
    }

    /**
     * Used by the no-argument constructor so send can call the listener without null checks; every
     * outcome is discarded.
     */
    static final class NoOpResponseListener implements ResponseListener {
        private NoOpResponseListener() {
        }
        @Override
        public final void onSuccess(String message, int responseCode) {
            // do nothing
        }

        @Override
        public final void onFailure(int responseCode) {
            // do nothing
        }
    }
}

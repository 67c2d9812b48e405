/*
 * Sends one EventPackage to the server and reports the result through the caller's SendCallback.
 * Before sending, it rejects the package if it is invalid, the device is offline or the GDPR
 * forget-me flag is set. Otherwise it assembles a snapshot of identity, device and app data from
 * LocalStore, wraps it with the package in a RequestBody and issues one request through
 * ApiConnection. The response code decides which shared SdkStatusHolder flags change. Every
 * outcome except a null package or a JSON error reaches the callback exactly once.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.configuration.AbxController;
import io.selvedex.sdk.configuration.ControllerCommand;
import io.selvedex.sdk.data.SdkStatusHolder;
import io.selvedex.sdk.data.builder.CommonInfoBuilder;
import io.selvedex.sdk.data.builder.RequestBodyBuilder;
import io.selvedex.sdk.data.local.LocalStore;
import io.selvedex.sdk.data.network.ApiConnection;
import io.selvedex.sdk.data.network.ApiResponseHandler;
import io.selvedex.sdk.data.store.DataKeys;
import io.selvedex.sdk.domain.model.CommonModel;
import io.selvedex.sdk.domain.model.DeviceModel;
import io.selvedex.sdk.domain.model.EventPackage;
import io.selvedex.sdk.domain.model.IdentityModel;
import io.selvedex.sdk.domain.model.RequestBody;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkUtils;

import org.json.JSONException;

public final class EventUploader implements EventSender {

    private Context context;
    private LocalStore store;

    public EventUploader(LocalStore store, Context context) {
        this.store = store;
        this.context = context;
    }

    @Override
    public final void send(final EventPackage pkg, final SendCallback callback) {
        // This case returns without invoking the callback at all, so the package is neither marked
        // as sent nor queued again.
        if ((pkg == null) || (pkg.events == null)) {
            AbxLog.d("Invalid eventPackage!", true);
            return;
        }
        if (!SdkUtils.isNetworkConnected(context)) {
            AbxLog.e("Fail to sending event. You are not connected to the network.", true);
            // Reporting failure lets PackageQueue put the package back, so it is retried on a
            // later flush.
            callback.onFailure(pkg);
            return;
        }
        if (SdkStatusHolder.InstanceHolder.getInstance().atomicIsGdprForgetMe.get()) {
            AbxLog.d("GdprForgetMe is true", true);
            callback.onFailure(pkg);
            return;
        }

        // Every send rebuilds the snapshot from stored values, so the request reflects what
        // LocalStore holds at this moment.
        CommonInfoBuilder builder = new CommonInfoBuilder(store, context);
        IdentityModel identity = new IdentityModel(builder.store.getString(DataKeys.STRING_ADID, null),
                builder.store.getString(DataKeys.STRING_GAID, null),
                builder.store.getString(DataKeys.STRING_UUID, null),
                builder.store.getString(DataKeys.STRING_IDFA, null),
                builder.store.getString(DataKeys.STRING_IDFV, null),
                builder.store.getString(DataKeys.STRING_IGAW_ID, null),
                builder.store.getBoolean(DataKeys.BOOLEAN_AD_ID_OPT_OUT),
                builder.store.getString(DataKeys.STRING_DEVICE_ID, null),
                builder.store.getString(DataKeys.STRING_REGISTRATION_ID, null),
                builder.store.getBoolean(DataKeys.BOOLEAN_IS_PUSH_ENABLE),
                CommonInfoBuilder.identityFromContext(builder.context));
        // Missing device values fall back to null for strings and 0 for ints.
        DeviceModel device = new DeviceModel(builder.store.getString(DataKeys.STRING_OS, null),
                builder.store.getString(DataKeys.STRING_MODEL, null),
                builder.store.getString(DataKeys.STRING_VENDOR, null),
                builder.store.getString(DataKeys.STRING_RESOLUTION, null),
                builder.store.getString(DataKeys.STRING_PLATFORM, null),
                builder.store.getString(DataKeys.STRING_CARRIER, null),
                builder.store.getInt(DataKeys.INT_TIME_ZONE_OFFSET, 0),
                builder.store.getInt(DataKeys.INT_DEVICE_TIME_TYPE, 0),
                builder.store.getBoolean(DataKeys.BOOLEAN_IS_WIFI_ONLY),
                builder.store.getBoolean(DataKeys.BOOLEAN_IS_PORTRAIT),
                builder.store.getString(DataKeys.STRING_NETWORK, null),
                builder.store.getString(DataKeys.STRING_LANGUAGE, null),
                builder.store.getString(DataKeys.STRING_COUNTRY, null),
                builder.store.getInt(DataKeys.INT_BATT_L, 0),
                builder.store.getBoolean(DataKeys.BOOLEAN_BATT_C));
        // The timestamp is taken at send time, not when the events were recorded.
        CommonModel common = new CommonModel(CommonUtils.getCurrentUTCInDBFormat(), identity, device,
                builder.store.getString(DataKeys.STRING_PACKAGE_NAME, null),
                builder.store.getString(DataKeys.STRING_APPKEY, null),
                builder.store.getString(DataKeys.STRING_API_VERSION, null),
                builder.store.getString(DataKeys.STRING_SDK_VERSION, null),
                builder.store.getString(DataKeys.STRING_INSTALLER, null),
                builder.store.getString(DataKeys.STRING_APP_VERSION, null),
                builder.store.getString(DataKeys.STRING_BUILD_ID, null));

        RequestBody body = (RequestBody) new RequestBodyBuilder(common, pkg).build();

        // Both branches forward the original package to the caller first, then log the server's
        // reply.
        ApiResponseHandler apiCallback = new ApiResponseHandler(new ApiResponseHandler.Callback() {
            @Override
            public void onSuccess(String resultString, int statusCode) {
                callback.onSuccess(pkg);
                AbxLog.d("Sending event is complete. responseCode : " + statusCode +
                        ", responseString : " + resultString, true);
            }

            @Override
            public void onFailure(int statusCode) {
                callback.onFailure(pkg);
                AbxLog.d("Sending event is failed. responseCode : " + statusCode, true);
            }
        });

        try {

            // The indented JSON is built only for the debug log; the RequestBody object itself
            // goes to the connection.
            String finalContent = body.toJsonObject().toString(4);
            AbxLog.d(finalContent, true);
            ApiConnection apiRequester = new ApiConnection(store, context);
            ApiConnection serverRequest = apiRequester.withBody(body);

            // Checked after the request is built but before it is issued, so a paused SDK never
            // contacts the server. The failure carries whatever response code the unsent
            // connection holds.
            if (SdkStatusHolder.InstanceHolder.getInstance().atomicIsPaused.get()) {
                AbxLog.d("ApiConnectionManager :: Skip request due to pause state", true);
                apiCallback.callback.onFailure(serverRequest.responseCode);
                return;
            }

            String resultString = serverRequest.request();

            if (serverRequest.isSuccess()) {
                apiCallback.callback.onSuccess(resultString, serverRequest.responseCode);
                return;
            }

            // A wrong key only raises the key flag, without pausing, so later sends still reach
            // the server.
            if (serverRequest.isWrongAppKey()) {
                SdkStatusHolder.InstanceHolder.getInstance().atomicIsWrongKey.getAndSet(true);
                AbxLog.w("Warning!! :: wrong appkey : " + resultString, true);
                apiCallback.callback.onFailure(serverRequest.responseCode);
                return;
            }

            // An invalid key sets paused, so every later send stops at the pause check above. It
            // also raises the error and key flags and issues "SelvedexAllStop".
            if (serverRequest.isInvalidAppKey()) {
                SdkStatusHolder.InstanceHolder.getInstance().atomicIsPaused.getAndSet(true);
                SdkStatusHolder.InstanceHolder.getInstance().atomicIsNetworkError.getAndSet(true);
                SdkStatusHolder.InstanceHolder.getInstance().atomicIsWrongKey.getAndSet(true);
                AbxLog.w("Warning!! :: Appkey is not valid. " + resultString, true);
                AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + resultString, true);
                AbxController.ControllerFactory.getInstance().handle(
                        new ControllerCommand(AbxController.ControllerFactory.getInstance(), "SelvedexAllStop"));
                apiCallback.callback.onFailure(serverRequest.responseCode);
                return;
            }

            // Any other non-success response ends up here and is reported as a plain failure.
            AbxLog.d("Broken connection to SelveDexRm. Skip retry uploading events. " + resultString, true);
            apiCallback.callback.onFailure(serverRequest.responseCode);

        } catch (JSONException e) {
            AbxLog.e("updateServer >> JSONException: " + e.toString(), true);
            e.printStackTrace();
        }
    }

}

/*
 * Sends one batch of events to the server. It first rejects a missing batch, then reports failure
 * when there is no network or the forget-me flag is set. Otherwise it builds headers from the
 * stored data and the device-info collector, encodes them with the batch into an ApiRequest body,
 * and runs the request through a DeferredDeeplinkRequest. The outcome returns through the
 * SendCallback, which gets back the same batch so the caller can decide what to do with it.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.collector.DeviceInfoCollector;
import io.selvedex.sdk.core.network.DeferredDeeplinkClient;
import io.selvedex.sdk.core.network.DeferredDeeplinkRequest;
import io.selvedex.sdk.core.request.RequestEncoder;
import io.selvedex.sdk.core.request.RequestPackager;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.event.ApiRequest;
import io.selvedex.sdk.domain.event.EventBatch;
import io.selvedex.sdk.domain.event.Jsonable;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;

import org.json.JSONException;

/**
 * 이벤트 패키지를 서버로 전송하는 클래스입니다.
 * 네트워크 상태를 확인하고 GDPR 설정을 고려하여 이벤트를 전송합니다.
 */
public final class EventDispatcher implements EventSender {

    // 시스템 컨텍스트
    private Context context;

    // 로컬 데이터 저장소
    private DataRegistry storage;

    // 요청 빌더
    private DeviceInfoCollector requestBuilder;

    /**
     * 생성자
     *
     * @param store 로컬 데이터 저장소
     * @param context 시스템 컨텍스트
     * @param requestbuilder 요청 빌더
     */
    public EventDispatcher(DataRegistry store, Context context, DeviceInfoCollector requestbuilder) {
        storage = store;
        this.context = context;
        requestBuilder = requestbuilder;
    }

    /**
     * 이벤트를 서버로 전송합니다.
     * 네트워크 연결 및 GDPR 설정을 확인한 후 이벤트를 전송합니다.
     *
     * @param events 전송할 이벤트 패키지
     * @param sendCallback 전송 결과 콜백
     */
    @Override
    public final void send(EventBatch events, SendCallback sendCallback) {
        // A missing batch or event queue returns without calling the callback, so the caller gets
        // neither success nor failure for it.
        if (events == null || events.events == null) {
            AbxLog.d("Invalid eventPackage!", true);
            return;
        }

        // Unlike the check above, the network and forget-me checks hand the batch back through
        // onFailure rather than dropping it silently.
        if (!DeeplinkUtils.isNetworkConnected(context)) {
            AbxLog.e("Fail to sending event. You are not connected to the network.", true);
            sendCallback.onFailure(events);
            return;
        }

        if (((io.selvedex.sdk.config.AppRuntime.AppStateAccessor) null).getInstance().gdprForgetMe.get()) {
            AbxLog.d("GdprForgetMe is true", true);
            sendCallback.onFailure(events);
            return;
        }

        RequestPackager requestPackager = new RequestPackager(this.storage, context, requestBuilder);

        Jsonable headers = requestPackager.build();
        ApiRequest body = (ApiRequest) new RequestEncoder(headers, events).encode();

        // Both callbacks report the original batch, not the server response; the callback runs
        // before the log line.
        DeferredDeeplinkRequest request = new DeferredDeeplinkRequest(new DeferredDeeplinkRequest.DeeplinkCallback() {
            @Override
            public void onSuccess(String response, int responseCode) {
                sendCallback.onSuccess(events);
                AbxLog.d("Sending event is complete. responseCode : " + responseCode + ", responseString : " + response, true);
            }

            @Override
            public void onFailure(int errorCode) {
                sendCallback.onFailure(events);
                AbxLog.d("Sending event is failed. responseCode : " + errorCode, true);
            }
        });

        // If toString(4) throws, execute is never reached, so the callback is never called and the
        // batch is neither confirmed nor reported as failed.
        try {
            AbxLog.d(body.toJson().toString(4), true);
            DeferredDeeplinkClient client = new DeferredDeeplinkClient(storage, context);
            request.execute(client.createRequest(body));
        } catch (JSONException e) {
            AbxLog.e("updateServer >> JSONException: " + e.toString(), true);
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}

/*
 * Builds and posts one request for an EventPackage. After checking the network and the GDPR-forget
 * flag, it collects each event's JSON, attaches common device and app info, and sends the result
 * through RequestSender. Outcomes go to the SendListener, which is cast to SendFailureListener.
 * Failures and the two early exits call onFail2 so the package can be stored again, and a success
 * hands the response to the listener's completion.
 */
package io.selvedex.sdk.event;

import android.content.Context;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.device.DeviceInfoCollector;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.EventRequest;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.network.Request;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.data.EventPackage;
import io.selvedex.sdk.provider.CommonDataProvider;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSender implements EventSendService {
    public final Request apiConnection;
    public final Context context;
    public final DeviceInfoCollector referrer;
    public final DataRegistry keyValueStore;

    public EventSender(final DataRegistry keyValueStore, final Context context, DeviceInfoCollector referrer, Request apiConnection) {
        this.keyValueStore = keyValueStore;
        this.context = context;
        this.referrer = referrer;
        this.apiConnection = apiConnection;
    }

    /**
     * 생성한 eventModel을 조합하여 JSONArray로 만들고, 공통 내용의 EventRequest를 생성하고,
     * 이를 사용하여 실제 서버에 POST 방식으로 전송한다.
     *
     * @see EventSendService.SendListener
     * @see RequestSender.Callback
     */
    public void send(EventPackage eventPackage, final EventSendService.SendListener sendActionListener) {
        // A null package returns without calling the listener, so its completion never runs.
        if (eventPackage == null || eventPackage.eventModels == null) {
            AbxLog.d("Invalid eventPackage!", true);
            return;
        }

        /**
         * 1. 인터넷 연결이 되어있는지 확인한다.
         */
        if (!MiscUtils.isNetworkConnected(context)) {
            AbxLog.e("Fail to sending event. You are not connected to the network.", true);
            // The offline failure is reported to onFail2 with code 12163; it is not 413, so the
            // package is saved again.
            Response response = new Response(12163, "");
            ((SendFailureListener) sendActionListener).onFail2(response, eventPackage);
            return;
        }

        /**
         * 2. gdpr forget 되어있는지 확인하다.
         */
        if (MiscUtils.handleGdprForget(keyValueStore, () -> {})) {
            AbxLog.d("GdprForgetMe is true", true);
            // The package goes back through onFail2 with code 12030, so it is stored again rather
            // than dropped while the forget flag is set.
            Response response = new Response(12030, "");
            ((SendFailureListener) sendActionListener).onFail2(response, eventPackage);
            return;
        }

        /**
         * 3. 서버에 보낼 commonInfo 데이터를 생성한다.
         */
        final CommonInfo commonInfo = new CommonDataProvider(keyValueStore, context, referrer).buildCommonModel();

        /**
         * 4. 서버에 보낼 eventModels 와 commonInfo 데이터를 EventRequest 객체로 만든다.
         */
        Set<String> keys = new HashSet<>();
        // Stays null if commonInfo cannot be turned into JSON; the request is still built and
        // posted.
        JSONObject commonJSonObject = null;
        JSONArray events = new JSONArray();

        // Null entries are skipped; an event whose JSON fails to build is logged and left out, and
        // the rest still go.
        for (EventModel eventModel : eventPackage.eventModels) {
            if (eventModel == null) {
                continue;
            }
            try {
                // Duplicates are removed by the event's whole JSON within one request, keeping the
                // first occurrence. The pages of one paged event share a log id and differ in
                // abx:page, so they all go out.
                if (keys.contains(eventModel.getJson().toString())) {
                    continue;
                }

                // Example: events A, B, A give a JSON array of A and B, with the first A in its
                // place.
                events.put(eventModel.getJson());
                keys.add(eventModel.getJson().toString());
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
        }
        try {
            commonJSonObject = commonInfo.getJson();
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }
        EventRequest object = new EventRequest(commonJSonObject, events, commonInfo.appkey);
        Request task = apiConnection.post(object);
        // The callbacks cast obj to EventPackage; the same package is passed to RequestSender
        // alongside the callback.
        RequestSender<EventPackage> eventSender = new RequestSender<>(new RequestSender.Callback() {
            @Override
            public void onFailure(int responseCode, Object obj) {
                EventPackage eventPackage = null;
                if (obj != null) {
                    eventPackage = (EventPackage) obj;
                }

                // With a null obj the failure is still reported, and onFail2 then sends an error
                // to the completion without saving anything.
                if (sendActionListener == null) {
                    AbxLog.d("sendActionListener is null", true);
                    return;
                } else if (eventPackage == null) {
                    AbxLog.d("eventPackage is null", true);
                    Response response = new Response(responseCode, "");
                    ((SendFailureListener) sendActionListener).onFail2(response, eventPackage);
                    return;
                }

                Response response = new Response(responseCode, "");
                ((SendFailureListener) sendActionListener).onFail2(response, eventPackage);
                AbxLog.d("Sending event is failed. responseCode : " + responseCode, true);
            }

            @Override
            public void onSuccess(String contents, int responseCode, Object obj) {
                EventPackage eventPackage = (EventPackage) obj;

                if (sendActionListener == null) {
                    AbxLog.d("sendActionListener is null", true);
                    return;
                }


                Response response = new Response(responseCode, contents);
                // A success whose listener has no completion is logged and dropped; nothing is
                // stored or retried.
                if (((SendFailureListener) sendActionListener).completion == null) {
                    AbxLog.e("completion is null", true);
                    return;
                }

                ((SendFailureListener) sendActionListener).completion.handle(Success.of(response));
            }
        }, eventPackage);


        // The posted request is sent with sendOnce; this method itself does not retry.
        eventSender.sendOnce(task);
    }
}

/*
 * Stores, loads and sends events that have not yet reached the server. Stored events live as one
 * JSON string in the data registry: an array of objects, each holding an eventModels array.
 * saveUnsentEvents writes a single such object and replaces what was there. loadUnsentEvents turns
 * the string back into packages, and flattenEvents merges them into one capped queue. flushEvents
 * clears the store before handing the package to EventSender.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DeleteSyncStatus;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.data.EventPackage;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnsentEventManager {
    public final EventUploadTimer eventObservable;
    public final EventSendService eventSender;
    public final DataRegistry keyValueStore;

    public UnsentEventManager(EventUploadTimer eventObservable, EventSendService eventSender, DataRegistry keyValueStore) {
        this.eventObservable = eventObservable;
        this.eventSender = eventSender;
        this.keyValueStore = keyValueStore;
    }

    /**
     * eventModels를 JSON으로 만들어 keyValueStore에 저장하는 메소드.
     */
    public void saveUnsentEvents(EventPackage eventPackage) {
        JSONArray eventArray = new JSONArray();
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            JSONArray subEventArray = new JSONArray();
            for (EventModel e : eventPackage.eventModels) {
                if (e == null) continue;
                subEventArray.put(e.getJson());
            }
            jsonObj.put("eventModels", subEventArray);

            // There is only one element, so stored text looks like [{"eventModels":[...]}]; if any
            // event fails to convert, nothing is added and [] is stored.
            eventArray.put(jsonObj);
        } catch (JSONException e) {
            AbxLog.e(e, true);
        }

        DataRegistry keyValueStore = this.keyValueStore;
        // The put replaces the previous value, so any events not in this package are no longer
        // stored.
        keyValueStore.put(new TypedParam(DataKey.STRING_UNSENT_EVENTPACKAGES, eventArray.toString(), 5, UnsentEventManager.class.getName(), true));
    }

    /**
     * 전송하지 못한 eventModels 데이터를 불러오는 메소드이다.
     * json형태로 keyValueStore에 저장되어 있기 때문에 String 형태로 데이터를 읽어와 다시 EventModel 객체로 변환한다.
     *
     * @see EventModel
     */
    public Queue<EventPackage> loadUnsentEvents() {
        String json = keyValueStore.getString(DataKey.STRING_UNSENT_EVENTPACKAGES, null);
        // Nothing stored, or the empty string written by flushEvents, yields an empty queue.
        if (CommonUtils.isNullOrEmpty(json)) {
            return new LinkedList<>();
        }

        JSONArray ebJsonArray = null;
        try {
            ebJsonArray = new JSONArray(json);
        } catch (JSONException e) {
            AbxLog.w(e, true);
        }

        // Stored text that cannot be parsed is logged and treated as an empty store.
        if (ebJsonArray == null) {
            return new LinkedList<>();
        }

        Queue<EventPackage> eventPackages = new LinkedList<>();
        try {
            for (int i = 0; i < ebJsonArray.length(); i++) {
                JSONObject array = ebJsonArray.getJSONObject(i);
                Queue<EventModel> buffer = new ConcurrentLinkedQueue<>();

                JSONArray eventArray = null;
                try {
                    eventArray = array.getJSONArray("eventModels");
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                    eventArray = new JSONArray();
                }

                // An object missing eventModels yields an empty package; a bad event inside one
                // drops that whole package, but later packages are still read.
                EventPackage eventPackage = null;
                try {
                    for (int ii = 0; ii < eventArray.length(); ii++) {
                        JSONObject data = eventArray.getJSONObject(ii);
                        EventModel eventModel = EventModel.fromJson(data);
                        buffer.add(eventModel);
                    }

                    eventPackage = new EventPackage(buffer);
                } catch (JSONException e) {
                    AbxLog.e(e, true);
                }

                if (eventPackage != null) eventPackages.offer(eventPackage);
            }
        } catch (Exception e) {
            // Any other failure stops reading and returns the packages gathered so far.
            AbxLog.w(e, true);
        }

        return eventPackages;
    }

    /**
     * 이벤트 패키지를 이벤트 모델 리스트로 Flatten 한다.
     *
     * @param eventPackages 패키지 이벤트
     * @return 이벤트 모델 리스트
     */
    public Queue<EventModel> flattenEvents(Queue<EventPackage> eventPackages) {
        LinkedList<EventModel> events = new LinkedList<>();
        for (EventPackage eventPackage : eventPackages) {
            events.addAll(eventPackage.eventModels);
        }

        // Keeps only the newest 1000 by dropping from the front: 1200 stored events become the
        // last 1000.
        while(events.size()>1000){
            events.poll();
        }

        return events;
    }

    /**
     * eventModels 데이터를 서버에 전송하는 메소드이다.
     */

    public void flushEvents(EventPackage eventPackage, Completion<Result<Response>> completion) {
        DeleteSyncStatus currentStatus = MiscUtils.getDrState(keyValueStore);
        // While the state is INIT_RESTART_NOT_SYNCED nothing is sent and the stored events stay in
        // place.
        if(currentStatus == DeleteSyncStatus.INIT_RESTART_NOT_SYNCED) { //Initializing Restart NOT-SYNCED state
            AbxLog.d("Initializing restart not synced! Cannot send events.",true);
            completion.handle(Error.of("Initializing restart not synced! Cannot send events."));
            return;
        }

        // A missing or empty package is answered locally with 200 and the store is not cleared.
        if (eventPackage == null || CommonUtils.isNullOrEmpty(eventPackage.eventModels)) {
            completion.handle(Success.of(new Response(200, "eventModels is empty")));
            return;
        }

        final DataRegistry keyValueStore = this.keyValueStore;
        // The store is emptied before the request, and SendFailureListener writes the package back
        // on any failure except 413.
        keyValueStore.put(new TypedParam(DataKey.STRING_UNSENT_EVENTPACKAGES, "", 5, UnsentEventManager.class.getName(), true));

        AbxLog.d("flushEventsNotSent() eventModelSize: " + eventPackage.eventModels.size(), true);

        EventSendService eventSender = this.eventSender;
        // The same completion receives either the error from SendFailureListener or the success
        // from EventSender's callback.
        SendFailureListener listener = new SendFailureListener(this, completion);
        ((EventSender) eventSender).send(eventPackage, listener);
    }
}

/*
 * Routes events toward the server. A new event is reported to the app's event listener and merged
 * behind the previously stored unsent events; then everything is either sent at once or stored,
 * depending on whether the first new event is a priority event. Stored events are loaded,
 * flattened, persisted and sent through UnsentEventManager. The handler registers itself with the
 * upload timer in its constructor, and each timer update flushes whatever is stored.
 */
package io.selvedex.sdk.event;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.device.EventClassifier;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.data.EventPackage;
import io.selvedex.sdk.provider.CommonDataProvider;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.LinkedList;
import java.util.Queue;

public class EventHandler implements IObserver<Void> {
    public final UnsentEventManager unsentEventManager;
    public final EventUploadTimer eventObservable;
    public final EventClassifier deviceInfo;

    public EventHandler(EventUploadTimer eventObservable, UnsentEventManager unsentEventManager, EventClassifier deviceInfo) {
        this.unsentEventManager = unsentEventManager;
        this.deviceInfo = deviceInfo;
        this.eventObservable = eventObservable;
        this.eventObservable.addObserver(this);
    }

    /**
     * 하나의 EventModel을 이벤트 리스너에 알리고, 이를 서버에 전송하거나 저장한다.
     *
     * @see EventModel
     */
    public void sendSingleEvent(EventModel eventModel, Completion<Result<Response>> completion) {
        LinkedList<EventModel> buffer = new LinkedList<>();
        buffer.add(eventModel);
        // The listener is told before sending starts, so it sees the event even if sending or
        // storing later fails.
        notifyEventListener(eventModel);
        sendEvents(buffer, completion);
    }

    /**
     * 두 버퍼 ( unsentEventModels -> 저장되어있던 이벤트들, buffer -> 실시간으로 발생하는 이벤트 )를 조합하여 buffers에 쌓는다.
     * 이 중 buffer에서 제일 첫 번째 이벤트가 우선순위 이벤트일 때, 이 이벤트들을 보낸다.
     * 그렇지 않은 경우는 저장한다.
     * completion이 null인 경우에는 빈 completion을 사용한다.
     *
     * @see EventSender#send(EventPackage, EventSendService.SendListener)
     */
    public void sendEvents(Queue<EventModel> buffer, Completion<Result<Response>> completion) {
        if (CommonUtils.isNullOrEmpty(buffer)) {
            AbxLog.d("buffer is null", true);
            return;
        }

        LinkedList<EventModel> buffers = new LinkedList<>();
        Queue<EventPackage> unsentEventPackages = unsentEventManager.loadUnsentEvents();
        Queue<EventModel> unsentEventModels = unsentEventManager.flattenEvents(unsentEventPackages);

        // Stored events go first so the older ones stay ahead of the new ones; flattenEvents has
        // already capped the stored part at 1000, and the new events are added on top.
        buffers.addAll(unsentEventModels);
        buffers.addAll(buffer);

        // Only the first new event decides the path; stored events and any later events in the
        // buffer follow it either way.
        EventModel firstEventModel = buffer.peek();
        if (CommonUtils.isNull(firstEventModel)) {
            AbxLog.d("firstEventModel is null", true);
            return;
        }

        if (deviceInfo.isPriorityEvent(firstEventModel)) {
            if(CommonUtils.isNull(completion)) {
                Completion<Result<Response>> completion2 = result -> {
                };
                unsentEventManager.flushEvents(new EventPackage(buffers), completion2);
            } else {
                unsentEventManager.flushEvents(new EventPackage(buffers), completion);
            }
        } else {
            // A non-priority event writes stored and new events back as one package, overwriting
            // the previous stored value.
            EventPackage eventPackage = new EventPackage(buffers);
            unsentEventManager.saveUnsentEvents(eventPackage);
        }
    }


    /**
     * 이 메소드는 실시간으로 발생하고 있는 이벤트없이 안전하게 EventPackage를 flush한다.
     * 모든 이벤트들을 flush하고, 물론, 이를 보내고 나서도 보내지 못한 이벤트들이 있다면 unsentEventModels에 추가한다.
     *
     * @see SendFailureListener#onFail2(Response, EventPackage)
     */
    public void sendUnsentEvents(Completion<Result<Empty>> completion) {

        // Wraps the caller's completion so it receives an empty success whether the flush
        // succeeded or failed.
        Completion<Result<Response>> simpleCompletion = new Completion<Result<Response>>() {
            @Override
            public void handle(Result<Response> object) {
                completion.handle(Success.empty());
            }
        };

        Queue<EventPackage> eventPackages = unsentEventManager.loadUnsentEvents();
        Queue<EventModel> eventModels = unsentEventManager.flattenEvents(eventPackages);

        // With nothing stored, no request is made and the caller still gets success through the
        // wrapper.
        if (CommonUtils.isNullOrEmpty(eventModels)) {
            Error<Response> responseError = Error.of("unsentEvents is null or empty");
            simpleCompletion.handle(responseError);
            return;
        }

        EventPackage eventPackage = new EventPackage(eventModels);
        // flushEvents clears the stored value before sending; a failed send is saved again through
        // SendFailureListener unless the code is 413.
        unsentEventManager.flushEvents(eventPackage, simpleCompletion);
    }


    //저장되어 있는 unsent 이벤트들을 전송한다.
    public void flushUnsentEvents() {
        sendUnsentEvents(result -> {
        });
    }

    @Override
    public void update(Void object) {
        // Called when the upload timer notifies its observers; stored events are flushed with a
        // no-op completion.
        flushUnsentEvents();
    }

    public final void notifyEventListener(EventModel e) {
        SelveDexRm.EventListener eventListener = SelveDexRm.getEventListener();
        if (CommonUtils.isNull(eventListener)) {
            return;
        }

        if(isInternalEvent(e)) {
            return;
        }

        // Reads the store, context and device collector of the EventSender to build the common
        // info handed to the listener with the event.
        EventSender eventSender = (EventSender) unsentEventManager.eventSender;
        CommonInfo commonInfo = new CommonDataProvider(eventSender.keyValueStore, eventSender.context, eventSender.referrer).buildCommonModel();
        eventListener.onEvent(new EventData(e, commonInfo));
    }

    public final boolean isInternalEvent(EventModel e) {
        if (CommonUtils.isNull(e)) {
            return false;
        }

        if(CommonUtils.isNullOrEmpty(e.eventName)) {
            return false;
        }

        // The abx: prefix is stripped first, so both "set_push" and "abx:set_push" count as
        // internal and are kept from the listener.
        String eventName = e.eventName.replace("abx:", "");
        if("set_push".equals(eventName)) {
            return true;
        } else if("adid_changed".equals(eventName)) {
            return true;
        }

        return false;
    }
}

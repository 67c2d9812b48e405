/*
 * Acts as the active-state implementation of the SDK's public API: almost every call casts
 * mediator to RepositoryImpl and container to ServiceContainer, then forwards to their stores,
 * event handler and request builders. Login and logout rewrite the locally stored user id and user
 * properties before building and sending a single login or logout event, then pick an in-app
 * message keyed by the event name. onPause schedules end_session 60 seconds ahead; an onResume
 * that finds that timer still pending cancels it so the session goes on, and otherwise closes any
 * unfinished session and starts a first_open, deeplink_open, push_open or basic_open session,
 * first migrating v1 storage when a v1 database exists. The instance also observes the session
 * tracker, deeplink handler and daily-first-open timer, and logs every event they publish through
 * update.
 */
package io.selvedex.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.push.notification.AbxPushReceiver;

import io.selvedex.sdk.autoevent.DailyFirstOpenTask;
import io.selvedex.sdk.autoevent.DailyFirstOpenTimer;
import io.selvedex.sdk.autoevent.DeeplinkHandler;
import io.selvedex.sdk.autoevent.DeferredDeeplinkTask;
import io.selvedex.sdk.autoevent.IdentityStore;
import io.selvedex.sdk.autoevent.SessionAutoEventTask;
import io.selvedex.sdk.autoevent.SessionTracker;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.data.EventPackage;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.AttributionModel;
import io.selvedex.sdk.domain.model.CiProfileModel;
import io.selvedex.sdk.domain.model.DataRequest;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.MapDataModel;
import io.selvedex.sdk.domain.model.PropertyUpdateBuilder;
import io.selvedex.sdk.domain.model.Response;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Result2;
import io.selvedex.sdk.domain.model.SelfServeInAppMessage;
import io.selvedex.sdk.domain.model.SubscriptionPropertiesModel;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.domain.model.SubscriptionStatusModel;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.EventHandler;
import io.selvedex.sdk.event.EventUploadTimer;
import io.selvedex.sdk.event.InstallReferrerTracker;
import io.selvedex.sdk.event.PeriodicFlushTask;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.event.UnsentEventManager;
import io.selvedex.sdk.event.StringNotifier;
import io.selvedex.sdk.helper.Base64Codec;
import io.selvedex.sdk.helper.IoUtils;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.storage.V1Database;
import io.selvedex.sdk.storage.V1Migrator;
import io.selvedex.sdk.network.Request;
import io.selvedex.sdk.network.RequestSender;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.provider.RestartEventProvider;
import io.selvedex.sdk.registry.AttributionDataCallbackAdapter;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.registry.DeleteUserDataCallback;
import io.selvedex.sdk.registry.InAppMessageCompletion;
import io.selvedex.sdk.registry.RepositoryImpl;
import io.selvedex.sdk.registry.RestartSdkCallback;
import io.selvedex.sdk.registry.SetCiProfileCallbackAdapter;
import io.selvedex.sdk.registry.SetSubscriptionStatusCallbackAdapter;
import io.selvedex.sdk.registry.SubscriptionStatusCallbackAdapter;
import io.selvedex.sdk.registry.UdpSender;
import io.selvedex.sdk.task.CompletionTask;
import io.selvedex.sdk.ui.inappmessage.InAppMessageRepository;
import io.selvedex.sdk.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SelveDex API를 통해 서버와 커뮤니케이션을 출발시키는 뷰 겸 컨트롤러 입니다.
 */
public class SdkFacade implements SelveDexApi, IObserver {

    /**
     * The methods here cast this to RepositoryImpl, so any other AppComponents implementation
     * would fail with ClassCastException on first use.
     */
    public AppComponents mediator;
    /**
     * Cast to ServiceContainer wherever it is used, starting in the constructor; any other
     * Component type throws there.
     */
    public Component container;
    /**
     * Session tracker taken from the container; onResume and onPause read and replace its timer,
     * timestamps and session state, and update receives the events it publishes.
     */
    public SessionTracker session;
    /**
     * Deeplink handler from the container that receives the links passed through deeplink and
     * deeplinkWithIntent.
     */
    public DeeplinkHandler userTracker;
    /**
     * Holder whose weak timer and task references onResume fills when it schedules the
     * daily-first-open task.
     */
    public DailyFirstOpenTimer sessionTimerHolder;
    /**
     * Context taken from the container in the constructor; onPause uses it for the network check.
     */
    public Context context;

    /**
     * Registers this facade as observer on the three container objects so their events reach
     * update and get logged, then runs a CompletionTask on the mediator only when the network is
     * up.
     */
    public SdkFacade(Component container, AppComponents mediator) {
        this.container = container;
        this.mediator = mediator;
        ServiceContainer serviceContainer = (ServiceContainer) container;
        session = serviceContainer.getEventTracker();
        session.addObserver(this);

        userTracker = serviceContainer.getEventPublisher();
        userTracker.addObserver(this);

        sessionTimerHolder = serviceContainer.getEventFlusher();
        sessionTimerHolder.addObserver(this);

        context = serviceContainer.getContext();
        if (MiscUtils.isNetworkConnected(context)) {
            new CompletionTask(mediator).execute();
        }
    }

    @Override
    public void initialize(Context context, String appKey, String secretKey, Result2<String> callback) {
        // The SDK is already active, so the call is ignored but still reported to the caller as
        // SUCCESS.
        String message = String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "Active", "initialize");
        AbxLog.w(message, true);
        callback.onResult(Result2.ResultCode.SUCCESS,
                String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "Active", "initialize"));
    }

    /**
     * fetch install referrer.
     */
    @Override
    public void fetchInstallReferrer() {
        InstallReferrerTracker installReferrerTracker = new InstallReferrerTracker(((ServiceContainer) container).context, container);
        // Nothing is fetched when a referrer is already stored; otherwise the completed flag is
        // cleared before the asynchronous fetch begins, and the callback below finishes the work.
        if (installReferrerTracker.isReferrerEmpty()) {
            installReferrerTracker.setReferrerCompleted(false);
            installReferrerTracker.fetchReferrer(new InstallReferrerTracker.ReferrerCallback() {
                @Override
                public void onReferrerFetched(HashMap<String, Object> params, InstallReferrerTracker referrerTracker) {
                    AbxLog.d("getInstallReferrer success: " + params.toString(), true);

                    // The referrer connection is closed as soon as data arrives, then the
                    // controller, reached through the container's listener cast to SdkController,
                    // processes its queue.
                    referrerTracker.disconnect();

                    ((SdkController) ((ServiceContainer) container).listener).processQueue();
                }
            });
        }
    }

    @Override
    public void saveUserProperty(PropertyUpdateBuilder userProperty) {
        // 유저 프로퍼티가 업데이트 되었다면, user_property_changed 이벤트 보내기
        if (saveUserPropertyWithoutEvent(userProperty)) {
            // The auto event is logged only when updateProperties reported a change; an update
            // that changes nothing sends no event.
            TrackedEvent autoEvent = new TrackedEvent("abx", "user_property_changed", null, 0, 0);
            ((RepositoryImpl) this.mediator).logEvent(autoEvent);
        }
    }

    @Override
    public Boolean saveUserPropertyWithoutEvent(PropertyUpdateBuilder userProperty) {
        // Returns the Boolean from updateProperties as is and never logs user_property_changed,
        // unlike saveUserProperty.
        return ((RepositoryImpl) mediator).apiProvider.updateProperties(userProperty);
    }

    /**
     * Clears the stored properties without logging any event.
     */
    @Override
    public void clearUserProperty() {
        ((RepositoryImpl) mediator).apiProvider.clearProperties();
    }

    /**
     * Always answers with Success, carrying an empty string when no properties exist, neither user
     * id key exists, or the chosen value is empty; a non-empty abx:user_id wins over user_id.
     */
    @Override
    public void getUserId(final Completion<Result<String>> completion) {
        // 유저 아이디 값 획득
        String userId = "";

        RepositoryImpl repo = (RepositoryImpl) mediator;
        MapDataModel properties = ((SdkController) ((ServiceContainer) repo.component).listener).getCurrentUserPropertyModel();
        if (CommonUtils.isNullOrEmpty(properties.properties)) {
            AbxLog.d("userProperty is empty or null", false);
            completion.handle(Success.of(userId));
            return;
        }
        if (!properties.properties.containsKey("abx:user_id") && !properties.properties.containsKey("user_id")) {
            AbxLog.d("userProperty doesn't has user_id", false);
            completion.handle(Success.of(userId));
            return;
        }
        // substring(7) drops the first seven characters, the length of a "string:" type prefix, so
        // a stored "string:alice" yields "alice".
        if (!CommonUtils.isNullOrEmpty((String) properties.properties.get("abx:user_id"))) {
            userId = ((String) properties.properties.get("abx:user_id")).substring(7);
        } else {
            // Reached when abx:user_id is missing or empty; user_id gets its own empty check
            // because substring(7) on an empty value would throw.
            userId = (String) properties.properties.get("user_id");
            if (CommonUtils.isNullOrEmpty(userId)) {
                AbxLog.d("user_id is null or empty", false);
                completion.handle(Success.of(userId));
                return;
            }
            userId = userId.substring(7);
        }
        completion.handle(Success.of(userId));
    }

    /**
     * Checks the event filter, rewrites local user state, checks the event blocker, then sends one
     * login event and chooses an in-app message; each failure path hands an Error to completion
     * when completion is not null.
     */
    @Override
    public void login(String userId, Completion<Result<Response>> completion) {
        RepositoryImpl repo = (RepositoryImpl) this.mediator;

        // login 이벤트를 생성
        TrackedEvent loginEvent = new TrackedEvent("abx", "login", null, 0, 0);

        // login 이벤트가 차단된 이벤트인지를 확인
        if (repo.eventFilter.isEventBlocked(loginEvent.action, loginEvent.namespace)) {
            if (CommonUtils.notNull(completion))
                completion.handle(Error.of("event is blocked"));
            return;
        }

        Map<String, Object> loginEventParam = new HashMap<>();

        // 이전에 로그인한 user id와 같은지 판단
        boolean isSameUser = repo.isUserIdMatched(userId);

        // 이전 유저 아이디가 있는데 현재 유저 아이디와 다르다면 이전 유저의 유저 프로퍼티는 다 지워줌
        if (!CommonUtils.isNullOrEmpty(repo.getUserId()) && !isSameUser) {
            // Properties are cleared only when a different user id was already stored; a first
            // login with no stored id keeps the existing properties.
            repo.apiProvider.clearProperties();
        }

        CommonUtils.FixType type = CommonUtils.FixType.PREFIX;
        // is_user_id_changed is the negation of isSameUser, converted with the same PREFIX
        // data-type rule used for the property values below.
        loginEventParam.put("abx:is_user_id_changed", CommonUtils.getParseValueWithDataType(isSameUser ? false : true, type));

        // login 이벤트의 파라미터로 이벤트를 설정
        loginEvent.params = loginEventParam;

        // setUserId 명령 실행
        SelveDexRm.UserProperties userProperties = new SelveDexRm.UserProperties();
        // Only the abx:user_id attribute is set, so the loop below adds at most this one key.
        userProperties.setAttrs("abx:user_id", userId);

        JSONObject saveProperties = userProperties.propertiesJson;

        // 유저 프로퍼티 업데이트를 위한 빌더 생성
        PropertyUpdateBuilder propertyUpdateBuilder = new PropertyUpdateBuilder();

        // 현재 유저 프로퍼티 값들 얻기
        ServiceContainer serviceContainer = (ServiceContainer) repo.component;
        MapDataModel currentUserPropertyModel = ((SdkController) serviceContainer.listener).getCurrentUserPropertyModel();

        // 유저 프로퍼티 파싱 및 truncate 진행
        JSONObject addRequestedProperties = CommonUtils.parseValueWithDataType(
                CommonUtils.truncate(saveProperties, serviceContainer.config.getMaxPropertyKeys()), type);

        Iterator<String> iterator = addRequestedProperties.keys();
        // Counting starts at the number of properties already stored, so the limit covers old and
        // new keys together: with a maximum of 100 and 99 stored, one key fits; with 100 stored,
        // the loop logs the limit and stops.
        int propertyCount = currentUserPropertyModel.properties.size();

        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                // 등록할 수 있는 카운트가 아직 남아 있을 경우
                if (propertyCount < serviceContainer.config.getMaxPropertyKeys()) {
                    propertyUpdateBuilder.set(key, addRequestedProperties.get(key));
                    propertyCount++;
                } else {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + serviceContainer.config.getMaxPropertyKeys(), true);
                    break;
                }
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }
        // Properties are written before the user id itself is stored under STRING_USER_ID.
        repo.apiProvider.updateProperties(propertyUpdateBuilder);
        // The raw user id, without any type prefix, goes to STRING_USER_ID; logout later writes an
        // empty string to the same key.
        repo.storage.put(new TypedParam(DataKey.STRING_USER_ID, userId, 5, SdkFacade.class.getName(), true));

        // login 이벤트가 차단된 이벤트인지를 확인
        if (repo.eventBlocker.isEventBlocked(loginEvent)) {
            // Reached when eventBlocker rejects the whole event; the user id and properties were
            // already saved above, so only the send is skipped.
            if (CommonUtils.notNull(completion))
                completion.handle(Error.of("event is blocked"));

            return;
        }

        // login 이벤트를 서버에 전송
        EventModel eventModel = repo.createEventModel(loginEvent);

        // createEventModel can return null; the login event is then dropped and completion gets an
        // Error.
        if (eventModel == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("repositoryImpl::logEvent error!! eventModel is null"));
            }
            return;
        }

        // 이벤트 발송
        EventHandler eventHandler = ((ServiceContainer) repo.component).eventHandler;
        // Without the container's event handler nothing is sent and completion gets an Error.
        if (CommonUtils.isNull(eventHandler)) {
            AbxLog.e("eventBuffer is null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("eventBuffer is null"));
            }
            return;
        }

        // The login event is sent by itself through sendSingleEvent, which takes the completion;
        // its id then becomes STRING_PREV_ID, which logSameEventWithPaging reads as the previous
        // event id.
        eventHandler.sendSingleEvent(eventModel, completion);
        repo.storage.put(new TypedParam(DataKey.STRING_PREV_ID, loginEvent.eventId, 5, RepositoryImpl.class.getName(), true));

        Context context = ((ServiceContainer) repo.component).context;
        if (CommonUtils.isNull(context)) {
            AbxLog.e("context is null", true);
            return;
        }
        if (!MiscUtils.isNetworkConnected(context) && !repo.sessionState.isForeground.get() && loginEvent.action.equals("end_session")) {
            // 이 경우에 대한 별도 처리는 없음
        }

        // 인앱 메시지 오픈
        boolean isAutoEvent = true;

        // Key for the login event name, used to look up an in-app message triggered by login.
        String userLoginEvent = repo.buildKey("abx", "login");

        // For a different user, the message keyed to user_property_changed is opened, that event
        // is logged, and in-app messages are fetched again with InAppMessageCompletion carrying
        // the login key; the login-keyed lookup below is then skipped.
        if (!isSameUser) {
            // user_property_changed event send
            String avoidDuplicateInAppMessageEventId = repo.buildKey("abx", "user_property_changed");
            DfnInAppMessage message = InAppMessageManager.SingletonHolder.INSTANCE.getInAppMessageByEventName(avoidDuplicateInAppMessageEventId);
            if (CommonUtils.notNull(message)) {
                SelveDexRm.openInAppMessage(message.getCampaignId(), null);
            }

            TrackedEvent event = new TrackedEvent("abx", "user_property_changed", null, 0, 0);
            repo.logEvent(event);
            repo.fetchInAppMessage(isAutoEvent, new InAppMessageCompletion(repo, userLoginEvent));
            return;
        }

        // login event sent
        DfnInAppMessage message = InAppMessageManager.SingletonHolder.INSTANCE.getInAppMessageByEventName(userLoginEvent);
        // Same user: only a message keyed to the login event, if one exists, is opened.
        if (CommonUtils.notNull(message)) {
            SelveDexRm.openInAppMessage(message.getCampaignId(), null);
        }
    }

    /**
     * Wipes local user data before the second block check, so a blocked logout still logs the user
     * out locally; completion gets an Error on the failure paths here and is otherwise handed to
     * sendSingleEvent.
     */
    @Override
    public void logout(Completion<Result<Response>> completion) {
        RepositoryImpl repo = (RepositoryImpl) this.mediator;

        // logout 이벤트를 생성
        TrackedEvent logoutEvent = new TrackedEvent("abx", "logout", null, 0, 0);

        // logout 이벤트가 차단된 이벤트인지를 확인
        if (repo.eventFilter.isEventBlocked(logoutEvent.action, logoutEvent.namespace)) {
            if (CommonUtils.notNull(completion))
                completion.handle(Error.of("event is blocked"));

            return;
        }

        // logout 명령 실행

        boolean isLogin = false;    // 이전 userId 기록이 있으면 true, 없으면 false
        // isLogin and isUserChanged are always set together, so is_user_id_changed ends up true
        // exactly when a previous user id was stored.
        boolean isUserChanged = false; // 이전 userId 기록이 있으면 true
        String prevUserId;

        // Read before the id is cleared below so it can go into abx:prev_user_id; it is null or
        // empty when nobody was logged in.
        prevUserId = repo.getUserId();

        // 이전에 로그인한 유저가 있는 경우
        if (!CommonUtils.isNullOrEmpty(prevUserId)) {
            isLogin = true;
            isUserChanged = true;
        }

        // logout 이벤트 파라미터 생성
        // is_user_id_changed는 이전 유저가 있을 때 true, prev_user_id에는 이전 유저의 user id가 대입 됨
        JSONObject logoutEventJsonParams = new JSONObject();
        try {
            logoutEventJsonParams.put("abx:is_user_id_changed", isLogin && isUserChanged)
                    .put("abx:prev_user_id", prevUserId);
        } catch (JSONException e) {
            AbxLog.e("parsing error: ", e, true);
        }
        // Params go through the PREFIX type conversion and are turned into a map, the form
        // TrackedEvent.params holds.
        logoutEvent.params = CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(logoutEventJsonParams, CommonUtils.FixType.PREFIX));

        // logout 이벤트가 발생하는 시점에 현재 유저에 대한 정보를 삭제
        repo.apiProvider.clearProperties();
        // An empty string, not null, marks the logged-out state under STRING_USER_ID, which
        // getUserId-style checks treat as no user.
        repo.storage.put(new TypedParam(DataKey.STRING_USER_ID, "", 5, SdkFacade.class.getName(), true));
        // Action history is cleared asynchronously, so the clear may still be running when the
        // logout event is sent.
        repo.clearAllActionHistoryAsync();

        // 유저의 인앱 메시지 데이터 삭제
        InAppMessageRepository inAppMessageDao = repo.inAppMessageDao;
        // A missing in-app DAO only logs a warning; logout carries on.
        if (inAppMessageDao == null) {
            AbxLog.w("inAppMessageDAO is null", false);
        } else {
            try {
                AbxLog.w("deleteAllUserInAppMessageDBContents", false);
                inAppMessageDao.deleteAllUserInAppMessages();
                inAppMessageDao.deleteAllUserTriggers();
                inAppMessageDao.deleteAllUserAvailableTimes();
                // The stored expiry minutes go to 0 and the checksum to null along with the
                // deleted user rows; a failure anywhere in this block is logged and logout goes
                // on.
                inAppMessageDao.tracker.put(new TypedParam(DataKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY,
                        Integer.valueOf(0), 5, InAppMessageRepository.class.getName(), true));
                inAppMessageDao.tracker.put(new TypedParam(DataKey.STRING_IN_APP_MESSAGE_CHECKSUM, null, 5,
                        InAppMessageRepository.class.getName(), true));
            } catch (Exception e) {
                AbxLog.e(e, true);
            }
        }

        // The logout-triggered in-app message is opened before the block check, so it appears even
        // when the logout event itself is blocked.
        String avoidDuplicateInAppMessageEventId = repo.buildKey("abx", "logout");
        DfnInAppMessage message = InAppMessageManager.SingletonHolder.INSTANCE.getInAppMessageByEventName(avoidDuplicateInAppMessageEventId);
        if (CommonUtils.notNull(message)) {
            SelveDexRm.openInAppMessage(message.getCampaignId(), null);
        }

        // logout 이벤트가 차단된 이벤트인지를 확인
        if (repo.eventBlocker.isEventBlocked(logoutEvent)) {
            if (CommonUtils.notNull(completion))
                completion.handle(Error.of("event is blocked"));
            return;
        }

        // logout 이벤트를 서버에 전송
        // 이벤트 생성
        EventModel eventModel = repo.createEventModel(logoutEvent);

        if (eventModel == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("repositoryImpl::logEvent error!! eventModel is null"));
            }
            return;
        }

        // 이벤트 발송
        EventHandler eventHandler = ((ServiceContainer) repo.component).eventHandler;
        if (CommonUtils.isNull(eventHandler)) {
            AbxLog.e("eventBuffer is null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("eventBuffer is null"));
            }
            return;
        }
        // Sent alone with completion; its event id then becomes STRING_PREV_ID for the next event.
        eventHandler.sendSingleEvent(eventModel, completion);
        repo.storage.put(new TypedParam(DataKey.STRING_PREV_ID, logoutEvent.eventId, 5, RepositoryImpl.class.getName(), true));

        Context context = ((ServiceContainer) repo.component).context;
        if (CommonUtils.isNull(context)) {
            AbxLog.e("context is null", true);
            return;
        }
        if (!MiscUtils.isNetworkConnected(context) && !repo.sessionState.isForeground.get() && logoutEvent.action.equals("end_session")) {
            // 이 경우에 대한 별도 처리는 없음
        }
    }

    /**
     * Forwards unchanged to RepositoryImpl.logEvent, the same path that update and
     * saveUserProperty use.
     */
    @Override
    public void logEvent(TrackedEvent event) {
        ((RepositoryImpl) this.mediator).logEvent(event);
    }

    /**
     * @param action Event Name
     * @param namespace Event namespace
     * @param paramList Same action, Multiple JSONObject.
     */
    @Override
    public void logSameEventWithPaging(String action, String namespace, List<JSONObject> paramList) {
        // Builds one event per JSONObject, all sharing a single id, previous id, sent time and
        // order numbers, adds an abx:page index starting at 1, and sends them in pages sized by
        // the upload timer's defaultIntervalSeconds.
        RepositoryImpl repo = (RepositoryImpl) this.mediator;
        // A filtered event returns before any in-app message or send.
        if (repo.eventFilter.isEventBlocked(action, namespace)) {
            return;
        }
        String actionId = repo.buildKey(namespace, action);

        InAppMessageManager iamManager = InAppMessageManager.SingletonHolder.INSTANCE;
        // When in-app messages are active, one is chosen before sampling is checked: by event name
        // alone for an empty list, otherwise the first param whose attributes match; show is
        // called even when the choice is null.
        if (iamManager.isInAppMessageActive()) {
            DfnInAppMessage message;
            if (CommonUtils.isNullOrEmpty(paramList)) {
                message = iamManager.getInAppMessageByEventName(actionId);
            } else if (!iamManager.canShowInAppMessage()) {
                message = null;
            } else if (CommonUtils.isNull(iamManager.getActivity())) {
                AbxLog.d("getInAppMessageByEventNameWithParamList activity is null", true);
                message = null;
            } else if (!CommonUtils.isNull(iamManager.factory)) {
                InAppMessageRepository inAppMessageDao = iamManager.getViewFactory();
                DfnInAppMessage foundMessage = null;
                // 파라미터 중 처음으로 매칭되는 인앱 메시지를 사용
                for (JSONObject param : paramList) {
                    // A lookup that throws is logged and the loop moves on to the next param.
                    try {
                        foundMessage = inAppMessageDao.getInAppMessageByEventAttr(actionId, param);
                    } catch (Exception e) {
                        AbxLog.w(e, true);
                    }
                    if (CommonUtils.notNull(foundMessage)) {
                        break;
                    }
                }
                message = foundMessage;
            } else {
                AbxLog.d("factory is null", true);
                message = null;
            }
            iamManager.show(message, null, false);
        }

        // Sampling is tested after the in-app step, so a sampled-out event can still show a
        // message but is never stored or sent.
        if (repo.eventBlocker.isBlockedBySampling(namespace + ":" + action)) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // One uuid, one sent time and one pair of order numbers serve every entry, and the order
        // counters advance once for the whole batch, not once per event.
        String uuid = CommonUtils.randomUUIDWithCurrentTime(currentTime);
        String sentTime = CommonUtils.getCurrentUTCInDBFormat(currentTime);
        String previousEventId = repo.storage.getString(DataKey.STRING_PREV_ID, null);
        long sessionOrderNo = repo.storage.increment(DataKey.LONG_SESSION_ORDER_NO);
        long eventOrderNo = repo.storage.increment(DataKey.LONG_EVENT_ORDER_NO);

        // Page numbers start at 1 and are written into each param as a string through the PREFIX
        // conversion; the caller's JSONObjects are changed in place.
        int orderOfPaging = 1;
        List<EventModel> eventModelList = new ArrayList<>();
        for (JSONObject param : paramList) {
            try {
                JSONObject pagingObject = new JSONObject();
                pagingObject.put("abx:page", orderOfPaging);
                param.put("abx:page", CommonUtils.parseValueWithDataType(pagingObject, CommonUtils.FixType.PREFIX).getString("abx:page"));
            } catch (JSONException e) {
                AbxLog.e(e, true);
            }
            EventModel eventModel = repo.createEventModel(new TrackedEvent(
                    uuid, previousEventId, namespace, action, CommonUtils.getMapFromJSONObject(param), 0, 0, sessionOrderNo, eventOrderNo, sentTime)
            );
            // A null model aborts the whole batch: nothing is sent and STRING_PREV_ID stays as it
            // was.
            if (eventModel == null) {
                AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
                return;
            }
            eventModelList.add(eventModel);
            orderOfPaging++;
        }

        // 페이지 단위로 나누어 전송
        EventHandler eventHandler = repo.eventLogger;
        // The upload timer's defaultIntervalSeconds serves as the page size; with 25 events and 10
        // per page, pageCount is 3 and lastPageSize 5, giving pages of 10, 10 and 5.
        int pageSize = eventHandler.eventObservable.defaultIntervalSeconds;
        int pageCount = eventModelList.size() / pageSize + 1;
        int lastPageSize = eventModelList.size() % pageSize;
        for (int page = 0; page < pageCount; page++) {
            LinkedList<EventModel> pagedEvents = new LinkedList<>();
            // The last page takes the remainder and earlier pages a full pageSize; each event goes
            // to notifyEventListener before its page is sent without a completion.
            if (page == pageCount - 1) {
                for (int i = 0; i < lastPageSize; i++) {
                    EventModel eventModel = eventModelList.get(page * pageSize + i);
                    pagedEvents.add(eventModel);
                    eventHandler.notifyEventListener(eventModel);
                }
                eventHandler.sendEvents(pagedEvents, null);
            } else {
                for (int i = 0; i < pageSize; i++) {
                    EventModel eventModel = eventModelList.get(page * pageSize + i);
                    pagedEvents.add(eventModel);
                    eventHandler.notifyEventListener(eventModel);
                }
                eventHandler.sendEvents(pagedEvents, null);
            }
        }
        // The shared uuid becomes the previous id for whatever event is logged next.
        repo.storage.put(new TypedParam(DataKey.STRING_PREV_ID, uuid, 5, RepositoryImpl.class.getName(), true));
    }

    /**
     * Try to send all of stored events.
     */
    @Override
    public void flushAllEvents(Completion<Result<Empty>> completion) {
        // Sends every stored unsent event; completion is passed straight to sendUnsentEvents.
        EventHandler loadEventLogger = ((RepositoryImpl) mediator).eventLogger;
        loadEventLogger.sendUnsentEvents(completion);
    }

    /**
     * Try to upload stored events once enough of them are queued.
     */
    @Override
    public void runOnIdleTime() {
        // Loads the stored unsent events, returns when there are none, starts the upload timer,
        // and runs one flush right away when at least defaultIntervalSeconds events are queued:
        // with that value at 30, 45 queued events flush now and 10 wait for the timer.
        RepositoryImpl repo = (RepositoryImpl) mediator;

        final UnsentEventManager eventLogger = repo.eventLogger.unsentEventManager;
        final PeriodicFlushTask flushTask = new PeriodicFlushTask(eventLogger);

        final EventUploadTimer eventUploadTimer = eventLogger.eventObservable;
        final Queue eventQueue = eventLogger.flattenEvents(eventLogger.loadUnsentEvents());
        final String timerId = UUID.randomUUID().toString();

        if (CommonUtils.isNullOrEmpty(eventQueue))
            return;

        AbxLog.d("EventQueue size : " + eventQueue.size(), true);
        eventUploadTimer.startTimer();

        if (CommonUtils.isNullOrEmpty(eventQueue)) {
            AbxLog.d("packageQueue.eventModels is null or empty", true);
            return;
        }

        if (eventQueue.size() >= eventUploadTimer.defaultIntervalSeconds) {
            AbxLog.d("Trying to upload " + eventUploadTimer.defaultIntervalSeconds + " events.", true);
            flushTask.run();
        }
    }

    @Override
    public void onResume(Activity activity) {
        // session.platform is treated as a RepositoryImpl; its storage holds the S3 config values
        // read below.
        RepositoryImpl platform = (RepositoryImpl) session.platform;
        long broadbandActive = platform.storage.getLong(DataKey.LONG_S3_CONFIG_SK_BROADBAND_ATTRIBUTION_ACTIVE, 0L);

        // The UDP ping runs only when the stored flag is exactly 1, the stored network is wifi and
        // a GAID is stored.
        if (broadbandActive != 1L) {
            AbxLog.d("LONG_S3_CONFIG_SK_BROADBAND_ATTRIBUTION_ACTIVE is " + broadbandActive, true);
        } else {
            String gaid;
            if ("wifi".equals(platform.storage.getString(DataKey.STRING_NETWORK, null)) &&
                    !CommonUtils.isNullOrEmpty(gaid = platform.storage.getString(DataKey.STRING_GAID, null))
                    ) {

                String ip = null;
                int port = -1;

                // 앞 12자리는 IP, 뒤 5자리는 포트
                String ipPortStr = platform.storage.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "23919300801006000");
                if (ipPortStr != null && ipPortStr.length() == 17) {
                    String tmpIp = ipPortStr.substring(0, 12);
                    ip = "";
                    // Each 3-character group gets a trailing dot, so 000111222333 becomes
                    // 000.111.222.333. and the cut to 15 characters removes the final dot.
                    for (int i = 0; i < tmpIp.length(); i = i + 3) {
                        ip = ip + tmpIp.substring(i, i + 3) + ".";
                    }

                    ip = ip.substring(0, 15);
                }

                if (ipPortStr != null && ipPortStr.length() == 17) {
                    String tmpPort = ipPortStr.substring(12, 17);

                    // Only one leading zero is dropped before parsing: 08080 becomes 8080, while
                    // 00080 becomes 0080 and parses to 80.
                    if (tmpPort.charAt(0) == '0') {
                        tmpPort = tmpPort.substring(1, 5);
                    }
                    port = Integer.parseInt(tmpPort);
                }

                platform.storage.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 300);
                int pingVersion = platform.storage.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, 1);

                StringBuilder sb = new StringBuilder();
                // Fixed key/value text that is Base64-encoded before it is packed.
                sb.append("\"os\":").append("\"").append("0").append("\"").append(",").append("\"ccode\":").append("\"").append("C03000").append("\"");

                String base64Contents = Base64Codec.encode(sb.toString());

                StringBuilder packet = new StringBuilder();
                // Packet layout: ping version zero-padded to 4 digits, the GAID, the Base64 length
                // zero-padded to 4 digits, then the Base64 text; version 1 with 40 Base64
                // characters gives 0001, the GAID, 0040, then the text.
                packet.append(String.format("%04d", pingVersion)).append(gaid).append(String.format("%04d", base64Contents.length())).append(base64Contents);

                // Sending runs on a new thread so the network call stays off the thread that
                // called onResume.
                Runnable client = new UdpSender(platform, ip, packet.toString(), port);
                new Thread(client).start();
            }
        }

        // Push handling reads campaign fields from the abx:gf:fcm extra, rebroadcasts the intent
        // to AbxPushReceiver, asks the session whether the open carries data, then strips the push
        // extras.
        boolean isPushOpen = session.isPushOpened(activity);
        boolean isPushOpenWithData = false;
        Map<String, Object> pushData = new HashMap<>();

        if (isPushOpen) {
            // parsing Remote Data
            Intent intent = activity.getIntent();
            pushData = new HashMap<>();

            if (intent == null) {
                AbxLog.i("intent is null", true);
            } else if (intent.getExtras() == null) {
                AbxLog.i("intent extras is null", true);
            } else {
                String remoteData = intent.getExtras().getString("abx:gf:fcm");

                if (CommonUtils.isNullOrEmpty(remoteData)) {
                    AbxLog.i("PUSH_REMOTE_DATA is null or empty", true);
                } else {
                    // Missing fields keep these defaults, empty strings and revision -1; malformed
                    // JSON skips building pushData, which stays an empty map.
                    String campaignId = "", stepId = "", cycleTime = "";
                    int campaignRevisionNo = -1;
                    boolean isParsed = true;
                    try {
                        JSONObject rootObj = new JSONObject(remoteData);
                        if (rootObj.has("abx:gf:campaign_id")) {
                            campaignId = rootObj.getString("abx:gf:campaign_id");
                        }
                        if (rootObj.has("abx:gf:cycle_time")) {
                            cycleTime = rootObj.getString("abx:gf:cycle_time");
                        }
                        if (rootObj.has("abx:gf:step_id")) {
                            stepId = rootObj.getString("abx:gf:step_id");
                        }
                        if (rootObj.has("abx:gf:campaign_revision_no")) {
                            campaignRevisionNo = rootObj.getInt("abx:gf:campaign_revision_no");
                        }
                    } catch (JSONException e) {
                        AbxLog.e(e, true);
                        isParsed = false;
                    }

                    if (isParsed) {
                        JSONObject pushRef = new JSONObject();
                        try {
                            pushRef.put("abx:gf:campaign_id", campaignId).put("abx:gf:step_id", stepId).put("abx:gf:campaign_revision_no", campaignRevisionNo)
                                    .put("abx:gf:cycle_time", cycleTime);
                            pushData = CommonUtils.getMapFromJSONObject(pushRef);
                        } catch (JSONException e) {
                            AbxLog.e(e, true);
                        }
                    }
                }
            }

            // The activity's own intent is retargeted to AbxPushReceiver, keeping its action, and
            // broadcast.
            Intent pushIntent = activity.getIntent();
            String action = pushIntent.getAction();
            pushIntent.setClass(activity.getApplicationContext(), AbxPushReceiver.class);
            pushIntent.setAction(action);
            activity.sendBroadcast(pushIntent);
            AbxLog.i("broadcast to AbxPushReceiver", true);

            isPushOpenWithData = session.isPushOpenedWithData(activity, pushData);

            // Push Open Intent 제거
            Intent clearIntent = activity.getIntent();
            // The push extras are removed and the intent set back, so a later resume with the same
            // intent finds no abx:gf:fcm data to parse.
            clearIntent.removeExtra("abx:gf:fcm");
            clearIntent.removeExtra("bigPushProperties");
            clearIntent.removeExtra("bigPictureProperties");
            activity.setIntent(clearIntent);
        }

        // A non-null timer means onPause's end_session task is still pending, so the app came back
        // within 60 seconds; stopping it keeps the current session without a new start event.
        if (session.timer != null) {
            session.stopTimer();

            // Push Open Intent 제거
            if (isPushOpen) {
                Intent intent = activity.getIntent();
                intent.removeExtra("abx:gf:fcm");
                intent.removeExtra("bigPushProperties");
                intent.removeExtra("bigPictureProperties");
                activity.setIntent(intent);
            }

            AbxLog.d("timer is not null", true);
        } else if (session.sessionState.isSessionStarted.get()) {
            // 이미 세션이 시작된 경우
            AbxLog.d("isSessionStarted", true);
        } else {
            // 세션이 안끝났을 시에 세션 종료이벤트와 함께 세션 종료에 대한 로직 수행
            if (!CommonUtils.isNullOrEmpty(session.lastCreatedSessionId) && !session.lastCreatedSessionId.equals(session.lastEndSessionId)) {
                // An earlier session that never got its end_session is closed first with duration
                // lastSessionEndTime minus lastSessionCreatedTime; for 1000 and 61000 ms that is
                // 60000 ms.
                TrackedEvent endSessionEvent = new TrackedEvent("abx", "end_session", null, 0, session.lastSessionEndTime - session.lastSessionCreatedTime);
                session.endSession(endSessionEvent);
            }

            // 이전 last_firstopen_id가 없는 경우 first open 이벤트 발송
            if (session.host.storage.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null) == null) {
                // Migrate v1's events to v2
                V1Migrator migrator = session.migrator;
                // isMigrated becomes true only when a v1 database exists; that open then starts
                // basic_open instead of first_open.
                boolean isMigrated;
                if (!((V1Database) migrator.v1Store).exists()) {
                    isMigrated = false;
                } else {
                    // Identity and state keys are copied once, guarded by BOOLEAN_IS_MIGRATED; the
                    // v1 event merge below runs whenever the v1 database still exists.
                    if (!migrator.storage.getBoolean(DataKey.BOOLEAN_IS_MIGRATED, false)) {
                        AbxLog.d("Migration V1 to V2 is available. Start migrating!", true);
                        V1Database v1Store = (V1Database) migrator.v1Store;
                        String adId = v1Store.getValue("abx_generated_device_id");
                        String uuid = v1Store.getValue("uuid");
                        String lastFirstOpenId = v1Store.getValue("last_firstopen_id");
                        String lastDeeplinkId = v1Store.getValue("last_deeplink_id");
                        String lastOpenId = v1Store.getValue("last_open_id");
                        String dailyFirstOpenPrevDate = v1Store.getValue("daily_first_open_prev_date");
                        String registrationId = v1Store.getValue("registration_id");
                        boolean isPushEnable = Boolean.parseBoolean(v1Store.getValue("push_enable"));
                        boolean isPushEnableOs = Boolean.parseBoolean(v1Store.getValue("push_enable_os"));
                        String userProfile = v1Store.getValue("abx:userProfile");

                        migrator.storage.getString(DataKey.STRING_UUID, null);
                        String storedLastFirstOpenId = migrator.storage.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null);
                        String storedLastDeeplinkId = migrator.storage.getString(DataKey.STRING_LAST_DEEPLINK_ID, null);
                        String storedLastOpenId = migrator.storage.getString(DataKey.STRING_LAST_OPEN_ID, null);
                        String storedDailyFirstOpenPrevDate = migrator.storage.getString(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, null);
                        String storedRegistrationId = migrator.storage.getString(DataKey.STRING_REGISTRATION_ID, null);
                        Boolean storedPushEnable = migrator.storage.getBooleanOrNull(DataKey.BOOLEAN_IS_PUSH_ENABLE);
                        Boolean storedPushEnableOs = migrator.storage.getBooleanOrNull(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS);

                        // adId is copied when non-empty and uuid always, replacing stored values;
                        // every later key is copied only when v2 has no value for it yet.
                        if (!CommonUtils.isNullOrEmpty(adId)) {
                            migrator.storage.put(new TypedParam(DataKey.STRING_ADID, adId, 5, V1Migrator.class.getName(), true));
                            AbxLog.d("Migrated adId = " + adId, true);
                        }
                        migrator.storage.put(new TypedParam(DataKey.STRING_UUID, uuid, 5, V1Migrator.class.getName(), true));
                        AbxLog.d("Migrated uuid = " + uuid, true);
                        if (storedLastFirstOpenId == null) {
                            migrator.storage.put(new TypedParam(DataKey.STRING_LAST_FIRSTOPEN_ID, lastFirstOpenId, 5, V1Migrator.class.getName(), true));
                            AbxLog.d("Migrated last_firstopen_id = " + lastFirstOpenId, true);
                        }
                        if (storedLastDeeplinkId == null) {
                            migrator.storage.put(new TypedParam(DataKey.STRING_LAST_DEEPLINK_ID, lastDeeplinkId, 5, V1Migrator.class.getName(), true));
                            AbxLog.d("Migrated last_deeplink_id = " + lastDeeplinkId, true);
                        }
                        if (storedLastOpenId == null) {
                            migrator.storage.put(new TypedParam(DataKey.STRING_LAST_OPEN_ID, lastOpenId, 5, V1Migrator.class.getName(), true));
                            AbxLog.d("Migrated last_open_id = " + lastOpenId, true);
                        }
                        if (storedDailyFirstOpenPrevDate == null) {
                            migrator.storage.put(new TypedParam(DataKey.STRING_DAILY_FIRST_OPEN_PREV_DATE, dailyFirstOpenPrevDate, 5, V1Migrator.class.getName(), true));
                            AbxLog.d("Migrated daily_first_open_prev_date = " + dailyFirstOpenPrevDate, true);
                        }
                        if (storedRegistrationId == null) {
                            migrator.storage.put(new TypedParam(DataKey.STRING_REGISTRATION_ID, registrationId, 5, V1Migrator.class.getName(), true));
                            AbxLog.d("Migrated registration_id = " + registrationId, true);
                        }
                        if (storedPushEnable == null) {
                            migrator.storage.put(new TypedParam(DataKey.BOOLEAN_IS_PUSH_ENABLE, Boolean.valueOf(isPushEnable), 5, V1Migrator.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable = " + isPushEnable, true);
                        }
                        if (storedPushEnableOs == null) {
                            migrator.storage.put(new TypedParam(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, Boolean.valueOf(isPushEnableOs), 5, V1Migrator.class.getName(), true));
                            AbxLog.d("Migrated is_push_enable_os = " + isPushEnableOs, true);
                        }
                        // The v1 profile is imported whole when no v2 properties exist, merged
                        // only when the stored user_id, with its string: prefix removed, equals
                        // the v1 user_id, and otherwise left out.
                        if (userProfile != null && !userProfile.equals("")) {
                            try {
                                MapDataModel currentProperties = migrator.userProperties.getSnapshot();
                                JSONObject profileJson = new JSONObject(userProfile);
                                if (currentProperties.properties.isEmpty()) {
                                    migrator.migrateUserProperties(profileJson);
                                    // The v1 snapshot id is carried over only together with a full
                                    // import.
                                    String userSnapshotId = v1Store.getValue("user_snapshot_id");
                                    migrator.storage.put(new TypedParam(DataKey.STRING_USER_SNAPSHOT_ID, userSnapshotId, 5, V1Migrator.class.getName(), true));
                                } else {
                                    // 같은 유저인 경우에만 v1 유저 프로퍼티를 합침
                                    String currentUserId = null;
                                    String v1UserId = null;
                                    if (currentProperties.properties.containsKey("user_id")) {
                                        currentUserId = (String) currentProperties.properties.get("user_id");
                                    }
                                    if (currentUserId != null) {
                                        currentUserId = currentUserId.replace("string:", "");
                                    }
                                    if (profileJson.has("user_id")) {
                                        v1UserId = profileJson.getString("user_id");
                                    }
                                    if (currentUserId != null && currentUserId.equals(v1UserId)) {
                                        migrator.mergeUserProperties(profileJson);
                                    }
                                }
                            } catch (JSONException e) {
                                AbxLog.e(e, true);
                            }
                            MapDataModel migratedProperties = migrator.userProperties.getSnapshot();
                            try {
                                AbxLog.d("UserProperties after migration = " + migratedProperties.getJson().toString(1), true);
                            } catch (JSONException e) {
                                AbxLog.e(e, true);
                            }
                        }
                        // Set even when the profile JSON failed to parse, so the key copy does not
                        // run again.
                        migrator.storage.put(new TypedParam(DataKey.BOOLEAN_IS_MIGRATED, Boolean.TRUE, 5, V1Migrator.class.getName(), true));
                    }

                    AbxLog.d("V1 event migration is available. Start migrating!", true);
                    V1Database v1EventStore = (V1Database) migrator.v1Store;
                    ConcurrentLinkedQueue<EventModel> v1Events = new ConcurrentLinkedQueue<>();
                    SQLiteDatabase v1Db = v1EventStore.database;
                    EventPackage v1Package;
                    // With no v1 database handle, an empty v1 package takes part in the merge.
                    if (v1Db == null) {
                        v1Package = new EventPackage(v1Events);
                    } else {
                        Cursor cursor = null;
                        try {
                            // Rows are read in id order and empty data rows skipped; an exception
                            // ends the read but keeps the events already queued.
                            cursor = v1Db.query("events", new String[]{"id", "data"}, null, null,
                                    null, null, "id ASC", null);
                            while (cursor.moveToNext()) {
                                String data = cursor.getString(1);
                                if (CommonUtils.isNullOrEmpty(data)) {
                                    continue;
                                }
                                v1Events.offer(EventModel.fromJson(v1EventStore.convertParams(new JSONObject(data))));
                            }
                        } catch (JSONException e) {
                            AbxLog.e(e, true);
                        } catch (SQLiteException e) {
                            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
                        } catch (StackOverflowError e) {
                            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
                        } catch (RuntimeException e) {
                            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
                        } finally {
                            IoUtils.closeCursor(cursor);
                        }
                        v1Package = new EventPackage(v1Events);
                    }

                    // v1 이벤트와 v2 이벤트를 합쳐서 저장
                    UnsentEventManager eventManager = migrator.eventQueue;
                    try {
                        LinkedList<EventPackage> packages = new LinkedList<>();
                        Queue v2Events = eventManager.flattenEvents(eventManager.loadUnsentEvents());
                        EventPackage v2Package = new EventPackage(v2Events);
                        // v1 events go ahead of the stored v2 events in the merged package, which
                        // then replaces the unsent store; a failure here is logged and migration
                        // still finishes.
                        packages.offer(v1Package);
                        packages.offer(v2Package);
                        Queue mergedEvents = eventManager.flattenEvents(packages);
                        EventPackage mergedPackage = new EventPackage(mergedEvents);
                        eventManager.saveUnsentEvents(mergedPackage);
                        AbxLog.d("Merging v1 events and v2 events is finished. EventQueue Size : " + mergedPackage.toString(),
                                true);
                    } catch (Exception e) {
                        AbxLog.e(e, true);
                    }

                    V1Database v1Database = (V1Database) migrator.v1Store;
                    SQLiteDatabase v1DatabaseHandle = v1Database.database;
                    if (v1DatabaseHandle != null) {
                        // Both v1 tables are dropped after the merge; exists() then reports
                        // whether the v1 database is gone.
                        v1DatabaseHandle.execSQL("DROP TABLE IF EXISTS string_store");
                        v1Database.database.execSQL("DROP TABLE IF EXISTS events");
                        if (!v1Database.exists()) {
                            AbxLog.d("V1 Database is deleted!", true);
                        } else {
                            AbxLog.e("V1 Database is not deleted!", true);
                        }
                    }
                    isMigrated = true;
                }

                if (isMigrated) {
                    // Migration이 일어난 경우 basic_open만 보냄
                    session.startSession("basic_open", null);
                } else {
                    // First open: the referrer client is built, and install data from the
                    // key-value store goes into the first_open params, with -1, 0 or null for
                    // values never stored.
                    ServiceContainer serviceContainer = (ServiceContainer) session.host.container;
                    serviceContainer.buildReferrerClient();
                    // first open
                    Map<String, Object> logEventParameter = new HashMap<>();
                    DataRegistry dataRegistry = serviceContainer.keyValueStore;
                    long marketInstallBtnClicked = dataRegistry.getLong(DataKey.LONG_MARKET_INSTALL_BTN_CLICKED, -1L);
                    long installStartTime = dataRegistry.getLong(DataKey.LONG_APP_INSTALL_START, -1L);
                    int isFirstOpenAfterInstallation = dataRegistry.getInt(DataKey.INT_APP_INSTALL_COMPLETED, 0);
                    String referrer = dataRegistry.getString(DataKey.STRING_REFERRER, null);
                    int isFirstOpen = dataRegistry.getInt(DataKey.INT_APP_FIRST_OPEN, 0);
                    String clickAdkey = dataRegistry.getString(DataKey.STRING_CLICK_ADKEY, null);

                    logEventParameter.put("abx:market_install_btn_clicked", marketInstallBtnClicked);
                    logEventParameter.put("abx:app_install_start", installStartTime);
                    logEventParameter.put("abx:app_install_completed", isFirstOpenAfterInstallation);
                    logEventParameter.put("abx:referrer", referrer);
                    logEventParameter.put("abx:app_first_open", isFirstOpen);
                    logEventParameter.put("abx:click_adkey", clickAdkey);

                    AbxLog.d("FirstOpen start", true);

                    // first open 실행
                    TrackedEvent logEvent = session.startSession("first_open", logEventParameter);
                    AbxLog.d("FirstOpen finished successfully", true);

                    // deferred deeplink를 위해 adid를 얻어옵니다.
                    IdentityStore host = session.host;
                    // startSession returns the first_open event, which the deferred-deeplink task
                    // needs; no task starts without a stored ADID or that event.
                    String advertisingId = host.storage.getString(DataKey.STRING_ADID, null);
                    AbxLog.d("getDeferredDeeplink start ::: ", true);

                    if (advertisingId == null) {
                        AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
                    } else if (logEvent == null) {
                        AbxLog.w("logEventParameter null, so cannot get DeferredDeeplink data", true);
                    } else {
                        // deferred deeplink를 실행시킵니다.
                        Thread t1 = new Thread(new DeferredDeeplinkTask(host, logEvent));
                        // Runs on its own thread so onResume does not wait for the deferred
                        // deeplink.
                        t1.start();
                    }
                    // Calls stripAbxParams on the activity with the stored app key once the
                    // session has started.
                    MiscUtils.stripAbxParams(activity, session.preferences.getString(DataKey.STRING_APPKEY, null));
                }
            } else if (MiscUtils.isSelvedexActivityLink(activity, session.preferences)) {
                // Activity Deeplink를 파싱합니다.
                Uri deeplinkUri = MiscUtils.getActivityUri(activity, true);
                // A link the helper accepts but that yields no URI falls back to basic_open.
                if (deeplinkUri == null) {
                    AbxLog.d("deeplink uri is null", true);
                    session.startSession("basic_open", null);
                } else {
                    // 해당 딥링크가 이전 들어온 딥링크와 같은지를 판별합니다.
                    Map deeplinkParams = MiscUtils.parseDeeplinkParams(deeplinkUri.toString());
                    // When validate accepts the params the open counts as basic_open; otherwise
                    // deeplink_open carries the params, and the full URI then goes to
                    // StringNotifier observers.
                    if (session.eventSink.validate(deeplinkParams)) {
                        session.startSession("basic_open", null);
                    } else {
                        session.startSession("deeplink_open", deeplinkParams);
                        // deeplink url 재처리
                        Uri uri = MiscUtils.getActivityUri(activity, false);
                        if (uri == null) {
                            AbxLog.d("deeplink uri is null", true);
                        } else {
                            StringNotifier.InstanceHolder.instance.notifyObservers(uri.toString());
                            MiscUtils.stripAbxParams(activity, session.preferences.getString(DataKey.STRING_APPKEY, null));
                        }
                    }
                }
            } else if (isPushOpenWithData) {
                // Activity Deeplink가 아닌 경우 push여부 검사
                session.startSession("push_open", pushData);
            } else {
                // No first-open, deeplink or push data: a plain basic_open.
                session.startSession("basic_open", null);
            }
        }

        // 타이머가 없으면 새로 만들어 60초 뒤 작업을 예약
        DailyFirstOpenTimer timerHolder = this.sessionTimerHolder;
        // A new timer and task are made only when the weak reference is unset or cleared;
        // otherwise the existing daily-first-open schedule is kept.
        WeakReference timerRef = timerHolder.timerRef;
        if (timerRef == null || timerRef.get() == null) {
            WeakReference<Timer> newTimerRef = new WeakReference<>(new Timer());
            timerHolder.timerRef = newTimerRef;
            Timer timer = newTimerRef.get();
            // The plain timer and task fields hold the same objects, so the weak references are
            // not their only references.
            timerHolder.timer = timer;
            synchronized (timer) {
                WeakReference<TimerTask> taskRef = new WeakReference<>(new DailyFirstOpenTask(timerHolder));
                timerHolder.taskRef = taskRef;
                TimerTask task = taskRef.get();
                timerHolder.task = task;
                Timer scheduledTimer = timerHolder.timer;
                if (scheduledTimer != null) {
                    try {
                        // The task runs once, 60 seconds later; a scheduling failure is logged and
                        // the holder cancelled.
                        scheduledTimer.schedule(task, 60000L);
                    } catch (Exception e) {
                        AbxLog.w(e, true);
                        timerHolder.cancel();
                    }
                }
            }
        }
    }

    /**
     * Schedules end_session 60 seconds ahead instead of sending it now, so an onResume within that
     * minute cancels it and an activity switch does not split the session.
     */
    @Override
    public void onPause() {
        // session 종료
        session.stopTimer();
        // 이동간 생기는 end, start 발생을 막기 위해 1분 타이머로 간주합니다.
        long endSessionTime = System.currentTimeMillis();
        session.setLastSessionEndTime(endSessionTime);
        // setLastSessionEndTime must run first, because the duration reads lastSessionEndTime;
        // event id and UTC time both come from the same pause moment.
        String eventId = CommonUtils.randomUUIDWithCurrentTime(endSessionTime);
        String utcTime = CommonUtils.getCurrentUTCInDBFormat(endSessionTime);
        TrackedEvent endSessionEvent = new TrackedEvent(eventId, null, "abx", "end_session", null, 0, session.lastSessionEndTime - session.lastSessionCreatedTime, utcTime);
        // This timer is what the next onResume checks for null to tell a quick return from a new
        // session.
        session.timer = new Timer();

        synchronized (session.timer) {
            session.timerTask = new SessionAutoEventTask(session, endSessionTime, endSessionEvent);
            session.timer.schedule(session.timerTask, 60000L);
        }
        // Same network-gated CompletionTask as the constructor runs.
        if (MiscUtils.isNetworkConnected(context)) {
            new CompletionTask(mediator).execute();
        }
    }

    @Override
    public void deeplink(Activity activity) {
        try {
            // An selvedex deeplink seen before the session starts is skipped here, because onResume
            // handles it as a deeplink_open session start.
            boolean isSelvedexLink = (MiscUtils.isSelvedexActivityLink(activity, session.preferences) && !session.sessionState.isSessionStarted.get());
            if (isSelvedexLink)
                return;

            // Any other link, and any link once a session has started, goes to the handler;
            // exceptions are logged and not rethrown.
            userTracker.handleActivityDeeplink(activity);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    @Override
    public void deeplinkWithIntent(Intent intent) {
        try {
            // Same rule as deeplink: an selvedex intent link is left to the session start while no
            // session has started.
            boolean isSelvedexLink = (MiscUtils.isSelvedexIntentLink(intent, session.preferences) && !session.sessionState.isSessionStarted.get());
            if (isSelvedexLink)
                return;

            // Exceptions from the check or the handler are logged and not rethrown.
            userTracker.handleIntentDeeplink(intent);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }

    @Override
    public void putDataRegistry(TypedParam param) {
        // Writes straight to the container's key-value store.
        DataRegistry dataRegistry = ((ServiceContainer) container).keyValueStore;
        dataRegistry.put(param);
    }

    @Override
    public void deleteUserData(String userId, Result2<String> callback) {
        AbxLog.d("Delete user data api called!", true);

        final RepositoryImpl repo = (RepositoryImpl) mediator;
        try {
            // The DELETE request body comes from RestartEventProvider for this user id;
            // DeleteUserDataCallback gets the response together with the caller's callback.
            DataRequest data = new RestartEventProvider(repo.component, userId, DataRequest.RequestType.DELETE).buildRequest();
            Request request = ((ServiceContainer) repo.component).createApiConnection().post(data);

            // The request is sent once. On a build or send exception, the callback gets FAILURE.
            new RequestSender<>(new DeleteUserDataCallback(repo, callback), null).sendOnce(request);
        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: ", e, true);
            callback.onResult(Result2.ResultCode.FAILURE, e.toString());
        }
    }

    @Override
    public void restartSdk(String userId, boolean isRestart, Result2<String> callback) {
        AbxLog.d("Restart SDK api called!", true);

        final RepositoryImpl repo = (RepositoryImpl) mediator;
        try {
            // repo.initialize builds the request body for this user id; isRestart is only passed
            // on to RestartSdkCallback.
            DataRequest data = repo.initialize(userId);
            Request request = ((ServiceContainer) repo.component).createApiConnection().post(data);

            // The request is sent once. On an exception, the callback gets FAILURE.
            new RequestSender<>(new RestartSdkCallback(repo, isRestart, callback), null).sendOnce(request);
        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: ", e, true);
            callback.onResult(Result2.ResultCode.FAILURE, e.toString());
        }
    }

    /**
     * Forwards to getActionHistoryByIdType; idTypeValue may be null.
     */
    @Override
    public void fetchActionHistoryFromServer(@Nullable String idTypeValue, ActionHistoryIdType idType, List<String> actionTypeValue, Completion<Result<List<ActionHistory>>> completion) {
        ((RepositoryImpl) mediator).getActionHistoryByIdType(idTypeValue, idType, actionTypeValue, completion);
    }

    /**
     * Forwards the key to the repository's saveNotification.
     */
    @Override
    public void insertPushData(String saveKey) {
        ((RepositoryImpl) mediator).saveNotification(saveKey);
    }

    /**
     * Forwards offset, limit and types to getActionHistoryRange.
     */
    @Override
    public void getActionHistory(int offset, int limit, List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        ((RepositoryImpl) mediator).getActionHistoryRange(offset, limit, actionTypes, completion);
    }

    /**
     * Forwards the types to getActionHistoryByIds.
     */
    @Override
    public void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
        ((RepositoryImpl) mediator).getActionHistoryByIds(actionTypes, completion);
    }

    /**
     * Delegates to the repository's insertActionHistory with the same arguments and completion.
     */
    @Override
    public void deleteActionHistory(@Nullable String idTypeValue, String idType, long timestamp, Completion<Result<Empty>> completion) {
        ((RepositoryImpl) mediator).insertActionHistory(idTypeValue, idType, timestamp, completion);
    }

    /**
     * Delegates to the repository's deleteActionHistory; both id value and id type may be null.
     */
    @Override
    public void deleteAllActionHistory(@Nullable String idTypeValue, @Nullable ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
        ((RepositoryImpl) mediator).deleteActionHistory(idTypeValue, idType, completion);
    }

    /**
     * Delegates to checkActionHistoryDb with the completion.
     */
    @Override
    public void clearSyncedActionHistoryInLocalDb(Completion<Result<Empty>> completion) {
        ((RepositoryImpl) mediator).checkActionHistoryDb(completion);
    }

    /**
     * The same asynchronous clear that logout runs.
     */
    @Override
    public void clearAllActionHistoryInLocalDb() {
        ((RepositoryImpl) mediator).clearAllActionHistoryAsync();
    }

    // INAPPMESSAGE API
    @Override
    public void fetchInAppMessage(boolean isAutoEvent, Completion<Result<Empty>> completion) {
        ((RepositoryImpl) mediator).fetchInAppMessage(isAutoEvent, completion);
    }

    @Override
    public void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
        // Reads every InAppMessage row and attaches each campaign's triggers from the DAO; any
        // exception turns the whole result into an Error, so a partial list never reaches
        // completion.
        RepositoryImpl repo = (RepositoryImpl) mediator;

        InAppMessageRepository inAppMessageDao = repo.inAppMessageDao;
        if (inAppMessageDao == null) {
            completion.handle(Error.of("InAppMessageDAO is null!"));
            return;
        }

        List<DfnInAppMessage> inAppMessageList = new ArrayList<>();

        Result result;

        try {
            SQLiteDatabase db = ((SQLiteOpenHelper) inAppMessageDao.dbHelper).getReadableDatabase();
            String[] projection = { "CampaignId", "TimezoneOffset", "TimezoneType", "Type", "Position", "html", "BgStyleBgColor", "BgStyleOverlayColor", "StartDateTime", "EndDateTime", "ExternalAttr", "ExtConfig", "InAppIdentifierType" };
            Cursor cursor = db.query("InAppMessage", projection, null, null, null, null, null);

            // loop through rows
            while (cursor.moveToNext()) {
                String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
                String type = cursor.getString(cursor.getColumnIndex("Type"));
                String position = cursor.getString(cursor.getColumnIndex("Position"));
                String identifierType = cursor.getString(cursor.getColumnIndex("InAppIdentifierType"));
                String html = cursor.getString(cursor.getColumnIndex("html"));
                String bgStyleBgColor = cursor.getString(cursor.getColumnIndex("BgStyleBgColor"));
                String bgStyleOverlayColor = cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor"));
                long startDateTime = cursor.getLong(cursor.getColumnIndex("StartDateTime"));
                long endDateTime = cursor.getLong(cursor.getColumnIndex("EndDateTime"));
                String externalAttr = cursor.getString(cursor.getColumnIndex("ExternalAttr"));

                // convertNullStringToNull is applied only to the two optional JSON columns.
                externalAttr = CommonUtils.convertNullStringToNull(externalAttr);

                String extConfig = cursor.getString(cursor.getColumnIndex("ExtConfig"));

                extConfig = CommonUtils.convertNullStringToNull(extConfig);

                DfnInAppMessage message = new DfnInAppMessage(campaignId, type, position, identifierType, html, bgStyleBgColor, bgStyleOverlayColor, startDateTime, endDateTime, externalAttr, extConfig, inAppMessageDao.getTriggers(campaignId));

                inAppMessageList.add(message);
            }

            IoUtils.closeCursor(cursor);

            result = Success.of(inAppMessageList);

        } catch (Exception e) {
            result = Error.of(e);
        }

        ((Completion) completion).handle(result);
    }

    @Override
    public void getAllSelfServeInAppMessages(SelveDexRm.GetSelfServeInAppMessagesCallback callback) {
        // Returns one SelfServeInAppMessage per joined row, so a campaign with two self_trigger
        // rows appears twice; an error mid-read still delivers the rows read so far, and a null
        // DAO gives an empty list.
        RepositoryImpl repo = (RepositoryImpl) mediator;

        InAppMessageRepository inAppMessageDao = repo.inAppMessageDao;
        if (inAppMessageDao == null) {
            callback.onCallback(new ArrayList<>());
            AbxLog.e("InAppMessageDAO is null!", true);
            return;
        }

        List<SelfServeInAppMessage> selfServeInAppMessageList = new ArrayList<>();

        final String SELECT_ALL_SELF_SERVE_TRIGGERS = "SELECT InAppMessage.CampaignId, InAppMessage.ExternalAttr FROM InAppMessage JOIN Triggers ON InAppMessage.CampaignId = Triggers.CampaignId WHERE Triggers.Type = 'self_trigger'" + " ";
        try {
            SQLiteDatabase db = ((SQLiteOpenHelper) inAppMessageDao.dbHelper).getReadableDatabase();
            String forLog = "getAllSelfServeInAppMessages: " + SELECT_ALL_SELF_SERVE_TRIGGERS;
            AbxLog.d(forLog, true);
            Cursor cursor = db.rawQuery(SELECT_ALL_SELF_SERVE_TRIGGERS, null);

            // loop through rows
            while (cursor.moveToNext()) {
                String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
                String externalAttr = cursor.getString(cursor.getColumnIndex("ExternalAttr"));
                externalAttr = CommonUtils.convertNullStringToNull(externalAttr);
                SelfServeInAppMessage selfServeInAppMessage = new SelfServeInAppMessage(campaignId, externalAttr);
                selfServeInAppMessageList.add(selfServeInAppMessage);
            }

            IoUtils.closeCursor(cursor);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }

        callback.onCallback(selfServeInAppMessageList);
    }

    @Override
    public void openInAppMessage2(String campaignId, Completion<Result<Empty>> completion) {
        // When in-app messages are inactive it returns before show; otherwise show gets the found
        // message or null together with completion, and an exception goes to completion as an
        // Error.
        try {
            InAppMessageManager iamManager = InAppMessageManager.SingletonHolder.INSTANCE;
            if (!iamManager.isInAppMessageActive()) {
                return;
            }

            DfnInAppMessage selectedInAppMessage = null;
            if (!iamManager.canShowInAppMessage()) {
                selectedInAppMessage = null;
            } else if (CommonUtils.isNull(iamManager.getActivity())) {
                AbxLog.d("getInAppMessageByCampaignId activity is null", true);
            } else if (CommonUtils.isNull(iamManager.factory)) {
                AbxLog.d("factory is null", true);
            } else {
                InAppMessageRepository factory = iamManager.getViewFactory();
                try {
                    selectedInAppMessage = factory.getInAppMessageByCampaignId(campaignId);
                } catch (Exception e) {
                    AbxLog.w(e, true);
                }
            }

            iamManager.show(selectedInAppMessage, completion, false);
        } catch (Exception e) {
            AbxLog.e("openInAppMessage() ", e, true);
            completion.handle(Error.of(e));
        }
    }

    @Override
    public void deleteAllInAppMessageDbContents() {
        RepositoryImpl repo = (RepositoryImpl) mediator;
        InAppMessageRepository inAppMessageDao = repo.inAppMessageDao;
        if (inAppMessageDao == null) {
            AbxLog.w("inAppMessageDAO is null", false);
            return;
        }

        // Only the DAO's cache reset runs; a null DAO is logged and nothing else happens.
        inAppMessageDao.resetCache();
    }

    @Override
    public void requestGetAttributionData(String namespace, SelveDexRm.GetAttributionDataCallback callback, DataRegistry dataRegistry) {
        // The four remote calls from here on share one pattern: wrap the callback in an adapter,
        // build a model from the arguments and registry, post it on a new API connection and send
        // it once.
        RepositoryImpl repo = (RepositoryImpl) mediator;
        RequestSender sender = new RequestSender<>(new AttributionDataCallbackAdapter(repo, callback), null);
        AttributionModel requestData = new AttributionModel(namespace, dataRegistry);
        Request request = ((ServiceContainer) repo.component).createApiConnection();
        request.post(requestData);
        sender.sendOnce(request);
    }

    @Override
    public void getSubscriptionStatus(SelveDexRm.GetSubscriptionStatusCallback callback, DataRegistry dataRegistry) {
        RepositoryImpl repo = (RepositoryImpl) mediator;
        RequestSender sender = new RequestSender<>(new SubscriptionStatusCallbackAdapter(repo, callback), null);
        SubscriptionStatusModel requestData = new SubscriptionStatusModel(dataRegistry);
        Request request = ((ServiceContainer) repo.component).createApiConnection();
        request.post(requestData);
        sender.sendOnce(request);
    }

    @Override
    public void setSubscriptionStatus(SubscriptionStatus subscriptionStatus, SelveDexRm.SetSubscriptionStatusCallback callback, DataRegistry dataRegistry) {
        RepositoryImpl repo = (RepositoryImpl) mediator;
        RequestSender sender = new RequestSender<>(new SetSubscriptionStatusCallbackAdapter(repo, callback), null);
        SubscriptionPropertiesModel requestData = new SubscriptionPropertiesModel(subscriptionStatus, dataRegistry);
        Request request = ((ServiceContainer) repo.component).createApiConnection();
        request.post(requestData);
        sender.sendOnce(request);
    }

    @Override
    public void setCiProperty(String key, String value, SelveDexRm.SetCiProfileCallback callback, DataRegistry dataRegistry) {
        RepositoryImpl repo = (RepositoryImpl) mediator;
        RequestSender sender = new RequestSender<>(new SetCiProfileCallbackAdapter(repo, callback), null);
        CiProfileModel requestData = new CiProfileModel(key, value, dataRegistry);
        Request request = ((ServiceContainer) repo.component).createApiConnection();
        request.post(requestData);
        sender.sendOnce(request);
    }

    /**
     * Called by the three objects registered in the constructor; the event must be a TrackedEvent
     * or the cast throws, and it is logged like any app event.
     */
    @Override
    public void update(Object event) {
        TrackedEvent trackedEvent = (TrackedEvent) event;
        ((RepositoryImpl) mediator).logEvent(trackedEvent);
    }

}

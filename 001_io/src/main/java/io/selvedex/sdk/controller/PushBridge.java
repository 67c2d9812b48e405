/*
 * Connects the app-facing SDK calls to an internal SdkController, a ServiceContainer of shared
 * components and the push scheduling pieces. The constructor first rewrites the global endpoint
 * URLs from manifest meta-data. It then builds or adopts the container, wires the controller to it
 * through startController, creates the push recorder over the container's store, and only then
 * initializes the controller with the app key and secret. Most methods either read and write flags
 * in the controller's data registry (push switches, do-not-disturb window, registration id, seen
 * notification ids) or queue commands on the controller. Lifecycle callbacks also drive the in-app
 * message manager, and client pushes become alarms that later broadcast to the push receiver.
 * Every method casts component to ServiceContainer and controller to SdkController, so those
 * concrete types are required.
 */
package io.selvedex.sdk.controller;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.igaworks.v2.core.SelveDexRm;
import com.igaworks.v2.core.push.notification.AbxPushReceiver;
import com.igaworks.v2.core.result.GetSubscriptionStatusResult;
import com.igaworks.v2.core.result.SetCiProfileResult;
import com.igaworks.v2.core.result.SetSubscriptionStatusResult;

import io.selvedex.sdk.push3.PushUtils;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.ApiUrls;
import io.selvedex.sdk.repository.AppComponents;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DismissReason;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.MapDataModel;
import io.selvedex.sdk.domain.model.PropertyUpdateBuilder;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.SubscriptionStatus;
import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.DefaultErrorReporter;
import io.selvedex.sdk.event.ErrorReporter;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.inappmessage.InAppMessageManager;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.push.NotificationConfig;
import io.selvedex.sdk.push.PushController;
import io.selvedex.sdk.push.PushStore;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.registry.RepositoryImpl;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.ui.push.models.PushEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushBridge {
    /**
     * The service container. Every use casts it to ServiceContainer, so a different Component
     * implementation fails at the first access.
     */
    public Component component = null;
    /**
     * The PushController singleton, fetched and initialized with this bridge in the constructor.
     */
    public PushController registry = null;
    /**
     * Always created as an SdkController. Methods here cast it back and set its fields directly in
     * startController.
     */
    public EventDispatcher controller = new SdkController();
    /**
     * Built in the constructor over the container's instance store. The two client-push methods
     * use it to record each alarm they schedule.
     */
    public NotificationConfig pushEventRecorder = null;
    /**
     * Wall-clock milliseconds of the last accepted onResume and onPause. Both start at 0, so the
     * first call of each always passes isRecentCall.
     */
    public long lastResumeTime, lastPauseTime;

    /**
     * Replaced by the application context of each activity seen in onPause or onResume, and by the
     * context passed to onMessageReceived2.
     */
    public Context appContext;

    /**
     * Order matters: endpoints, then container setup and the ADID flag, then controller wiring,
     * then the push pieces, then controller initialization with credentials. Any
     * SdkComponentException thrown on the way leaves no usable bridge.
     */
    public PushBridge(Context context, String appKey, String appSecret,
                      Component component, boolean isAdidTrackingEnable) throws Component.SdkComponentException {
        this.appContext = context;
        // Runs before any component is initialized, so the static URL fields are already set when
        // the container and controller are built.
        this.applyServerEndpoints(context);

        // A null argument gets a fresh ServiceContainer. A supplied component must already be a
        // ServiceContainer, because the next line casts it.
        if (component == null) {
            this.component = new ServiceContainer();
        } else {
            this.component = component;
        }
        ((ServiceContainer) this.component).initialize(context, this, controller);
        ((ServiceContainer) this.component).getKeyValueStore().put(new TypedParam(DataKey.BOOLEAN_ENABLE_ADID_TRACKING,
                Boolean.valueOf(isAdidTrackingEnable), 5, PushBridge.class.getName(), false));

        // Must come before NotificationConfig and PushController initialization, because it sets
        // the controller's data registry and queues that later calls read through the controller.
        this.startController(this.component);
        this.registry = PushController.getInstance();
        // The container's instance store is cast to PushStore. The recorder keeps a reference back
        // to this bridge.
        this.pushEventRecorder = new NotificationConfig(this, (PushStore) ((ServiceContainer) this.component).getInstanceStore());
        this.registry.initialize(this);

        ((SdkController) controller).initialize(context, appKey, appSecret);
    }

    /**
     * Fills the SdkController's fields in place: its components, error reporter, a single-thread
     * executor, a command queue and a retry queue, then its data registry, loaded state and
     * session listener. Calling it again replaces the executor and both queues with new ones. If
     * any step in the second try throws, the error is logged and onStartFailed is called, but
     * fields assigned before the failure stay set.
     */
    public final void startController(Component component) {
        SdkController sdkController = (SdkController) controller;
        sdkController.components = component;
        ServiceContainer container = (ServiceContainer) component;
        ErrorReporter errorReporter;
        try {
            // The scheduler is reused as the error reporter when it implements ErrorReporter. A
            // failed cast throws ClassCastException, which switches to DefaultErrorReporter.
            errorReporter = (ErrorReporter) container.scheduler;
        } catch (Exception e) {
            errorReporter = new DefaultErrorReporter();
        }
        sdkController.installReferrerTracker = errorReporter;
        sdkController.executor = Executors.newSingleThreadExecutor();
        sdkController.commandQueue = new ConcurrentLinkedQueue<>();
        sdkController.retryQueue = new ConcurrentLinkedQueue<>();
        try {
            // The same keyValueStore object that getDataRegistry returns, so reads through either
            // path see the same data.
            sdkController.dataRegistry = ((ServiceContainer) sdkController.components).keyValueStore;
            // Runs after dataRegistry is assigned, because the controller's state is read from it.
            sdkController.loadState();
            AppComponents repository = ((ServiceContainer) component).sessionManager;
            sdkController.sdkListener = repository;
            sdkController.controllerContext = new ControllerContext(sdkController.components, repository);
        } catch (Exception e) {
            AbxLog.d(e.toString(), true);
            sdkController.onStartFailed("Cannot start controller.");
        }
    }

    // Stores the given properties under the CI key prefix.
    public void saveUserProperties(JSONObject data) {
        PropertyUpdateBuilder updateBuilder = new PropertyUpdateBuilder();

        MapDataModel userProperties = ((SdkController) controller).getCurrentUserPropertyModel();
        // Input is first cut to getMaxPropertyKeys keys and then parsed with type prefixes, so at
        // most that many entries reach the loop.
        JSONObject parseUserProperties = CommonUtils.parseValueWithDataType(CommonUtils.truncate(data, getMaxPropertyKeys()), CommonUtils.FixType.PREFIX);

        final Iterator<String> iterator = parseUserProperties.keys();
        // The cap counts properties already stored plus the new ones. With a limit of 100 and 98
        // stored, only the first 2 of 5 incoming keys are set, and the loop stops at the third.
        int size = userProperties.properties.size();
        while (iterator.hasNext()) {
            // The check runs before next(), so after the break the remaining keys are dropped, not
            // skipped one at a time.
            if (size >= ((ServiceContainer) component).eventConnector.propertyMaxSize) {
                AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " +
                        ((ServiceContainer) component).eventConnector.propertyMaxSize, true);
                break;
            }

            final String key = iterator.next();
            try {
                // Each key gets the "abxwalterci_" prefix. size grows only when set() succeeds, so
                // a key whose get() throws JSONException does not use up a slot.
                updateBuilder.set("abxwalterci_" + key, parseUserProperties.get(key));
                size++;
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }

        ((SdkController) controller).submit(SdkController.Command.SAVE_USER_PROPERTY, updateBuilder);
    }

    /**
     * Validates before queueing. An empty value gives SetCiProfileResult(-1, -253) and no user id
     * gives (-1, -254). Both are delivered synchronously on the caller's thread, and a null
     * callback just skips delivery. The key itself is not checked here.
     */
    public void setCiProperty2(String key, String value, final SelveDexRm.SetCiProfileCallback callback) {
        if (CommonUtils.isNullOrEmpty(value)) {
            AbxLog.e("setCiProperty() value is null or empty", false);
            if( !CommonUtils.isNull(callback) ) {
                callback.onCallback(new SetCiProfileResult(-1, -253));
            }
            return;
        }

        if (CommonUtils.isNullOrEmpty(getUserId())) {
            AbxLog.e("setCiProperty() userId is null or empty", false);
            if( !CommonUtils.isNull(callback) ) {
                callback.onCallback(new SetCiProfileResult(-1, -254));
            }
            return;
        }

        ((SdkController) controller).submit(SdkController.Command.SET_CI_PROPERTY, key, value, callback);
    }

    /**
     * Applies the same truncation and cap as saveUserProperties, but keys stay unprefixed and the
     * builder is returned instead of queued. A caller may therefore get fewer entries than it
     * passed, with the overflow only logged.
     */
    public final PropertyUpdateBuilder buildUserProperties(final JSONObject data) {
        PropertyUpdateBuilder updateBuilder = new PropertyUpdateBuilder();

        MapDataModel userProperties = ((SdkController) controller).getCurrentUserPropertyModel();
        JSONObject parseUserProperties = CommonUtils.parseValueWithDataType(CommonUtils.truncate(data, getMaxPropertyKeys()), CommonUtils.FixType.PREFIX);

        final Iterator<String> iterator = parseUserProperties.keys();
        int size = userProperties.properties.size();
        while (iterator.hasNext()) {
            if (size >= ((ServiceContainer) component).eventConnector.propertyMaxSize) {
                AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " +
                        ((ServiceContainer) component).eventConnector.propertyMaxSize, true);
                break;
            }

            final String key = iterator.next();
            try {
                updateBuilder.set(key, parseUserProperties.get(key));
                size++;
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: ", e, true);
            }
        }
        return updateBuilder;
    }

    /**
     * A null activity is allowed: appContext then keeps its old value. The duplicate guard runs
     * after the context update, so even a rejected call refreshes appContext.
     */
    public void onPause(Activity activity) {
        if (CommonUtils.notNull(activity)) {
            this.appContext = activity.getApplicationContext();
        }

        if(isRecentCall(lastPauseTime)) {
            AbxLog.w("duplicate call prevented: onPause", true);
            return;
        }
        lastPauseTime = System.currentTimeMillis();

        //close IAMmessage
        InAppMessageManager inAppMessageManager = InAppMessageManager.SingletonHolder.INSTANCE;
        // The in-app message is dismissed with reason ON_PAUSE and the activity detached before
        // the pause command is queued, so no message stays attached to a paused activity.
        inAppMessageManager.onClose(DismissReason.ON_PAUSE);
        inAppMessageManager.setActivity(null);

        SdkController sdkController = (SdkController) controller;
        AppComponents repository = sdkController.sdkListener;
        ((ServiceContainer) sdkController.components).eventListeners.isForeground.set(false);
        ((ServiceContainer) sdkController.components).eventObservable.cancelTimer();
        sdkController.submit(SdkController.Command.ON_PAUSE, activity);
    }

    /**
     * The activity must not be null, since its context is read before any check.
     */
    public void onResume(Activity activity) {
        appContext = activity.getApplicationContext();

        if(isRecentCall(lastResumeTime)) {
            AbxLog.w("duplicate call prevented: onResume", true);
            return;
        }
        lastResumeTime = System.currentTimeMillis();

        //show IAM message
        InAppMessageManager inAppMessageManager = InAppMessageManager.SingletonHolder.INSTANCE;
        // The activity is attached first so a pending message can be shown on it. The pending
        // message is cleared after show() so it appears only once.
        inAppMessageManager.setActivity(activity);
        DfnInAppMessage pendingMessage = inAppMessageManager.getPendingMessage();
        if (CommonUtils.notNull(pendingMessage)) {
            inAppMessageManager.show(pendingMessage, null, true);
            inAppMessageManager.clearPendingMessage();
        }

        ((SdkController) controller).onResume(activity);
    }

    /**
     * True when less than 10 ms separate now from the given time. With a last call at 1000 and now
     * 1005, the difference is 5 and the call is skipped. A difference of 10 or more, or the
     * initial value 0, lets it through. A clock that moved backwards gives a negative difference
     * and also counts as recent.
     */
    public final boolean isRecentCall(long lastLifeCycleTime) {
        if(System.currentTimeMillis() - lastLifeCycleTime < 10L)
            return true;
        return false;
    }

    /**
     * Does not build a notification itself. It copies the FCM data map into a Bundle and sends an
     * explicit broadcast to AbxPushReceiver with the FCM receive action, so display happens in
     * that receiver.
     */
    public void onMessageReceived2(Context context, RemoteMessage remoteMessage) {
        this.appContext = context;
        AbxLog.i("onMessageReceived() from: " + remoteMessage.getFrom() + " priority: " + remoteMessage.getPriority()
                + " original_priority: " + remoteMessage.getOriginalPriority(), true);

        Intent newIntent = new Intent(context, AbxPushReceiver.class);
        newIntent.setAction("com.google.android.fcm.intent.RECEIVE");

        Bundle bundle = CommonUtils.convertToBundle(remoteMessage.getData());
        newIntent.putExtras(bundle);

        context.sendBroadcast(newIntent);
    }

    /**
     * True only when no first-open id has been stored yet. A null controller, or a registry read
     * that throws (such as a null dataRegistry before startController has run), reports false
     * instead.
     */
    public boolean isFirstOpen() {
        if (CommonUtils.isNull(controller)) return false;

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;
            String firstOpenID = dataRegistry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, (String) null);
            return (firstOpenID == null);
        } catch (Exception e) {
            AbxLog.w("getDataRegistry is called before controller.startcontroller.", e, true);
            return false;
        }
    }

    /**
     * SDK status is checked before the do-not-disturb window, and either condition alone blocks
     * display.
     */
    public boolean canShowPush() {
        if(isSdkUnavailable()) {
            AbxLog.w("Push service is not available : due to SDK status (pause / stop / gdpr)", true);
            return false;
        } else if(isDoNotDisturb()) {
            AbxLog.w("it's DoNotDisturb time. push won't be shown.", true);
            return false;
        }

        return true;
    }

    /**
     * Needs both the enable flag and an 8-digit HHmmHHmm range. For example "22000700" gives start
     * 22:00 and end 07:00 today. Both Dates come from new Date(), so they keep the current seconds
     * and milliseconds and only hours and minutes are replaced, in the device's default time zone.
     */
    public boolean isDoNotDisturb() {
        if (CommonUtils.isNull(controller)) {
            return false;
        }

        DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;
        boolean isEnabled = dataRegistry.getBoolean(DataKey.BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, false);
        if (isEnabled == false) {
            return false;
        }

        dataRegistry = ((SdkController) controller).dataRegistry;
        String timeRange = dataRegistry.getString(DataKey.STRING_DO_NOT_DISTURB_TIME_RANGE, (String) null);
        // A missing or empty range means no window, so pushes are not blocked even when the flag
        // is on.
        if (CommonUtils.isNullOrEmpty(timeRange)) {
            return false;
        }

        try {
            Date startTime = new Date();
            // A string shorter than 8 characters or with non-digits throws in substring or
            // parseInt. The catch below then reports false.
            int startTimeHour = Integer.parseInt(timeRange.substring(0, 2));
            int startTimeMinute = Integer.parseInt(timeRange.substring(2, 4));
            startTime.setHours(startTimeHour);
            startTime.setMinutes(startTimeMinute);

            Date endTime = new Date();
            int endTimeHour = Integer.parseInt(timeRange.substring(4, 6));
            int endTimeMinute = Integer.parseInt(timeRange.substring(6, 8));
            endTime.setHours(endTimeHour);
            endTime.setMinutes(endTimeMinute);

            // A fresh Date is passed because isTimeInRange may move it forward a day, and
            // startTime and endTime are not reused after this call.
            return isTimeInRange(new Date(), startTime, endTime);
        } catch (Exception e) {
            AbxLog.w(e, true);
            return false;
        }
    }

    /**
     * Mutates its arguments: end may move forward a day and now may move forward a day, so callers
     * must pass Date objects they do not reuse. Both bounds are exclusive, since after() and
     * before() are false on an exact match. Example with range 22:00 to 07:00 on the 14th: end
     * becomes 07:00 on the 15th. At 06:00 on the 14th, now is before start and end's day (15) is
     * not start's day (14), so now shifts to 06:00 on the 15th, which falls inside. At 23:30
     * it is inside without shifting.
     */
    public boolean isTimeInRange(Date now, Date start, Date end) {
        // An end earlier in the day than the start means the window crosses midnight. setDate
        // handles overflow, so day 31 plus one rolls into the next month.
        if (end.before(start)) {
            end.setDate(end.getDate() + 1);
        }

        // Times after midnight but before the start belong to the night that began yesterday. They
        // are shifted onto the same next-day date as the moved end. The end's day differs from the
        // start's only when the end was moved, also across a month's end.
        if (now.before(start) && end.getDate() != start.getDate()) {
            now.setDate(now.getDate() + 1);
        }

        if (now.after(start) && now.before(end)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the SDK-level push switch. An unset key, a null controller or a failing registry read
     * all give false.
     */
    public boolean isPushEnabled() {
        if (CommonUtils.isNull(controller)) {
            return false;
        }

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;
            return dataRegistry.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE, false);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return false;
        }
    }

    /**
     * A separate stored flag from BOOLEAN_IS_PUSH_ENABLE. This class only reads it, with the same
     * false defaults.
     */
    public boolean isPushEnabledOs() {
        if (CommonUtils.isNull(controller)) {
            return false;
        }

        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;
            return dataRegistry.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, false);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            return false;
        }
    }

    /**
     * Stores the token and logs a set_push event only when it differs from the stored one. It
     * returns early when the SDK is unavailable or the new id is null or empty.
     */
    public void setFCMRegistrationId(String registrationId) {
        if(isSdkUnavailable())
            return;

        // Stays empty if reading the stored id fails, so the new id is then treated as changed.
        String prevRegistrationId = "";
        if (CommonUtils.isNullOrEmpty(registrationId)) {
            AbxLog.w("RegistrationId is null", true);
            return;
        }

        if (CommonUtils.notNull(controller)) {
            try {
                DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;
                prevRegistrationId = dataRegistry.getString(DataKey.STRING_REGISTRATION_ID, (String) null);
            } catch (Exception e) {
                AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
            }
        }

        // A repeated identical token writes nothing and logs no event.
        if (!CommonUtils.isNullOrEmpty(prevRegistrationId) && prevRegistrationId.equals(registrationId)) {
            return;
        }

        try {
            // Written before the event is logged. If the write throws, the method returns and no
            // set_push event is sent.
            getDataRegistry()
                    .put(new TypedParam(DataKey.STRING_REGISTRATION_ID, registrationId, 5, "com.igaworks.v2.core.push.PushController", true));
        } catch (Exception e) {
            AbxLog.w("getDataRegistry is called before controller.startcontroller", e, true);
            return;
        }

        // log set_push event
        TrackedEvent trackedEvent = new TrackedEvent("abx", "set_push", null, 0L, 0L);

        ((SdkController) controller).logEvent(trackedEvent);
    }

    /**
     * Records every id it is asked about and reports whether the id was already recorded. With
     * stored "[5,7]" and eventId 7 it returns true and stores "[5,7,7]", and with eventId 9 it
     * returns false and stores "[5,7,9]". An id of 0 never counts as a duplicate. A null
     * controller returns false without recording anything.
     */
    public boolean checkDuplicateNotification(int eventId) {
        boolean isDuplicate = false;
        if (CommonUtils.isNull(controller)) {
            return false;
        }

        JSONArray list = new JSONArray();
        String beforeIds = "";
        try {
            DataRegistry dataRegistry = ((SdkController) controller).dataRegistry;
            beforeIds = dataRegistry.getString(DataKey.STRING_ABX_NOTIFICATION_ID, (String) null);
        } catch (Exception e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller. Error: " + e.toString(), true);
        }

        // No stored history means this is the first id: it is saved in a new one-element array and
        // reported as new.
        if (CommonUtils.isNullOrEmpty(beforeIds)) {
            saveNotificationId(list, eventId);
            return false;
        }

        try {
            list = new JSONArray(beforeIds);
            for (int i = 0; i < list.length(); i++) {
                int savedEventId = list.getInt(i);
                if (savedEventId != 0 && savedEventId == eventId) {
                    AbxLog.w("duplicate notification: " + eventId, true);
                    isDuplicate = true;
                }
            }
        } catch (JSONException e) {
            // If the stored string is not a JSON array of ints, the method returns false and does
            // not save the current id.
            AbxLog.w("Invalid json array", e, true);
            return false;
        }

        saveNotificationId(list, eventId);
        return isDuplicate;
    }

    /**
     * Appends to the caller's array in place, then writes the whole array back as a string,
     * replacing the previous value.
     */
    public final void saveNotificationId(JSONArray list, int eventId) {
        list.put(eventId);
        getDataRegistry()
                .put(new TypedParam(DataKey.STRING_ABX_NOTIFICATION_ID, list.toString(), 5, "com.igaworks.v2.core.push.PushController", true));
    }

    /**
     * Only a real change is stored and logged as a set_push event. Because isPushEnabled defaults
     * to false, a first call with false stores nothing and logs nothing.
     */
    public void setPushEnabled(boolean enabled) {

        if(isSdkUnavailable())
            return;

        if (isPushEnabled() == enabled) {
            //same as before, don't log
            return;
        }

        try {
            getDataRegistry()
                    .put(new TypedParam(DataKey.BOOLEAN_IS_PUSH_ENABLE, Boolean.valueOf(enabled), 5, "com.igaworks.v2.core.push.PushController", true));
        } catch (Exception e) {
            AbxLog.w("getDataRegistry is called before controller.startcontroller", e, true);
            return;
        }

        // log set_push event
        TrackedEvent trackedEvent = new TrackedEvent("abx", "set_push", null, 0L, 0L);

        ((SdkController) controller).logEvent(trackedEvent);
    }

    /**
     * Schedules a local notification instead of showing it now. A delay in seconds of 30 gives
     * 30000 ms and a trigger time of now plus 30000, while a negative delay is rejected and 0
     * fires at once. The broadcast intent carries the always-show flag, the BIG_TEXT_STYLE marker
     * and the message as JSON under "bigPushProperties".
     */
    public void sendBigTextPush(Context context, io.selvedex.sdk.push2.BigTextMessage bigTextPushProperties, boolean alwaysShowEnable) {
        if(isSdkUnavailable())
            return;

        if (CommonUtils.isNull(bigTextPushProperties)) {
            AbxLog.d("bigTextPushProperties are null!", false);
            return;
        }

        NotificationConfig recorder = this.pushEventRecorder;

        if ((bigTextPushProperties.getSecond() < 0L)) {
            AbxLog.e("Wrong input parameters! Second parmeter must be a positive integer.", false);
            return;
        } else {
            AbxLog.d("PushBridge :: Big Text Client Push ! ", true);

            long delay = bigTextPushProperties.getSecond() * 1000L;
            long triggerTime = System.currentTimeMillis() + delay;

            Intent intent = new Intent("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE");
            intent.setClass(context, AbxPushReceiver.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("alwaysIsShown", alwaysShowEnable);
            bundle.putString("style", "BIG_TEXT_STYLE");

            String bigTextProperties = bigTextPushProperties.toJSONObject().toString();
            if (!CommonUtils.isNull(bigTextProperties)) {
                bundle.putString("bigPushProperties", bigTextProperties);
            }

            intent.putExtras(bundle);

            // The event id is the request code. Different ids give distinct PendingIntents, while
            // the same id with this action and receiver refers to the same one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, bigTextPushProperties.getEventId()
                    , intent, PushUtils.getPendingIntentFlags(context));
            PushUtils.scheduleAlarm(context, 0, triggerTime, pendingIntent);

            // The recorder stores the title, text, event id and trigger time, so getPushEvents can
            // list it later.
            recorder.recordPush(bigTextPushProperties.getBigContentTitle(), bigTextPushProperties.getContentText(), bigTextPushProperties.getEventId(), triggerTime, 1);
        }
    }

    /**
     * Follows sendBigTextPush step for step, but it marks BIG_PICTURE_STYLE and puts the JSON
     * under "bigPictureProperties", a different extra key from the big-text path.
     */
    public void sendBigPicturePush(Context context, io.selvedex.sdk.push2.BigPictureMessage bigPicturePushProperties, boolean alwaysShowEnable) {
        if(isSdkUnavailable())
            return;
        if (CommonUtils.isNull(bigPicturePushProperties)) {
            AbxLog.d("bigPicturePushProperties are null!", false);
            return;
        }

        NotificationConfig recorder = this.pushEventRecorder;
        if ((bigPicturePushProperties.getSecond() < 0L)) {
            AbxLog.e("Wrong input parameters! Second parmeter must be a positive integer.", false);
            return;
        } else {
            AbxLog.d("PushBridge :: Big Picture Client Push ! ", true);

            // Seconds are converted to milliseconds. A delay of 5 gives an alarm 5000 ms after the
            // current wall-clock time.
            long delay = bigPicturePushProperties.getSecond() * 1000L;
            long triggerTime = System.currentTimeMillis() + delay;


            Bundle bundle = new Bundle();
            bundle.putBoolean("alwaysIsShown", alwaysShowEnable);
            bundle.putString("style", "BIG_PICTURE_STYLE");

            String bigPictureProperties = bigPicturePushProperties.toJSONObject().toString();
            if (!CommonUtils.isNull(bigPictureProperties)) {
                bundle.putString("bigPictureProperties", bigPictureProperties);
            }

            Intent intent = new Intent("com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE");
            intent.setClass(context, AbxPushReceiver.class);
            intent.putExtras(bundle);

            // Like the big-text path, the event id is the request code, so each id maps to its own
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, bigPicturePushProperties.getEventId()
                    , intent, PushUtils.getPendingIntentFlags(context));
            PushUtils.scheduleAlarm(context, 0, triggerTime, pendingIntent);

            recorder.recordPush(bigPicturePushProperties.getBigContentTitle(), bigPicturePushProperties.getContentText(), bigPicturePushProperties.getEventId(), triggerTime, 1);
        }
    }

    /**
     * Returns the recorded push events from the container's instanceManager store cast to
     * PushStore. When the SDK is unavailable, or on a JSON or any other error, it returns an empty
     * array, never null.
     */
    public JSONArray getPushEventArray() {
        try {
            if (isSdkUnavailable())
                return new JSONArray();

            NotificationConfig recorder = ((ServiceContainer) component).instanceManager;
            JSONArray pushEvents;
            try {
                pushEvents = ((PushStore) recorder.store).getEvents();
            } catch (JSONException e) {
                AbxLog.e(e, true);
                pushEvents = new JSONArray();
            }
            return pushEvents;
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
        return new JSONArray();
    }

    /**
     * Keeps the array's order. An element that is not an object, or that lacks "eventId" or
     * "notification_time", is skipped without logging.
     */
    public List<PushEvent> getPushEvents() {
        ArrayList<PushEvent> result = new ArrayList();
        JSONArray arr = getPushEventArray();

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject jsonObj = arr.getJSONObject(i);
                int eventId = jsonObj.getInt("eventId");
                long notificationTime = jsonObj.getLong("notification_time");
                result.add(new PushEvent(eventId, notificationTime));
            } catch (JSONException e) {
                continue;
            }
        }
        return result;
    }

    /**
     * Stores priority and visibility as Long values, one put each. If the second put throws, the
     * first value stays written.
     */
    public void setPushProperties(int priority, int visibility) {
        try {
            getDataRegistry().put(new TypedParam(DataKey.LONG_PUSH_DB_PRIORITY, Long.valueOf(priority), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
            getDataRegistry().put(new TypedParam(DataKey.LONG_PUSH_DB_VISIBILITY, Long.valueOf(visibility), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    /**
     * Delegates to MiscUtils with the controller's registry and a no-op callback. If that throws
     * (for example before the registry exists), the error is logged and the SDK is reported as
     * available.
     */
    public boolean isSdkUnavailable() {
        try {
            return MiscUtils.isSdkDisabled(((SdkController) controller).dataRegistry, () -> {});
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
        return false;
    }

    /**
     * Rewrites the process-wide static ApiUrls fields, so the last PushBridge constructed decides
     * the endpoints for everything. Meta-data "SelvedexServerMode" 1 selects the set logged as dev,
     * 2 the set logged as stage, and any other value the live set. "DfnRegion" equal to "ap1"
     * picks the ap1 hosts within that set.
     */
    public void applyServerEndpoints(Context context) {
        int sdkBackendMode;

        // A missing key makes getInt return 0. A missing meta-data bundle throws
        // NullPointerException, which also sets mode 0. In both cases the live set is chosen.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            sdkBackendMode = aBundle.getInt("SelvedexServerMode");
        } catch (Exception e) {
            AbxLog.e(e, true);
            sdkBackendMode = 0;
        }

        String dfnRegion = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // A missing key gives null, and "ap1".equals(null) is false, so the non-ap1 hosts are
            // used.
            dfnRegion = aBundle.getString("DfnRegion");
        } catch (Exception e) {
            AbxLog.e(e, true);
        }

        boolean isSeoulServer = "ap1".equals(dfnRegion);
        final String seoulPostFix = isSeoulServer ? "_SEOUL" : "";

        if (sdkBackendMode == 1) {
            ApiUrls.eventBaseUrl = isSeoulServer ? "https://ap1.event-qa.analytics.example" : "https://ap2.event-qa.analytics.example";
            ApiUrls.iamCampaignUrl = isSeoulServer ? "https://iam-api-dev.ap1.gf.analytics.example/api/v7/inappmessage/campaigns/get"
                    : "https://iam-api-dev.gf.tracker.example/api/v7/inappmessage/campaigns/get";
            ApiUrls.gdprBaseUrl = isSeoulServer ? "https://gdpr-qa.analytics.example" : "https://gdpr-qa.tracker.example";
            ApiUrls.webApiBaseUrl = isSeoulServer ? "https://web-api-dev.ap1.gf.analytics.example"
                    : "https://web-api-dev.ap2.gf.analytics.example";
            // The dev branch sets this derived value early too. The shared assignment after the
            // branches writes it again from the same base.
            ApiUrls.eventApiBaseUrl = ApiUrls.eventBaseUrl + ApiUrls.API_PATH_SUFFIX;
            ApiUrls.sdkConfigUrl = "https://static.tracker.example/dev/sdk.config/%s/config.json";
            ApiUrls.profileUrl = isSeoulServer ? "https://ap1.sdk-qa.analytics.example/api/v1/users/profile"
                    : "https://ap2.sdk-qa.analytics.example/api/v1/users/profile";
            ApiUrls.profileUpdateUrl = isSeoulServer ? "https://ap1.sdk-qa.analytics.example/api/v1/users/profile/update"
                    : "https://ap2.sdk-qa.analytics.example/api/v1/users/profile/update";
            ApiUrls.ciUpdateUrl = isSeoulServer ? "https://ap1.sdk-qa.analytics.example/api/v1/users/ci/update"
                    : "https://ap2.sdk-qa.analytics.example/api/v1/users/ci/update";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER" + seoulPostFix, true);
        } else if (sdkBackendMode == 2) {
            ApiUrls.eventBaseUrl = isSeoulServer ? "https://ap1.event-stage.analytics.example" : "https://ap2.event-stage.analytics.example";
            ApiUrls.iamCampaignUrl = isSeoulServer ? "https://iam-api.ap1.gf.analytics.example/api/v7/inappmessage/campaigns/get"
                    : "https://iam-api.gf.tracker.example/api/v7/inappmessage/campaigns/get";
            ApiUrls.gdprBaseUrl = isSeoulServer ? "https://gdpr.analytics.example" : "https://gdpr.tracker.example";
            ApiUrls.webApiBaseUrl = isSeoulServer ? "https://web-api.ap1.gf.analytics.example" : "https://web-api.ap2.gf.analytics.example";
            ApiUrls.sdkConfigUrl = "https://static.tracker.example/prod/sdk.config/%s/config.json";
            ApiUrls.profileUrl = isSeoulServer ? "https://ap1.sdk.analytics.example/api/v1/users/profile"
                    : "https://ap2.sdk.analytics.example/api/v1/users/profile";
            ApiUrls.profileUpdateUrl = isSeoulServer ? "https://ap1.sdk.analytics.example/api/v1/users/profile/update"
                    : "https://ap2.sdk.analytics.example/api/v1/users/profile/update";
            ApiUrls.ciUpdateUrl = isSeoulServer ? "https://ap1.sdk.analytics.example/api/v1/users/ci/update"
                    : "https://ap2.sdk.analytics.example/api/v1/users/ci/update";
            AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER" + seoulPostFix, true);
        } else {
            ApiUrls.eventBaseUrl = isSeoulServer ? "https://ap1.event.analytics.example" : "https://ap2.event.analytics.example";
            ApiUrls.iamCampaignUrl = isSeoulServer ? "https://iam-api.ap1.gf.analytics.example/api/v7/inappmessage/campaigns/get"
                    : "https://iam-api.gf.tracker.example/api/v7/inappmessage/campaigns/get";
            ApiUrls.gdprBaseUrl = isSeoulServer ? "https://gdpr.analytics.example" : "https://gdpr.tracker.example";
            ApiUrls.webApiBaseUrl = isSeoulServer ? "https://web-api.ap1.gf.analytics.example" : "https://web-api.ap2.gf.analytics.example";
            ApiUrls.sdkConfigUrl = "https://static.tracker.example/prod/sdk.config/%s/config.json";
            ApiUrls.profileUrl = isSeoulServer ? "https://ap1.sdk.analytics.example/api/v1/users/profile"
                    : "https://ap2.sdk.analytics.example/api/v1/users/profile";
            ApiUrls.profileUpdateUrl = isSeoulServer ? "https://ap1.sdk.analytics.example/api/v1/users/profile/update"
                    : "https://ap2.sdk.analytics.example/api/v1/users/profile/update";
            ApiUrls.ciUpdateUrl = isSeoulServer ? "https://ap1.sdk.analytics.example/api/v1/users/ci/update"
                    : "https://ap2.sdk.analytics.example/api/v1/users/ci/update";
            if (isSeoulServer)
                AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER_SEOUL", true);
        }

        // These derived URLs are built after the branch from whichever event, gdpr and web-api
        // bases it chose, so they must stay below it.
        ApiUrls.gdprRequestUrl = ApiUrls.gdprBaseUrl + "/api/opengdpr_requests";
        ApiUrls.eventBulkUrl = ApiUrls.eventBaseUrl + "/api/v6/event/bulk/%s";
        ApiUrls.deferredDeeplinkUrl = ApiUrls.eventBaseUrl + "/api/v6/deferred-deeplink2/%s";
        ApiUrls.drworksUrl = ApiUrls.eventBaseUrl + "/api/v6/drworks/%s";
        ApiUrls.actionHistoryListUrl = ApiUrls.webApiBaseUrl + "/api/v6/ActionHistory/List";
        ApiUrls.actionHistoryDeviceUrl = ApiUrls.webApiBaseUrl + "/api/v6/actionhistory/%s/device/%s";
        ApiUrls.actionHistoryUserUrl = ApiUrls.webApiBaseUrl + "/api/v6/actionhistory/%s/user/%s";
        ApiUrls.eventApiBaseUrl = ApiUrls.eventBaseUrl + ApiUrls.API_PATH_SUFFIX;
        ApiUrls.attributionUrl = ApiUrls.eventBaseUrl + "/api/v1/attribution/%s";
        // Runs last, after every static field above has been assigned.
        ApiUrls.applyRequestUrls();
    }

    /**
     * The same limit serves both for truncating input and for capping the total stored count in
     * the property methods.
     */
    public int getMaxPropertyKeys() {
        return ((ServiceContainer) component).eventConnector.propertyMaxSize;
    }

    /**
     * Prefers the stored user id and falls back to the session manager's value, which must be a
     * RepositoryImpl, when the stored one is null or empty. The CI and subscription methods depend
     * on this result being non-empty.
     */
    public String getUserId() {
        String userId = getDataRegistry().getString(DataKey.STRING_USER_ID, "");
        if (CommonUtils.isNullOrEmpty(userId)) {
            userId = ((RepositoryImpl) ((ServiceContainer) component).sessionManager).getUserId();
        }
        return userId;
    }

    /**
     * Passes every argument straight to the controller's queue with no checks here. Results arrive
     * only through the completion.
     */
    public void fetchActionHistory(final String userId,
                                   final ActionHistoryIdType idType,
                                   final List<String> actionIds,
                                   final Completion<Result<List<ActionHistory>>> completion) {
        ((SdkController) controller).submit(SdkController.Command.FETCH_ACTION_HISTORY_FROM_SERVER, userId, idType, actionIds, completion);
    }

    /**
     * Like fetchActionHistory, it queues the request unchecked, and the outcome comes back through
     * the completion.
     */
    public void deleteAllActionHistory(final String userId,
                                       final ActionHistoryIdType idType,
                                       final Completion<Result<Empty>> completion) {
        ((SdkController) controller).submit(SdkController.Command.DELETE_ALL_ACTION_HISTORY, userId, idType, completion);
    }

    /**
     * Without a user id the callback gets GetSubscriptionStatusResult(-1, -254) at once and
     * nothing is queued. A null callback is still queued.
     */
    public void getSubscriptionStatus2(final SelveDexRm.GetSubscriptionStatusCallback callback) {
        if (CommonUtils.isNullOrEmpty(getUserId())) {
            AbxLog.e("getSubscriptionStatus() userId is null or empty", false);
            if( !CommonUtils.isNull(callback) ) {
                callback.onCallback(new GetSubscriptionStatusResult(-1, -254));
            }
            return;
        }
        ((SdkController) controller).submit(SdkController.Command.GET_SUBSCRIPTION_STATUS, callback);
    }

    /**
     * The null status check runs before the user-id check. So a call with a null status and no
     * user gets -253, not -254.
     */
    public void setSubscriptionStatus2(SubscriptionStatus subscriptionStatus, SelveDexRm.SetSubscriptionStatusCallback callback) {
        if (CommonUtils.isNull(subscriptionStatus)) {
            AbxLog.e("setSubscriptionStatus() subscriptionStatus is null", false);
            if( !CommonUtils.isNull(callback) ) {
                callback.onCallback(new SetSubscriptionStatusResult(-1, -253));
            }
            return;
        }
        if (CommonUtils.isNullOrEmpty(getUserId())) {
            AbxLog.e("setSubscriptionStatus() userId is null or empty", false);
            if( !CommonUtils.isNull(callback) ) {
                callback.onCallback(new SetSubscriptionStatusResult(-1, -254));
            }
            return;
        }
        ((SdkController) controller).submit(SdkController.Command.SET_SUBSCRIPTION_STATUS, subscriptionStatus, callback);
    }

    /**
     * Returns the same store object that startController assigns as the controller's dataRegistry.
     */
    public DataRegistry getDataRegistry() {
        return ((ServiceContainer) component).keyValueStore;
    }

    /**
     * Maps the enum to an opaque ARGB int through Color.rgb. Any constant without a case keeps -1,
     * which equals 0xFFFFFFFF, the same value as WHITE. A null pushColor makes the switch throw
     * NullPointerException, which is logged, and then no color is set.
     */
    public void setNotificationColor(String eventId, String category, SelveDexRm.PushColor pushColor) {
        try {
            int colorInt = -1;

            switch (pushColor) {
                case BLACK:
                    colorInt = Color.rgb(0, 0, 0);
                    break;
                case RED:
                    colorInt = Color.rgb(255, 0, 0);
                    break;
                case BLUE:
                    colorInt = Color.rgb(0, 0, 255);
                    break;
                case GREEN:
                    colorInt = Color.rgb(0, 255, 0);
                    break;
                case WHITE:
                    colorInt = Color.rgb(255, 255, 255);
                    break;
                case YELLOW:
                    colorInt = Color.rgb(255, 255, 0);
                    break;
            }

            ((ServiceContainer) component).instanceManager.setColor(eventId, category, colorInt);
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
    }
}

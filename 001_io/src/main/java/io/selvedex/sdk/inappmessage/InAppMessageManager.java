/*
 * Shows one in-app message at a time on the current Android activity and handles its closing.
 * show() runs its guard checks on the calling thread. It then moves to a single-thread executor,
 * where it updates the campaign's frequency counters in the local database, builds a web-based
 * view for the message type and calls showMessage. State is shared through atomic flags and
 * through soft or weak references: a stored view blocks further shows, a message that could not be
 * shown is kept as pending, and onClose with handleCloseAction decides whether that message stays
 * pending. setFactory and setActivity must be called first, because show needs both the service
 * container and an activity.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.igaworks.v2.core.SelveDexRm;

import io.selvedex.sdk.inappmessage.bridge.InAppWebController;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.EventDispatcher;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DismissReason;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.event.Component;
import io.selvedex.sdk.event.ServiceContainer;
import io.selvedex.sdk.helper.IoUtils;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.ui.inappmessage.InAppMessageRepository;
import io.selvedex.sdk.utils.CommonUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class InAppMessageManager {

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class, and JVM class
     * initialisation makes that creation happen once across threads.
     */
    public static class SingletonHolder {
        public static final InAppMessageManager INSTANCE = new InAppMessageManager();
    }

    public static InAppMessageManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public final AtomicBoolean isShown = new AtomicBoolean(false); // In App Message가 화면에 모달 형태로 보여짐 (또는 보여지려고 시도중)
    public final AtomicBoolean isInProgress = new AtomicBoolean(false); // shown == false 더라도 헬퍼 변수에서 흐름 진행 중
    /**
     * When true, show() and canShowInAppMessage() refuse every request.
     */
    public final AtomicBoolean isPaused = new AtomicBoolean(false);
    public final AtomicBoolean isLoaded = new AtomicBoolean(false);

    /**
     * The garbage collector may clear these soft references, and the code treats a cleared
     * reference the same as no view or no pending message.
     */
    public SoftReference<InAppMessageView> viewFactoryRef;
    public SoftReference<DfnInAppMessage> pendingMessageRef;
    /**
     * Held weakly, so the manager does not keep the current activity alive; it is replaced through
     * setActivity.
     */
    public WeakReference<Activity> activityRef;
    /**
     * The activity the current view was shown on; onClose uses this reference rather than
     * activityRef, so the close is handled on that same activity.
     */
    public SoftReference<Activity> shownActivityRef;
    /**
     * Created lazily by canShowInAppMessage() or show(), and recreated there after a shutdown;
     * because it is single-threaded, submitted shows run one after another in submit order.
     */
    public ExecutorService inAppMessageExecutorService;

    /**
     * Expected to be a ServiceContainer: every method that uses it casts it, so any other
     * Component type throws ClassCastException.
     */
    public Component factory;

    /**
     * In App Message 가 활성화인지 확인합니다.
     */
    public final boolean isInAppMessageActive() {
        if (CommonUtils.isNull(factory)) {
            return false;
        }

        if (CommonUtils.isNull(((ServiceContainer) factory).keyValueStore)) {
            return false;
        }

        // The feature counts as active only when the stored config value is exactly 1; the -1
        // default for a missing key, 0 or any other value means inactive.
        if (((ServiceContainer) factory).keyValueStore.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            return false;
        }

        return true;
    }

    public final InAppMessageRepository getViewFactory() {
        // Returns the container's inAppMessageManager field typed as the repository; show and the
        // event lookup use it for the database helper, counter updates and message queries.
        return ((ServiceContainer) factory).inAppMessageManager;
    }

    /**
     * Runs the same guards as show(), in the same order, with no message or activity check; it
     * only logs and returns false instead of calling a completion.
     */
    public final boolean canShowInAppMessage() {
        // Side effect: this may create a new executor before any other check runs.
        if (inAppMessageExecutorService == null || inAppMessageExecutorService.isShutdown()) {
            inAppMessageExecutorService = Executors.newSingleThreadExecutor();
        }

        if (inAppMessageExecutorService == null) {
            AbxLog.w("canShowInAppMessage() inAppMessageExecutorService is null", true);
            return false;
        }

        if (inAppMessageExecutorService.isShutdown()) {
            AbxLog.w("canShowInAppMessage() inAppMessageExecutorService is shutdown", true);
            return false;
        }

        if (CommonUtils.isNull(factory)) {
            AbxLog.w("canShowInAppMessage() factory is null", true);
            return false;
        }

        if (((ServiceContainer) factory).keyValueStore.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1) {
            AbxLog.w("canShowInAppMessage() InAppMessage is not active", true);
            return false;
        }

        if (isShown.get()) {
            AbxLog.w("shcanShowInAppMessageow() InAppMessage is already shown", true);
            return false;
        }

        // A view still held here means the previous message was not released through
        // clearViewFactory() and its soft reference was not cleared.
        if (CommonUtils.notNull(viewFactoryRef) && CommonUtils.notNull(viewFactoryRef.get())) {
            AbxLog.w("canShowInAppMessage() inAppMessageViewFactory is not null", true);
            return false;
        }

        if (isInProgress.get()) {
            AbxLog.w("canShowInAppMessage() InAppMessage is in progress", true);
            return false;
        }

        if (isPaused.get()) {
            AbxLog.w("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage().", true);
            return false;
        }

        return true;
    }

    /**
     * Early failures go to completion on the calling thread and return at once; once queued, the
     * rest runs on the executor and completion is called from there. A null completion is allowed
     * everywhere.
     */
    public void show(final DfnInAppMessage inAppMessage, final Completion<Result<Empty>> completion, final boolean animated) {

        if (inAppMessageExecutorService == null || inAppMessageExecutorService.isShutdown()) {
            inAppMessageExecutorService = Executors.newSingleThreadExecutor();
        }

        if (inAppMessageExecutorService == null) {
            AbxLog.w("show() inAppMessageExecutorService is null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("inAppMessageExecutorService is null"));
            }
            return;
        }

        if (inAppMessageExecutorService.isShutdown()) {
            AbxLog.w("show() inAppMessageExecutorService is shutdown", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("inAppMessageExecutorService is shutdown"));
            }
            return;
        }

        if (inAppMessage == null) {
            AbxLog.w("show() No Valid InAppMessage", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("No Valid InAppMessage"));
            }
            return;
        }

        if (CommonUtils.isNull(factory)) {
            AbxLog.w("show() factory is null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("factory is null"));
            }
            return;
        }

        if (((ServiceContainer) factory).keyValueStore.getLong(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1) {
            AbxLog.w("show() InAppMessage is not active", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("InAppMessage is not active"));
            }
            return;
        }

        if (isShown.get()) {
            AbxLog.w("show() InAppMessage is already shown", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("InAppMessage is already shown"));
            }
            return;
        }

        if (CommonUtils.notNull(viewFactoryRef) && CommonUtils.notNull(viewFactoryRef.get())) {
            AbxLog.w("show() inAppMessageViewFactory is not null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("inAppMessageViewFactory is not null"));
            }
            return;
        }

        if (isInProgress.get()) {
            AbxLog.w("show() InAppMessage is in progress", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("InAppMessage is in progress"));
            }
            return;
        }

        if (isPaused.get()) {
            AbxLog.w("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage().", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("InAppMessage is paused. If you want to use, then you should call SelvedexRM.resumeInAppMessage()."));
            }
            return;
        }

        // With no activity the message is stored as pending, so a later show() with animated false
        // can pick it up.
        if (CommonUtils.isNull(getActivity())) {
            AbxLog.w("show() activity is null", true);
            if (CommonUtils.notNull(completion)) {
                completion.handle(Error.of("activity is null"));
            }
            pendingMessageRef = new SoftReference<>(inAppMessage);
            return;
        }

        // Set before submitting, so a second show() arriving while this work is queued is turned
        // away by the in-progress check.
        isInProgress.set(true);
        inAppMessageExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                boolean finalAnimated = animated;
                DfnInAppMessage finalInAppMessage = inAppMessage;

                // A pending message takes over only in a non-animated call: it replaces
                // inAppMessage, is shown animated and is removed from pending. Example: show(B, c,
                // false) with A pending displays A with animation, and B is not shown.
                if (!animated) {
                    DfnInAppMessage pendingMessage = getPendingMessage();
                    if (CommonUtils.notNull(pendingMessage)) {
                        finalAnimated = true;
                        finalInAppMessage = pendingMessage;
                        clearPendingMessage();
                    }
                }

                // Checked again because the activity may be gone by the time the executor runs;
                // this failure path stores the chosen message as pending and clears isInProgress.
                final Activity activity = getActivity();
                if (CommonUtils.isNull(activity)) {
                    AbxLog.w("show() activity is null", true);
                    if (CommonUtils.notNull(completion)) {
                        completion.handle(Error.of("activity is null"));
                    }
                    pendingMessageRef = new SoftReference<>(finalInAppMessage);
                    isInProgress.set(false);
                    return;
                }

                AbxLog.d("InAppMessageManager show(). " + System.currentTimeMillis(), true);

                InAppMessageRepository factoryRef = getViewFactory();

                // Only reads go through this handle; counter changes are written through
                // updateCurrentFrequency on the repository.
                SQLiteDatabase db = ((SQLiteOpenHelper) factoryRef.dbHelper).getReadableDatabase(); //read only mode

                // The user id is bound only for user_id messages and is compared with each row's
                // FrequencyUserId.
                String userId = SelveDexRm.getUserId();
                String currentCampaignId = finalInAppMessage.getCampaignId();

                // Selects this campaign's counter rows for the message's identifier type, but only
                // while the session count is below the per-session cap; a cap of 0 lets every row
                // through. If no row matches, no counter changes, and the message is still shown.
                String query2Step2 = "SELECT FrequencyLastGroupCount, FrequencyLastGroupStartTime, CurrentFrequencyCapPerSession, CurrentFrequencyCapPerUser, FrequencyUserId"
                        + ", FrequencyCapForPeriodInMinutes, FrequencyCapForPeriodPerPeriod, FrequencyCapPerUser, EndDateTime, InAppIdentifierType"
                        + " FROM CurrentFrequency"
                        + " JOIN InAppMessage"
                        + " ON CurrentFrequency.CampaignId = InAppMessage.CampaignId"
                        + " WHERE CurrentFrequency.CampaignId = ? "
                        + " AND CurrentFrequency.FrequencyIdentifierType = ? "
                        + " AND (CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession"
                        + " OR InAppMessage.FrequencyCapPerSession = 0 )";
                // String.valueOf turns a null campaign id or user id into the text "null";
                // identifierType itself must be non-null, because equals is called on it next.
                String[] queryArgs = new String[]{String.valueOf(currentCampaignId), String.valueOf(finalInAppMessage.identifierType)};

                // For user_id messages the rows are narrowed to the current user, and the user id
                // is added as a third argument.
                if (finalInAppMessage.identifierType.equals("user_id")) {
                    query2Step2 = "SELECT FrequencyLastGroupCount, FrequencyLastGroupStartTime, CurrentFrequencyCapPerSession, CurrentFrequencyCapPerUser, FrequencyUserId"
                            + ", FrequencyCapForPeriodInMinutes, FrequencyCapForPeriodPerPeriod, FrequencyCapPerUser, EndDateTime, InAppIdentifierType"
                            + " FROM CurrentFrequency"
                            + " JOIN InAppMessage"
                            + " ON CurrentFrequency.CampaignId = InAppMessage.CampaignId"
                            + " WHERE CurrentFrequency.CampaignId = ? "
                            + " AND CurrentFrequency.FrequencyIdentifierType = ? "
                            + " AND CurrentFrequency.FrequencyUserId = ? "
                            + " AND (CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession"
                            + " OR InAppMessage.FrequencyCapPerSession = 0 )";
                    queryArgs = new String[]{String.valueOf(currentCampaignId), String.valueOf(finalInAppMessage.identifierType), String.valueOf(userId)};
                }

                Cursor cursor = db.rawQuery(query2Step2, queryArgs);
                AbxLog.d("increaseFrequencyByCampaignId: " + cursor.getCount() + " / " + query2Step2, true);
                while (cursor.moveToNext()) {

                    long th_FrequencyLastGroupStartTime_mil, frequencyCapForPeriodInMinutes_mil, endDateTime;
                    int th_FrequencyLastGroupCount, th_CurrentFrequencyCapPerSession, th_CurrentFrequencyCapPerUser, frequencyPerForPeriod;
                    String th_InApp_IdentifierType, th_frequencyUserId;

                    th_FrequencyLastGroupStartTime_mil = cursor.getLong(cursor.getColumnIndex("FrequencyLastGroupStartTime")); //milisecond
                    th_FrequencyLastGroupCount = cursor.getInt(cursor.getColumnIndex("FrequencyLastGroupCount"));
                    th_CurrentFrequencyCapPerSession = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerSession"));
                    th_CurrentFrequencyCapPerUser = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
                    // Example: 30 minutes becomes 1,800,000 ms; the product is computed as long.
                    frequencyCapForPeriodInMinutes_mil = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodInMinutes")) * 60L * 1000L; //DB 에서는 분으로 관리, 계산을 위해 밀리초 단위로 변환
                    frequencyPerForPeriod = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
                    th_InApp_IdentifierType = cursor.getString(cursor.getColumnIndex("InAppIdentifierType")); //상품 단위 메시지인지 사용자 단위 메시지인지 확인
                    endDateTime = cursor.getLong(cursor.getColumnIndex("EndDateTime"));

                    // Read once per row and used both for the window test and as the start of a
                    // new window.
                    long currentTimeInMillisecond = System.currentTimeMillis();

                    th_frequencyUserId = cursor.getString(cursor.getColumnIndex("FrequencyUserId"));

                    // updated marks a row that belongs to the current user; it is set even when a
                    // full period window leaves the counters unchanged, so the fallback below
                    // never runs for that row.
                    boolean updated = false;
                    if (th_InApp_IdentifierType != null && th_InApp_IdentifierType.equals("user_id")) {
                        if (userId != null && userId.equals(th_frequencyUserId)) {
                            updated = true;
                            // With no per-period limit, every display adds 1 to the session, user
                            // and group counts and moves the group start to now.
                            if (frequencyPerForPeriod == 0) { //Total Limit인 경우,
                                factoryRef.updateCurrentFrequency(currentCampaignId, th_CurrentFrequencyCapPerSession + 1, th_CurrentFrequencyCapPerUser + 1, currentTimeInMillisecond, th_FrequencyLastGroupCount + 1, th_InApp_IdentifierType, userId, endDateTime);
                            } else { // Period Limit인 경우,
                                // Example: start 0, period 1,800,000 ms, now 2,000,000 gives
                                // 1,800,000 < 2,000,000, so a new window starts at now with count
                                // 1. At now 1,000,000 with count 2 of 3, the count becomes 3 and
                                // the start is kept. With count 3 of 3, nothing is written.
                                if (th_FrequencyLastGroupStartTime_mil + frequencyCapForPeriodInMinutes_mil < currentTimeInMillisecond) { //Period Limit밖에 있다.
                                    factoryRef.updateCurrentFrequency(currentCampaignId, th_CurrentFrequencyCapPerSession + 1, th_CurrentFrequencyCapPerUser + 1, currentTimeInMillisecond, 1, th_InApp_IdentifierType, userId, endDateTime); //카운팅 1로 초기화
                                } else {
                                    if (th_FrequencyLastGroupCount < frequencyPerForPeriod) { // Period 내에 있지만 카운트 여유있음. count +1
                                        factoryRef.updateCurrentFrequency(currentCampaignId, th_CurrentFrequencyCapPerSession + 1, th_CurrentFrequencyCapPerUser + 1, th_FrequencyLastGroupStartTime_mil, th_FrequencyLastGroupCount + 1, th_InApp_IdentifierType, userId, endDateTime);
                                    }
                                }
                            }
                        }
                    }

                    /**
                     * 사용자 단위 코드와 거의 동일함.
                     */
                    if (updated == false) {
                        // Runs for non-user_id rows and for user rows that did not match the
                        // current user: the counting rules are the same, but the user id is
                        // written as null.
                        if (frequencyPerForPeriod == 0) { //Total Limit인 경우,
                            factoryRef.updateCurrentFrequency(currentCampaignId, th_CurrentFrequencyCapPerSession + 1, th_CurrentFrequencyCapPerUser + 1, currentTimeInMillisecond, th_FrequencyLastGroupCount + 1, th_InApp_IdentifierType, null, endDateTime);
                        } else { // Period Limit인 경우,
                            if (th_FrequencyLastGroupStartTime_mil + frequencyCapForPeriodInMinutes_mil < currentTimeInMillisecond) { //Period Limit밖에 있다.
                                factoryRef.updateCurrentFrequency(currentCampaignId, th_CurrentFrequencyCapPerSession + 1, th_CurrentFrequencyCapPerUser + 1, currentTimeInMillisecond, 1, th_InApp_IdentifierType, null, endDateTime); //카운팅 1로 초기화
                            } else {
                                if (th_FrequencyLastGroupCount < frequencyPerForPeriod) { // Period 내에 있지만 카운트 여유있음. count +1
                                    factoryRef.updateCurrentFrequency(currentCampaignId, th_CurrentFrequencyCapPerSession + 1, th_CurrentFrequencyCapPerUser + 1, th_FrequencyLastGroupStartTime_mil, th_FrequencyLastGroupCount + 1, th_InApp_IdentifierType, null, endDateTime);
                                }
                            }
                        }
                    }

                }

                IoUtils.closeCursor(cursor);

                EventDispatcher dataSource = ((ServiceContainer) factory).listener;
                InAppWebController webController;
                // A null or empty type fails with the invalid-type error and clears isInProgress;
                // full_screen, modal and sticky_banner all share the same web controller.
                if (CommonUtils.isNullOrEmpty(finalInAppMessage.getType())) {
                    AbxLog.w("inAppMessage Type is null or empty", true);
                    webController = null;
                    SingletonHolder.INSTANCE.isInProgress.set(false);
                } else {
                    switch (finalInAppMessage.getType()) {
                        case "full_screen":
                        case "modal":
                        case "sticky_banner":
                            webController = new InAppWebController(factoryRef, dataSource);
                            break;
                        default:
                            AbxLog.w("Invalid in app message type. Cannot get factory.", true);
                            webController = null;
                            SingletonHolder.INSTANCE.isInProgress.set(false);
                            break;
                    }
                }

                // On this failure only isInProgress was reset; no view or activity reference has
                // been stored yet.
                if (webController == null) {
                    if (CommonUtils.notNull(completion)) {
                        completion.handle(Error.of("Invalid in app message type"));
                    }
                    return;
                }

                // The view is stored before showMessage, so later show() calls are refused by the
                // view check until clearViewFactory(); isInProgress stays true on this path.
                viewFactoryRef = new SoftReference<>(webController);
                shownActivityRef = new SoftReference<>(activity);
                viewFactoryRef.get().showMessage(activity, finalInAppMessage, finalAnimated);

                // Success means showMessage was called; it is reported on the executor thread.
                if (CommonUtils.notNull(completion)) {
                    completion.handle(Success.empty());
                }
            }
        });
    }

    /**
     * If the shown activity is gone, the view is dropped and isInProgress cleared. If the view is
     * already gone, it returns with the flags untouched. A false isShown is only logged and does
     * not stop the close.
     */
    public void onClose(DismissReason reason) {
        AbxLog.i("onClose() " + reason, true);

        if (CommonUtils.isNull(shownActivityRef)) {
            AbxLog.w("onClose() activity Reference is null", true);
            clearViewFactory();
            isInProgress.set(false);
            return;
        }

        final Activity activity = shownActivityRef.get();
        if (CommonUtils.isNull(activity)) {
            AbxLog.w("onClose() activity is null", true);
            clearViewFactory();
            isInProgress.set(false);
            return;
        }

        if (!isShown.get()) {
            AbxLog.w("onClose() inAppMessage is not shown", true);
        }

        if (CommonUtils.isNull(viewFactoryRef)) {
            AbxLog.w("onClose() inAppMessageViewFactory Reference is null", true);
            return;
        }

        if (CommonUtils.isNull(viewFactoryRef.get())) {
            AbxLog.w("onClose() inAppMessageViewFactory is null", true);
            return;
        }

        // Marked as in progress while the view's close handling runs.
        isInProgress.set(true);

        // handleCloseAction runs first, so the pending decision reads the message from the view
        // while it is still stored.
        handleCloseAction(reason);
        viewFactoryRef.get().handleLifecycle(activity, reason);
    }

    /**
     * Returns without changes when there is no view or no message. Other reasons drop any pending
     * message, while the two listed ordinals keep the view's message for a later non-animated
     * show().
     */
    public void handleCloseAction(DismissReason reason) {
        if (CommonUtils.isNull(viewFactoryRef)) return;
        if (CommonUtils.isNull(viewFactoryRef.get())) return;
        if (CommonUtils.isNull(viewFactoryRef.get().getMessage())) return;

        // the dismiss reasons with ordinal 7 and 9 keep the shown message pending
        int ordinal = reason.ordinal();
        if (ordinal != 7 && ordinal != 9) {
            clearPendingMessage();
        } else {
            pendingMessageRef = new SoftReference<>(viewFactoryRef.get().getMessage());
        }
    }

    public Activity getActivity() {
        if (activityRef == null) return null;

        return activityRef.get();
    }

    /**
     * A null activity only clears the existing weak reference, so getActivity() then returns null;
     * a new activity replaces the old reference after clearing it.
     */
    public void setActivity(Activity activity) {
        if (activity == null) {
            if (CommonUtils.notNull(activityRef)) {
                activityRef.clear();
            }
            return;
        }

        if (CommonUtils.notNull(activityRef)) {
            activityRef.clear();
        }

        activityRef = new WeakReference<>(activity);
    }

    public void setFactory(Component factory) {
        this.factory = factory;
    }

    public DfnInAppMessage getPendingMessage() {
        if (CommonUtils.isNull(pendingMessageRef)) return null;

        return pendingMessageRef.get();
    }

    /**
     * Clearing and nulling the reference lets the view check in show() and canShowInAppMessage()
     * pass again.
     */
    public void clearViewFactory() {
        if (CommonUtils.notNull(viewFactoryRef)) {
            viewFactoryRef.clear();
            viewFactoryRef = null;
        }
    }

    /**
     * Called when a pending message is taken by show() or discarded by a close reason.
     */
    public void clearPendingMessage() {
        if (CommonUtils.notNull(pendingMessageRef)) {
            pendingMessageRef.clear();
            pendingMessageRef = null;
        }
    }

    /**
     * Returns null when the feature is inactive, no activity is set or the factory is missing; an
     * exception from the repository lookup is logged and also gives null.
     */
    public DfnInAppMessage getInAppMessageByEventName(String eventName) {
        if (!isInAppMessageActive()) {
            return null;
        }

        if (CommonUtils.isNull(getActivity())) {
            AbxLog.d("getInAppMessageByEventName activity is null", true);
            return null;
        }

        if (CommonUtils.isNull(factory)) {
            AbxLog.d("factory is null", true);
            return null;
        }

        InAppMessageRepository factoryRef = getViewFactory();

        DfnInAppMessage res = null;
        try {
            res = factoryRef.getInAppMessageByEventName(eventName);
        } catch (Exception e) {
            AbxLog.w(e, true);
        }
        return res;
    }
}

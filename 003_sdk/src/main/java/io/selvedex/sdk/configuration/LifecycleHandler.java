/*
 * Connects the host app's activity lifecycle and the SDK's public calls to the domain layer, each
 * call building a task object around the shared DomainService and handing its arguments to that
 * task's engine. The constructor adds this handler to the listeners of the app manager, user
 * manager and device info, ends any session when the network is up, then starts a new session.
 * onResume tracks at most one open event, chosen in order: transaction check, debug skip,
 * first_open with a deferred deeplink request, deeplink_open, push_open, and otherwise basic_open.
 * It also starts a one-minute device timer. onPause ends and syncs the session and saves
 * preferences, while onStop and handleDeeplink record deeplink opens and remove tracking
 * parameters.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentLocator;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.SafeGetter;
import io.selvedex.sdk.component.SessionState;
import io.selvedex.sdk.component.deeplink.DeeplinkHolder;
import io.selvedex.sdk.component.manager.AppInfoProvider;
import io.selvedex.sdk.component.manager.AppManager;
import io.selvedex.sdk.component.manager.DeeplinkState;
import io.selvedex.sdk.component.manager.DeferredDeeplinkCallback;
import io.selvedex.sdk.component.manager.PeriodicTask;
import io.selvedex.sdk.core.DebugHolder;
import io.selvedex.sdk.core.data.ConfigKeys;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.core.device.DeviceIdentity;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.HttpRequest;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.DomainService;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DeviceRequest;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EvaluationInput;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.task.ActionHistoryKeysTask;
import io.selvedex.sdk.domain.task.ActionHistoryPageTask;
import io.selvedex.sdk.domain.task.ConfigHolder;
import io.selvedex.sdk.domain.task.DeleteActionHistoryTask;
import io.selvedex.sdk.domain.task.DeleteDeviceTask;
import io.selvedex.sdk.domain.task.DeleteUserTask;
import io.selvedex.sdk.domain.task.EmptyCompletionTask;
import io.selvedex.sdk.domain.task.EndSessionTask;
import io.selvedex.sdk.domain.task.EngineRef;
import io.selvedex.sdk.domain.task.EvaluateTask;
import io.selvedex.sdk.domain.task.FetchActionHistoryTask;
import io.selvedex.sdk.domain.task.PushHandleTask;
import io.selvedex.sdk.domain.task.RecordHolder;
import io.selvedex.sdk.domain.task.ResetAction;
import io.selvedex.sdk.domain.task.SessionHolder;
import io.selvedex.sdk.domain.task.TrackEventTask;
import io.selvedex.sdk.domain.task.UserIdTask;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Serves as both the observer that managers notify through update and the SdkConfiguration whose
 * calls the SDK forwards here.
 */
public final class LifecycleHandler implements IObserver, SdkConfiguration {

    /**
     * Components are fetched on each use, through SafeGetter in most methods or directly where a
     * ComponentException must be caught.
     */
    private ComponentLocator components;
    /**
     * Context passed to every task object the handler creates, so all tasks act on the same domain
     * state.
     */
    private DomainService sdkContext;

    public LifecycleHandler(ComponentLocator components, DomainService sdkContext) {
        this.components = components;
        this.sdkContext = sdkContext;
        // Adding this handler as a listener lets these managers call update, which turns their
        // argument into an Event for setConfig.
        SafeGetter.getOrEmpty(components::getAppManager).observe(appManager -> {
            appManager.listeners.add(this);
        });
        SafeGetter.getOrEmpty(components::getUserManager).observe(userManager -> {
            userManager.listeners.add(this);
        });
        SafeGetter.getOrEmpty(components::getDeviceInfo).observe(deviceInfo -> {
            deviceInfo.listeners.add(this);
        });
        SafeGetter.getOrEmpty(components::getContext).observe(context -> {
            if (SdkUtils.isNetworkConnected(context)) {
                // The previous session is ended only while connected, and always before
                // startSession below opens the new one.
                new EndSessionTask(sdkContext).execute();
            }
        });
        new ConfigHolder(sdkContext).engine.startSession();
    }

    @Override
    public final Result<String> initialize(Context context, String appKey, String publishKey) {
        String msg = String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "Active", "initialize");
        AbxLog.w(msg, true);
        return io.selvedex.sdk.domain.model.Error.of(msg);
    }


    @Override
    public final void registerHandler(EvaluationInput input) {
        // The result of EvaluateTask decides whether anything further happens.
        Boolean success = hasHandler(input);

        if (success) {
            // A true evaluation is reported as a user_property_changed event in the "abx"
            // category, with both time fields set to 0, through the same push path as other
            // events.
            setConfig(new Event("abx", "user_property_changed", null, 0L, 0L));
        }
    }

    @Override
    public final Boolean hasHandler(EvaluationInput input) {
        return new EvaluateTask(sdkContext).execute(input);
    }

    @Override
    public final void setConfig(Event event) {
        // Single entry for outgoing events, also reached from update.
        new PushHandleTask(sdkContext).execute(event);

    }

    @Override
    public final void sendEvents(String auid, List<JSONObject> list) {
        new SessionHolder(sdkContext).engine.trackEvent(auid, list);
    }

    @Override
    public final void flush() {
        new ResetAction(sdkContext).engine.reset();
    }

    @Override
    public final void onResume(Activity activity) {
        SafeGetter.getOrEmpty(components::getAppManager).observe(appManager -> {
            // A pending transaction only runs its validator; no open event is tracked on that
            // resume.
            if (appManager.transaction != null) {
                appManager.transactionValidator();
                return;
            }

            // While debug mode is on, no open events are tracked, but the device timer below is
            // still started.
            if (DebugHolder.Holder.getInstance().enabled.get()) {
                return;
            }

            if (!CommonUtils.isNullOrEmpty(appManager.currentScreen)) {
                // The screens are compared by reference. When a current screen exists and is a
                // different object from the previous one, end_session is tracked with
                // currentTimestamp before the open event.
                if (appManager.currentScreen != appManager.previousScreen) {
                    appManager.track(new Event("abx", "end_session", null, 0L, appManager.currentTimestamp()));
                }
            }

            // First open is decided only by the absence of STRING_LAST_FIRSTOPEN_ID in the
            // registry.
            boolean firstOpen = appManager.collectAppInfo.registry.getString(ConfigKeys.STRING_LAST_FIRSTOPEN_ID, null) == null;
            if (firstOpen) {
                // If the validator reports the first open as already handled, none of this block
                // runs and control falls through to basic_open.
                if (!appManager.firstOpenValidator.isFirstOpen()) {
                    Map infoMap = appManager.collectAppInfo.buildInfoMap();
                    AbxLog.d("FirstOpen start", true);
                    appManager.track("first_open", infoMap);
                    AbxLog.d("FirstOpen finished successfully", true);

                    AppInfoProvider appInfo = appManager.collectAppInfo;
                    String adid = appInfo.registry.getString(ConfigKeys.STRING_ADID, null);
                    AbxLog.d("getDeferredDeeplink start ::: ", true);
                    // The deferred deeplink request is sent only when an ADID is stored, and its
                    // response goes to DeferredDeeplinkCallback; without an ADID only a warning is
                    // logged.
                    if (adid != null) {
                        ApiConnectionManager connectionManager = new ApiConnectionManager(new DeferredDeeplinkCallback(appInfo));
                        DeviceIdentity identity = new DeviceIdentity(appInfo.registry);
                        String requestAdid = identity.registry.getString(ConfigKeys.STRING_ADID, null);
                        String requestAppKey = identity.registry.getString(ConfigKeys.STRING_APPKEY, null);
                        DeviceRequest request = new DeviceRequest("and", requestAdid, requestAppKey);
                        connectionManager.execute(new HttpRequest(appInfo.registry, appInfo.context).create(request));
                    } else {
                        AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
                    }
                    // Selvedex parameters are stripped so a later resume of the same activity does
                    // not report them again.
                    SdkUtils.stripAbxParamsFromActivity(activity, appManager.prefsHolder);
                    return;
                }
            } else {
                // On later opens, a selvedex deeplink in the activity takes priority over a push
                // open.
                if (SdkUtils.hasAbxDeeplinkActivity(activity, appManager.prefsHolder)) {
                    Uri data = SdkUtils.getActivityDeeplink(activity);
                    if (data != null) {
                        String deeplink = data.toString();
                        Map<String, String> params = SdkUtils.parseDeeplinkParams(deeplink);
                        // A duplicate parameter set tracks nothing here and falls through to
                        // basic_open.
                        if (!appManager.deeplinkValidator.isDuplicate(params)) {
                            appManager.track("deeplink_open", params);
                            DeeplinkHolder.getInstance().setDeeplink(deeplink);
                            SdkUtils.stripAbxParamsFromActivity(activity, appManager.prefsHolder);
                            return;
                        }
                    } else {
                        AbxLog.d("deeplink uri is null", true);
                    }
                } else if (SessionState.Holder.getInstance().initialized.get()) {
                    // The attributes stored in SessionState go with push_open, and clearing the
                    // flag afterwards stops the next resume from counting as a push open again.
                    appManager.track("push_open", SessionState.Holder.getInstance().attributes);
                    SessionState.Holder.getInstance().initialized.getAndSet(false);
                    return;
                }
            }
            // Reached when no earlier case returned, including a duplicate deeplink, a null
            // deeplink uri or an already validated first open.
            appManager.track("basic_open", null);
        });

        SafeGetter.getOrEmpty(components::getDeviceInfo).observe(deviceInfo -> {
            // Timer.schedule takes milliseconds, so PeriodicTask first runs 60 s after the first
            // resume and then every 60 s. Because the timer field stays set, later resumes do not
            // add another timer.
            if (deviceInfo.timer == null) {
                deviceInfo.timer = new Timer();
                deviceInfo.timer.schedule(new PeriodicTask(deviceInfo), 60000L, 60000L);
            }
        });
    }

    @Override
    public final void onPause() {
        // Steps run in this order: the app manager's check, the session end (only when connected),
        // the record sync, and finally the preference save.
        SafeGetter.getOrEmpty(components::getAppManager).observe(AppManager::check);

        SafeGetter.getOrEmpty(components::getContext).observe(context -> {
            if (SdkUtils.isNetworkConnected(context)) {
                new EndSessionTask(sdkContext).execute();
            }
        });

        new RecordHolder(sdkContext).engine.sync();

        // Saving last persists whatever the earlier steps wrote to the preference store.
        SafeGetter.getOrEmpty(components::getPreferenceStore).observe(DataRegistry::save);
    }

    /**
     * Processing goes on only when the first check passes, meaning debug mode is on or prefsHolder
     * finds no selvedex deeplink, and dataRegistry then finds one.
     */
    @Override
    public final void onStop(Activity activity) {
        // A component that cannot be supplied throws ComponentException, which is logged below and
        // ends the method without tracking.
        try {
            AppManager appManager = components.getAppManager();
            DeeplinkState deeplinkState = components.getUserManager();
            if (SdkUtils.hasAbxDeeplinkActivity(activity, appManager.prefsHolder) && !DebugHolder.Holder.getInstance().enabled.get()) {
                return;
            }

            if (!SdkUtils.hasAbxDeeplinkActivity(activity, deeplinkState.dataRegistry)) {
                AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);
                return;
            }

            Uri data = SdkUtils.getActivityDeeplink(activity);
            if (data != null) {
                Map<String, String> deeplinkParams = SdkUtils.parseDeeplinkParams(data.toString());
                // Duplicate parameter sets return before stripping, so the activity keeps its
                // parameters.
                if (!deeplinkState.deeplinkValidator.isDuplicate(deeplinkParams)) {
                    // Both registry units take the new event's timestamp, so the last deeplink id
                    // and the last open id end up identical.
                    Event event = new Event("abx", "deeplink_open", CommonUtils.parseValueWithDataType(deeplinkParams, CommonUtils.FixType.PREFIX), 0L, 0L);
                    deeplinkState.dataRegistry.updateUnit(new DataUnit(ConfigKeys.STRING_LAST_DEEPLINK_ID, event.timestamp, 5, deeplinkState.getClass().getName(), true));
                    deeplinkState.dataRegistry.updateUnit(new DataUnit(ConfigKeys.STRING_LAST_OPEN_ID, event.timestamp, 5, deeplinkState.getClass().getName(), true));

                    deeplinkState.track(event);
                    String deepLink = SdkUtils.getActivityDeeplink(activity).toString();
                    DeeplinkHolder.getInstance().setDeeplink(deepLink);
                } else {
                    return;
                }
            } else {
                AbxLog.d("deeplink uri is null", true);
                return;
            }

            // Parameters are stripped only after a deeplink_open has been tracked.
            SdkUtils.stripAbxParamsFromActivity(activity, deeplinkState.dataRegistry);
        } catch (ComponentLocator.ComponentException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Same gate as onStop, applied to an Intent; after tracking, the intent's data uri is
     * rewritten without selvedex tracking parameters.
     */
    @Override
    public final void handleDeeplink(Intent intent) {
        try {
            // Same gate and tracking as onStop; the difference is the rewrite of the intent's data
            // uri afterwards.
            AppManager appManager = components.getAppManager();
            DeeplinkState deeplinkState = components.getUserManager();
            if (SdkUtils.hasAbxDeeplinkIntent(intent, appManager.prefsHolder) && !DebugHolder.Holder.getInstance().enabled.get()) {
                return;
            }

            if (!SdkUtils.hasAbxDeeplinkIntent(intent, deeplinkState.dataRegistry)) {
                AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);
                return;
            }

            Uri data = SdkUtils.getIntentDeeplink(intent);
            if (data != null) {
                String deeplink = data.toString();
                Map<String, String> deeplinkParams = SdkUtils.parseDeeplinkParams(deeplink);
                if (!deeplinkState.deeplinkValidator.isDuplicate(deeplinkParams)) {

                    Event event = new Event("abx", "deeplink_open", CommonUtils.parseValueWithDataType(deeplinkParams, CommonUtils.FixType.PREFIX), 0L, 0L);
                    deeplinkState.dataRegistry.updateUnit(new DataUnit(ConfigKeys.STRING_LAST_DEEPLINK_ID, event.timestamp, 5, deeplinkState.getClass().getName(), true));
                    deeplinkState.dataRegistry.updateUnit(new DataUnit(ConfigKeys.STRING_LAST_OPEN_ID, event.timestamp, 5, deeplinkState.getClass().getName(), true));

                    deeplinkState.track(event);
                    deeplink = SdkUtils.getIntentDeeplink(intent).toString();
                    DeeplinkHolder.getInstance().setDeeplink(deeplink);
                } else {
                    return;
                }
            } else {
                AbxLog.d("deeplink uri is null", true);
                return;
            }

            String abxTid = "abx_tid=";
            String abxTrackerId = "abx_tracker_id=";
            String abxApplink = "is_used_abx_applink";
            String replaceTidString;
            DataRegistry dataRegistry = deeplinkState.dataRegistry;
            if (intent != null && intent.getData() != null) {
                // The data string is decoded before parsing, so the query parameters are read from
                // the decoded form.
                Uri decodedData = Uri.parse(Uri.decode(intent.getData().toString()));
                // a '#' would cut the query short, so it is replaced before the parameters are read
                if (decodedData.toString().indexOf('#') != -1) {
                    decodedData = Uri.parse(decodedData.toString().replaceAll("\\#", "%23"));
                }
                // Despite its name, encodedDeeplink holds the decoded data string, and the
                // tracking parameters are cut from this string.
                String encodedDeeplink = Uri.decode(intent.getDataString());
                if (decodedData != null && decodedData.isHierarchical()) {
                    /*
                        selvedex Tid Parameter Exist
                     */
                    if (decodedData.getQueryParameter("abx_tid") != null) {
                        replaceTidString = abxTid + decodedData.getQueryParameter("abx_tid");
                        // The whole query equals the parameter, so it is the only one. The string is
                        // quoted before replaceFirst, which reads its pattern as a regular expression.
                        if (decodedData.getQuery().length() == replaceTidString.length()) {
                            // ?abx_tid=123
                            replaceTidString = "?" + replaceTidString;
                        } else if (encodedDeeplink != null && encodedDeeplink.length() - replaceTidString.length() == encodedDeeplink.indexOf(replaceTidString)) {
                            // http://www.google.com?xxxx&abx_tid=123
                            replaceTidString = "&" + replaceTidString;
                        } else {
                            // http://www.google.com?abx_tid=123&xxxx
                            replaceTidString = replaceTidString + "&";
                        }
                        if (!CommonUtils.isNullOrEmpty(encodedDeeplink)) {
                            encodedDeeplink = encodedDeeplink.replaceFirst(Pattern.quote(replaceTidString), "");
                        }
                    } else {
                        AbxLog.d("abx_tid doesn't exist", true);
                    }


                    /*
                        selvedex TrackerId Parameter Exist
                     */
                    if (decodedData.getQueryParameter("abx_tracker_id") != null) {
                        replaceTidString = abxTrackerId + decodedData.getQueryParameter("abx_tracker_id");
                        if (decodedData.getQuery().length() == replaceTidString.length()
                                || (encodedDeeplink != null && encodedDeeplink.endsWith("?" + replaceTidString))) { // ?abx_tracker_id=123
                            replaceTidString = "?" + replaceTidString;
                        } else if (encodedDeeplink != null && (encodedDeeplink.length() - replaceTidString.length()) == encodedDeeplink.indexOf(replaceTidString)) { // http://www.google.com?xxxx&abx_tracker_id=123
                            replaceTidString = "&" + replaceTidString;
                        } else { // http://www.google.com?abx_tracker_id=123&xxxx
                            replaceTidString = replaceTidString + "&";
                        }
                        if (!CommonUtils.isNullOrEmpty(encodedDeeplink)) {
                            encodedDeeplink = encodedDeeplink.replaceFirst(Pattern.quote(replaceTidString), "");
                        }
                    } else {
                        AbxLog.d("abx_tracker_id doesn't exist", true);
                    }

                    // The stored app key is what isSelvedexUri receives, both here and in the
                    // final check.
                    String key = dataRegistry.getString(ConfigKeys.STRING_APPKEY, null);
                    // Selvedex links get is_used_abx_applink=true, added only when it is not already
                    // present.
                    if (SdkUtils.isSelvedexUri(decodedData, key)) {
                        if (!CommonUtils.isNullOrEmpty(encodedDeeplink)) {
                            if (decodedData.getQueryParameter(abxApplink) == null) {
                                // buildUpon appends the flag after any parameters that are still
                                // present, and Uri.Builder encodes it.
                                encodedDeeplink = Uri.parse(encodedDeeplink).buildUpon().appendQueryParameter(abxApplink, "true").build().toString();
                            }
                        }
                    }

                    // The intent data is replaced only when an selvedex parameter or selvedex uri was
                    // found; otherwise the original intent is left as is.
                    if (decodedData.getQueryParameter("abx_tid") != null || decodedData.getQueryParameter("abx_tracker_id") != null || SdkUtils.isSelvedexUri(decodedData, key)) {
                        intent.setData(Uri.parse(encodedDeeplink));
                    } else {
                        AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                    }
                } else {
                    // A non-hierarchical uri has no query to read, so the intent is left
                    // unchanged.
                    return;
                }
            } else {
                return;
            }
        } catch (ComponentLocator.ComponentException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    @Override
    public final void handleNotification(DataUnit dataUnit) {
        // The unit is written to the preference store only; it is saved later by onPause.
        SafeGetter.getOrEmpty(components::getPreferenceStore).observe(registry -> {
            registry.updateUnit(dataUnit);
        });

    }

    @Override
    public final Result<Empty> deleteUserData(String did) {
        AbxLog.d("Delete user data api called!", true);
        // Runs DeleteDeviceTask with the given id and returns its result directly to the caller.
        return new DeleteDeviceTask(sdkContext, did).execute();
    }


    @Override
    public final Result<Empty> restartSDK(String uid) {
        AbxLog.d("Restart SDK api called!", true);
        // Runs DeleteUserTask, and its result is the result of the call.
        return new DeleteUserTask(sdkContext, uid).execute();
    }


    @Override
    public final void fetchActionHistoryFromServer(@Nullable String anyNull, ActionHistoryIdType actionHistoryIdType,
                                                   List<String> list, Completion<Result<List<ActionHistory>>> completion) {
        // Each action history method follows the same pattern: a task object captures the
        // arguments, and its engine is then called with the task's own fields, so the completion
        // receives the engine's result.
        FetchActionHistoryTask task = new FetchActionHistoryTask(sdkContext, anyNull, actionHistoryIdType, list, completion);
        task.engine.fetchActionHistoryFromServer(task.id, task.idType, task.types, task.completion);
    }

    @Override
    public final void setUserId(String userId) {
        UserIdTask task = new UserIdTask(sdkContext, userId);
        task.engine.setUserId(task.userId);
    }

    @Override
    public final void getActionHistory(int offset, int limit, List<String> list, Completion<Result<List<ActionHistory>>> completion) {
        ActionHistoryPageTask task = new ActionHistoryPageTask(sdkContext, offset, limit, list, completion);
        task.engine.getActionHistory(task.offset, task.limit, task.types, task.completion);
    }

    @Override
    public final void getAllActionHistory(List<String> list, Completion<Result<List<ActionHistory>>> completion) {
        ActionHistoryKeysTask task = new ActionHistoryKeysTask(sdkContext, list, completion);
        task.engine.getAllActionHistory(task.types, task.completion);
    }

    @Override
    public final void deleteActionHistory(@Nullable String anyNull, String s, long timeInMilli, Completion<Result<Empty>> completion) {
        TrackEventTask task = new TrackEventTask(sdkContext, anyNull, s, timeInMilli, completion);
        task.engine.deleteActionHistory(task.id, task.historyId, task.timeInMilli, task.completion);
    }

    @Override
    public final void deleteAllActionHistory(@Nullable String anyNull, @Nullable ActionHistoryIdType actionHistoryIdType,
                                             Completion<Result<Empty>> completion) {
        DeleteActionHistoryTask task = new DeleteActionHistoryTask(sdkContext, anyNull, actionHistoryIdType, completion);
        task.engine.deleteAllActionHistory(task.id, task.idType, task.completion);
    }

    @Override
    public final void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
        EmptyCompletionTask task = new EmptyCompletionTask(sdkContext, completion);
        task.engine.clearSyncedActionHistoryInLocalDB(task.completion);
    }


    @Override
    public final void update(Object args) {
        // Any argument that is not an Event throws ClassCastException here, before anything is
        // pushed.
        setConfig((Event) args);
    }

    @Override
    public final void shutdown() {
        // Resets the session through the engine.
        new EngineRef(sdkContext).engine.resetSession();
    }
}

/*
 * Serves as the SDK's active-state entry point and as an observer of its session, preference and
 * request-queue components. The constructor registers this object with those three components,
 * tracks an app open when tracking is available, and runs SdkInitializer; later public calls go to
 * use-case objects built around the shared SdkController. onResume(Activity) records exactly one
 * kind of session start: first open (plus a deferred-deeplink request), deeplink open, push open
 * or basic open. It also starts a repeating queue timer. onPause ends the session, runs background
 * handling and saves storage, while the two deeplink handlers log deeplink_open events and, for
 * intents, strip tracking parameters from the intent data.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.component.ComponentRunner;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.StateHolder;
import io.selvedex.sdk.component.command.AbxCommand;
import io.selvedex.sdk.component.session.DeferredDeeplinkCallback;
import io.selvedex.sdk.component.session.EventNotifier;
import io.selvedex.sdk.component.session.InstallInfoCollector;
import io.selvedex.sdk.component.session.SessionManager;
import io.selvedex.sdk.component.session.SessionTimerTask;
import io.selvedex.sdk.core.EngineState;
import io.selvedex.sdk.core.model.DataKey;
import io.selvedex.sdk.core.model.PreferenceEntry;
import io.selvedex.sdk.core.device.AdIdProvider;
import io.selvedex.sdk.core.network.DeferredDeeplinkClient;
import io.selvedex.sdk.core.network.DeferredDeeplinkRequest;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.SdkController;
import io.selvedex.sdk.domain.usecase.AppOpenTracker;
import io.selvedex.sdk.domain.usecase.EventProcessor;
import io.selvedex.sdk.domain.usecase.SdkBackgroundHandler;
import io.selvedex.sdk.domain.usecase.SdkInitializer;
import io.selvedex.sdk.domain.usecase.SdkRestarter;
import io.selvedex.sdk.domain.usecase.SessionFlusher;
import io.selvedex.sdk.domain.usecase.UserDataDeleter;
import io.selvedex.sdk.domain.usecase.UserPropertyValidator;
import io.selvedex.sdk.domain.event.DeviceRequest;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.domain.event.EventBuilder;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Implements both IObserver and ABXContext, so one instance receives component notifications
 * through update() and also serves the public SDK calls for the active state.
 */
public final class LifecycleObserver implements IObserver, ABXContext
{
    /**
     * Every component lookup goes through this registry; the direct getter calls in the deeplink
     * handlers catch ComponentRegistry.ComponentException from it.
     */
    private ComponentRegistry sessionHolder;
    /**
     * Handed to every use-case object this class creates (initializer, processors, flusher,
     * deleter, restarter, background handler).
     */
    private SdkController sdkConfig;

    public LifecycleObserver(ComponentRegistry sessionHolder, SdkController sdkConfig)
    {
        this.sessionHolder = sessionHolder;
        this.sdkConfig = sdkConfig;
        /**
         * 세션, 이벤트, 요청 큐의 옵저버로 등록
         */

        ComponentRunner
                .of(this.sessionHolder::getRequester)
                .run(sessionManager -> sessionManager.observers.add(this));


        // Registering on the preferences component makes its notifyObservers calls, such as the
        // deeplink_open events below, reach update() and so logEvent().
        ComponentRunner
                .of(this.sessionHolder::getPreferences)
                .run(eventNotifier -> eventNotifier.observers.add(this));

        ComponentRunner
                .of(this.sessionHolder::getRequestQueue)
                .run(runner -> runner.observers.add(this));

        // The same tracking-availability check and AppOpenTracker call run again in onPause.
        ComponentRunner
                .of(this.sessionHolder::setContext)
                .run(context -> {
                    if(DeeplinkUtils.isTrackingAvailable(context)){
                        new AppOpenTracker(sdkConfig).track();
                    }
                });

        // Runs only after the three observer registrations and the open-tracking check above.
        new SdkInitializer(sdkConfig).controller.initialize();

    }

    /**
     * In this state initialize only logs a warning that it cannot run while Active; the keys are
     * ignored and the callback is never invoked.
     */
    @Override
    public final void initialize(Context context, String appKey, String secretKey, Callback<String> callback)
    {
        AbxLog.w(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "Active", "initialize"), true);
    }

    /**
     * The user_property_changed event is logged only when saving reports true, so a rejected
     * property produces no event.
     */
    @Override
    public final void saveUserProperty(EventBuilder eventBuilder)
    {
        if (saveUserPropertyWithoutEvent(eventBuilder)) {
            logEvent(new Event("abx", "user_property_changed", null, 0, 0));
        }
    }

    /**
     * A new validator is built per call; its result is returned unchanged, so saveUserProperty
     * depends on it.
     */
    @Override
    public final Boolean saveUserPropertyWithoutEvent(EventBuilder eventBuilder)
    {
        return new UserPropertyValidator(sdkConfig).save(eventBuilder);
    }

    /**
     * Also reached from update(), which is how events raised by the registered components get
     * processed.
     */
    @Override
    public final void logEvent(Event event) {
        new EventProcessor(sdkConfig).process(event);
    }

    @Override
    public final void afterCommand() {
        // Flushes session data through a new SessionFlusher after each command.
        new SessionFlusher(sdkConfig).controller.flush();
    }

    @Override
    public final void onResume(Activity activity) {
        ComponentRunner
                .of(this.sessionHolder::getRequester)
                .run(session -> {
                    // A pending end-session timer means the previous pause has not closed the
                    // session yet; cancelling it keeps that session running and skips all open
                    // recording below.
                    if (session.endSessionTimer != null) {
                        session.cancelEndSessionTimer();
                    } else {
                        // While the engine is still initializing, no session is ended or started
                        // here; only the queue timer below may be set up.
                        if (!EngineState.Singleton.getInstance().initializing.get()) {
                            // A session that was started but not recorded as closed gets an
                            // end_session event carrying its duration before the new open is
                            // recorded.
                            if (!CommonUtils.isNullOrEmpty(session.sessionId) && session.sessionId != session.closedSessionId) {
                                //이전 세션 종료 처리
                                session.endSessionWithEvent(new Event("abx", "end_session", null, 0, session.getSessionDuration()));
                            }
                            // No stored first-open id marks the first launch; this branch returns
                            // early, so first_open wins even when the launch also carried a
                            // deeplink or push.
                            if (session.installInfoCollector.dataRegistry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null) == null) {
                                // first open
                                Map<String, String> platformInfo = session.installInfoCollector.collect();

                                //first_open 이벤트 발생
                                AbxLog.d("FirstOpen start", true);
                                session.startSession("first_open", platformInfo);
                                AbxLog.d("FirstOpen finished successfully", true);

                                /**
                                 * Get Deferred Deeplink
                                 */
                                InstallInfoCollector collector = session.installInfoCollector;
                                // The deferred-deeplink request is only attempted when an
                                // advertising id is already stored; otherwise a warning is logged
                                // and first open still completes.
                                String adid = collector.dataRegistry.getString(DataKey.STRING_ADID, null);
                                AbxLog.d("getDeferredDeeplink start ::: ", true);
                                if (adid != null) {

                                    try {
                                        DeferredDeeplinkRequest deferredDeeplinkRequest = new DeferredDeeplinkRequest(new DeferredDeeplinkCallback(collector));
                                        // The request body pairs the platform string "and" with
                                        // the advertising id read back from the registry.
                                        DeviceRequest deviceRequest = new DeviceRequest("and", new AdIdProvider(collector.dataRegistry).dataRegistry.getString(DataKey.STRING_ADID, null));

                                        DeferredDeeplinkClient deferredDeeplinkClient = new DeferredDeeplinkClient(collector.dataRegistry, collector.context);
                                        deferredDeeplinkRequest.send(deferredDeeplinkClient.createRequestBody(deviceRequest));
                                    } catch (JSONException e) {
                                        AbxLog.e("Deferred Deeplink Request Error: " + e.getMessage(), true);
                                        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                                    }
                                } else {
                                    AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
                                }
                                // Clearing the deeplink stops a launch deeplink from being
                                // reported later as a separate deeplink_open.
                                DeeplinkUtils.clearDeeplink(activity, session.dataRegistry);
                                return;
                            }
                                /**
                                 * 어떤 경로로 실행을 요청했는가?
                                 * 1. Deeplink
                                 * 2. Push Notification
                                 * 3. 일반 실행
                                 * ==> 위 3개중 하나로 요청
                                 */
                            else if (DeeplinkUtils.hasDeeplink(activity, session.dataRegistry)) {
                                Uri uri = DeeplinkUtils.getDeeplinkUri(activity);
                                // A null URI, or a restricted deeplink at the check below, does
                                // not return, so control falls through to basic_open.
                                if (uri == null) {
                                    AbxLog.d("deeplink uri is null", true);
                                } else {
                                    String uri_string = uri.toString();
                                    Map<String, String> dlInfoMap = DeeplinkUtils.parseDeeplink(uri_string);
                                    if (!session.restrictionChecker.isRestricted(dlInfoMap)) {
                                        session.startSession("deeplink_open", dlInfoMap);
                                        // Command observers receive the raw URI string after the
                                        // session has started.
                                        AbxCommand.getInstance().notifyObservers(uri_string);
                                        DeeplinkUtils.clearDeeplink(activity, session.dataRegistry);
                                        return;
                                    }
                                }
                            } else if (StateHolder.Singleton.getInstance().flag.get()) {
                                // The stored push data becomes the open parameters; the flag is
                                // reset afterwards so the next resume does not record another
                                // push_open.
                                session.startSession("push_open", StateHolder.Singleton.getInstance().data);
                                StateHolder.Singleton.getInstance().flag.getAndSet(false);
                                return;
                            }

                            // Reached when no earlier branch returned, including the null-URI and
                            // restricted-deeplink cases.
                            session.startSession("basic_open", null);
                        }
                    }
                });

        ComponentRunner
                .of(this.sessionHolder::getRequestQueue)
                .run(queue -> {
                    // The null check keeps repeated resumes from creating more timers; with a
                    // 60000 ms delay and period the task first runs after one minute and then
                    // every minute.
                    if (queue.timer == null) {
                        queue.timer = new Timer();
                        queue.timer.schedule(new SessionTimerTask(queue), 60000, 60000);
                    } });
    }

    /**
     * Steps run in a fixed order: end the session, track the app open, hand off to background
     * handling, and save the storage registry last.
     */
    @Override
    public final void onPause()
    {
        /**
         * 백그라운드 관련 처리
         */
        ComponentRunner
                .of(this.sessionHolder::getRequester)
                .run(SessionManager::endSession);

        ComponentRunner
                .of(this.sessionHolder::setContext)
                .run(context -> {
                    if (DeeplinkUtils.isTrackingAvailable(context)) {
                        new AppOpenTracker(sdkConfig).track();
                    }
                });

        new SdkBackgroundHandler(sdkConfig).controller.handleBackground();

        ComponentRunner
                .of(this.sessionHolder::getStorage)
                .run(DataRegistry::save);
    }

    /**
     * 사용자가 사용하는 activity의 life cycle을 이용하여 Deeplink를 체크하는 부분
     */
    @Override
    public final void onDeepLink(Activity activity)
    {
        try{
            SessionManager sessionManager = sessionHolder.getRequester();
            EventNotifier eventNotifier = sessionHolder.getPreferences();
            // A deeplink seen while the engine is not initializing is left to onResume(Activity),
            // which starts a deeplink_open session for it; this method only proceeds during
            // initialization.
            if (DeeplinkUtils.hasDeeplink(activity, sessionManager.dataRegistry) && !EngineState.Singleton.getInstance().initializing.get()) {
                return;
            }

            // The second check uses the event notifier's registry and logs an error when no
            // deeplink parameter is found.
            if (!DeeplinkUtils.hasDeeplink(activity, eventNotifier.dataRegistry)) {

                AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);

                return;
            }

            Uri uri = DeeplinkUtils.getDeeplinkUri(activity);
            if (uri == null) {

                AbxLog.d("deeplink uri is null", true);

                return;
            }

            String uri_string = uri.toString();
            Map<String, String> dlInfoMap = DeeplinkUtils.parseDeeplink(uri_string);
            if (!eventNotifier.restrictionChecker.isRestricted(dlInfoMap)) {


                // Deeplink parameters are converted with the PREFIX rule before becoming the
                // event's parameters.
                Event e = new Event(
                        "abx",
                        "deeplink_open",
                        CommonUtils.parseValueWithDataType(dlInfoMap, CommonUtils.FixType.PREFIX), 0, 0);

                // The event's log id is stored as both the last deeplink id and the last open id,
                // each with the same flag values.
                eventNotifier.dataRegistry.put(
                        new PreferenceEntry(DataKey.STRING_LAST_DEEPLINK_ID, e.logId, 5, eventNotifier.getClass().getName(), true));

                eventNotifier.dataRegistry.put(
                        new PreferenceEntry(DataKey.STRING_LAST_OPEN_ID, e.logId, 5, eventNotifier.getClass().getName(), true));

                // This object is one of the notifier's observers, so this call leads through
                // update() to logEvent for the new event.
                eventNotifier.notifyObservers(e);

                // The URI is read from the activity again, before the deeplink is cleared on the
                // next line.
                AbxCommand.getInstance().notifyObservers(DeeplinkUtils.getDeeplinkUri(activity).toString());
                DeeplinkUtils.clearDeeplink(activity, eventNotifier.dataRegistry);
            }

        }catch (ComponentRegistry.ComponentException e)
        {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    @Override
    public final void onResume(Intent intent)
    {
        // Same gating and deeplink_open logging as onDeepLink, followed by removing abx_tid and
        // abx_tracker_id from the intent's data.
        try
        {
            SessionManager sessionManager = sessionHolder.getRequester();
            EventNotifier eventNotifier = sessionHolder.getPreferences();
            if (DeeplinkUtils.hasIntentDeeplink(intent, sessionManager.dataRegistry) && !EngineState.Singleton.getInstance().initializing.get())
            {
                return;
            }

            if (!DeeplinkUtils.hasIntentDeeplink(intent, eventNotifier.dataRegistry))
            {
                AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);

                return;
            }

            Uri uri = DeeplinkUtils.getIntentDeeplinkUri(intent);
            if (uri == null) {

                AbxLog.d("deeplink uri is null", true);

                return;
            }

            String uri_string = uri.toString();
            Map<String, String> dlInfoMap = DeeplinkUtils.parseDeeplink(uri_string);
            if (!eventNotifier.restrictionChecker.isRestricted(dlInfoMap)) {


                Event e = new Event(
                        "abx",
                        "deeplink_open",
                        CommonUtils.parseValueWithDataType(dlInfoMap, CommonUtils.FixType.PREFIX), 0, 0);

                eventNotifier.dataRegistry.put(
                        new PreferenceEntry(DataKey.STRING_LAST_DEEPLINK_ID, e.logId, 5, eventNotifier.getClass().getName(), true));

                eventNotifier.dataRegistry.put(
                        new PreferenceEntry(DataKey.STRING_LAST_OPEN_ID, e.logId, 5, eventNotifier.getClass().getName(), true));

                eventNotifier.notifyObservers(e);

                AbxCommand.getInstance().notifyObservers(DeeplinkUtils.getIntentDeeplinkUri(intent).toString());
                DataRegistry dataRegistry = eventNotifier.dataRegistry;
                if(intent != null) {
                    if(intent.getData() != null) {
                        Uri intentUri = Uri.parse(Uri.decode(intent.getData().toString()));
                        if(intentUri.toString().indexOf('#') != -1) {
                            intentUri = Uri.parse(intentUri.toString().replaceAll("\\#", "%23"));
                        }
                        // Edits are made on this decoded data string; intentUri is only used to
                        // detect parameters and hosts.
                        String dataString = Uri.decode(intent.getDataString());
                        // Opaque URIs such as "mailto:x" are not hierarchical, and Android's
                        // getQueryParameter throws on them, so the method returns before
                        // stripping.
                        if(intentUri == null || !intentUri.isHierarchical()) {
                            return;
                        }
                        // intent 데이터에서 abx_tid, abx_tracker_id 파라미터 제거
                        String tidParam = null;
                        String regex = null;
                        String trackerIdParam = null;
                        if(intentUri.getQueryParameter("abx_tid") != null) {
                            tidParam = "abx_tid" + "=" + intentUri.getQueryParameter("abx_tid");
                            if(intentUri.getQuery().length() == tidParam.length()) {
                                regex = "\\?" + Pattern.quote(tidParam);
                            } else if(dataString != null && dataString.length()-tidParam.length() == dataString.indexOf(tidParam)) {
                                regex = "&" + Pattern.quote(tidParam);
                            } else {
                                regex = Pattern.quote(tidParam) + "&";
                            }
                            if (!CommonUtils.isNullOrEmpty(dataString)) {
                                dataString = dataString.replaceFirst(regex, "");
                            }
                        } else {
                            AbxLog.d("abx_tid doesn't exist", true);
                        }
                        if(intentUri.getQueryParameter("abx_tracker_id") != null) {
                            trackerIdParam = "abx_tracker_id" + "=" + intentUri.getQueryParameter("abx_tracker_id");
                            if(intentUri.getQuery().length() == trackerIdParam.length()
                                    || (dataString != null && dataString.endsWith("?" + trackerIdParam))) {
                                regex = "\\?" + Pattern.quote(trackerIdParam);
                            } else if(dataString != null && dataString.length()-trackerIdParam.length() == dataString.indexOf(trackerIdParam)) {
                                regex = "&" + Pattern.quote(trackerIdParam);
                            } else {
                                regex = Pattern.quote(trackerIdParam) + "&";
                            }
                            if (!CommonUtils.isNullOrEmpty(dataString)) {
                                dataString = dataString.replaceFirst(regex, "");
                            }
                        } else {
                            AbxLog.d("abx_tracker_id doesn't exist", true);
                        }
                        // The stored app key forms the expected adtouch host names; both sides are
                        // lowercased with Locale.ENGLISH so the match ignores case regardless of
                        // device locale.
                        String appKey_mask = dataRegistry.getString(DataKey.STRING_APPKEY, null);
                        if (
                                intentUri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://" + appKey_mask.toLowerCase(Locale.ENGLISH) +".adtouch.selvedex.io") ||
                                        intentUri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+ appKey_mask.toLowerCase(Locale.ENGLISH) +".adtouch-stage.selvedex.io") ||
                                        intentUri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+ appKey_mask.toLowerCase(Locale.ENGLISH) + ".adtouch-qa.selvedex.io")
                        ) {
                                // Adds is_used_abx_applink=true once, only when data remains and
                                // the original URI did not already carry that parameter.
                                if(!CommonUtils.isNullOrEmpty(dataString) && intentUri.getQueryParameter("is_used_abx_applink") == null) {
                                    dataString = Uri.parse(dataString).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build().toString();
                                }
                        }
                        // The intent's data is replaced only when tracking parameters or an
                        // adtouch host were found; otherwise an error is logged and the intent is
                        // left as it was.
                        if(intentUri.getQueryParameter("abx_tid") != null ||
                                intentUri.getQueryParameter("abx_tracker_id") != null ||
                                intentUri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+ appKey_mask.toLowerCase(Locale.ENGLISH) +".adtouch.selvedex.io") ||
                                intentUri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+ appKey_mask.toLowerCase(Locale.ENGLISH) +".adtouch-stage.selvedex.io") ||
                                intentUri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+ appKey_mask.toLowerCase(Locale.ENGLISH) +".adtouch-qa.selvedex.io")
                        ) {
                                    intent.setData(Uri.parse(dataString));
                        } else {
                            AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                        }
                    }
                }

            }

        }catch (ComponentRegistry.ComponentException e)
        {
            // Component lookup failures are logged as a stack trace and the intent is left
            // untouched.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    /**
     * Writes the entry into the storage component obtained from the registry.
     */
    @Override
    public final void putDataRegistry(PreferenceEntry entry){
        ComponentRunner
                .of(this.sessionHolder::getStorage)
                .run(dataRegistry -> dataRegistry.put(entry));
    }

    /**
     * Passes the id and callback to UserDataDeleter, which performs the deletion and the stop.
     */
    @Override
    public final void deleteUserDataAndStopSdk(String gupid,  Callback<Void> callback){
        AbxLog.d("Delete user data api called!", true);
        new UserDataDeleter(sdkConfig, callback).delete(gupid);
    }

    /**
     * Passes the id and callback to SdkRestarter.
     */
    @Override
    public final void restartSdk(String gupid, Callback<Void> callback){
        AbxLog.d("Restart SDK api called!", true);
        new SdkRestarter(sdkConfig, callback).restart(gupid);
    }

    /**
     * Every notification from a subject this object registered with is cast to Event without a
     * check, so those subjects must pass Event objects.
     */
    @Override
    public final void update(Object o)
    {
        /**
         * 이벤트에 관한 observer로 등록시 사용되는 로직
         */
        logEvent((Event) o);
    }
}

/*
 * Drives app sessions. On each app open it may close a previous session, run the one-time
 * first-open flow, or start a deeplink, push or basic session. The constructor loads the last
 * session ids, times and the end-sent flag from DataRegistry, and changes are written back through
 * SdkFacade.logSdkEvent. startSession sets and endSession clears the debugMode flag in SdkState,
 * which marks a running session, so opens are ignored while it is set. sessionTimer holds a
 * pending delayed end (SessionManager$1); an open during that delay cancels it and keeps the
 * session.
 */
package io.selvedex.sdk.component.session;

import android.app.Activity;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.PushReceiver;
import io.selvedex.sdk.component.ServiceLocator;
import io.selvedex.sdk.configuration.SdkController2;
import io.selvedex.sdk.configuration.SdkFacade;
import io.selvedex.sdk.state.SdkState;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.core.identity.IdentityInfo;
import io.selvedex.sdk.network.ApiConnectionManager;
import io.selvedex.sdk.network.ApiHttpClient;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.AdIdRequest;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;

public final class SessionManager {
    public DataRegistry prefs;
    public SdkFacade config;
    private InstallReferrerTracker installTracker;
    private boolean endSessionSent;
    public Timer sessionTimer;
    public long lastSessionEndTime;
    private long lastSessionCreatedTime;
    private String lastCreatedSessionId;
    private String lastEndSessionId;

    public SessionManager(SdkFacade config,
                          DataRegistry prefs,
                          InstallReferrerTracker installTracker) {
        this.config = config;
        this.prefs = prefs;
        this.installTracker = installTracker;
        this.lastCreatedSessionId = prefs.getString(DataKey.STRING_LAST_CREATED_SESSION_ID, null);
        this.lastEndSessionId = prefs.getString(DataKey.STRING_LAST_END_SESSION_ID, null);
        this.lastSessionCreatedTime = prefs.getLong(DataKey.LONG_LAST_SESSION_CREATED_TIME, 0L);
        this.lastSessionEndTime = prefs.getLong(DataKey.LONG_LAST_SESSION_END_TIME, 0L);
        // Restored so that a session already ended before a restart is not ended again.
        this.endSessionSent = prefs.getBoolean(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST);
        this.sessionTimer = null;
    }

    public final void onAppOpen(final Activity activity) {
        // An open while a delayed end is pending only cancels the timer, so the current session
        // continues with no new start_session.
        if (sessionTimer != null) {
            cancelTimer();
            return;
        }
        if (SdkState.Holder.getInstance().debugMode.get()) {
            return;
        }
        else {
            if (!CommonUtils.isNullOrEmpty(lastCreatedSessionId) && lastCreatedSessionId != lastEndSessionId) {
                endSession(new AbxEvent("abx", "end_session", null, 0L, getSessionLength()));
            }
            // No stored first-open id means the first-open flow has not run. The install info is
            // fetched asynchronously, and this open starts no other session type.
            if (installTracker.prefs.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null) == null) {
                    installTracker.fetchInstallInfo(map->{
                        final SdkController2 instance = SdkController2.SingletonHolder.getInstance();
                        // The order inside the runnable matters. The first_open session starts
                        // first, which stores the first-open id that stops this branch from
                        // running again. The deferred deeplink request is made only if an ADID is
                        // stored. Selvedex params are stripped from the activity last.
                        final Runnable runnable = ()-> {
                            AbxLog.d("FirstOpen start", true);
                            startSession("first_open", map);
                            AbxLog.d("FirstOpen finished successfully", true);
                            final InstallReferrerTracker tracker = this.installTracker;
                            final String adid = tracker.prefs.getString(DataKey.STRING_ADID, null);
                            AbxLog.d("getDeferredDeeplink start ::: ", true);
                            if (adid != null) {
                                try {
                                    final ApiConnectionManager connection = new ApiConnectionManager(new InstallReferrerTracker$1(tracker));
                                    // The ADID sent is read again through IdentityInfo's registry
                                    // rather than reusing adid.
                                    final String storedAdid = new IdentityInfo(tracker.prefs).registry.getString(DataKey.STRING_ADID, null);
                                    final AdIdRequest request = new AdIdRequest("and", storedAdid);
                                    connection.execute(new ApiHttpClient(tracker.prefs, tracker.context).buildRequest(request));
                                } catch (JSONException e) {
                                    AbxLog.e("Deferred Deeplink Request Error: " + e.getMessage(), true);
                                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                                }
                            } else {
                                AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
                            }
                            SdkHelpers.stripSelvedexParams(activity, this.prefs);
                        };
                        // The runnable is handed to SdkController2 under FIRST_OPEN_START_SESSION
                        // instead of being run in the observer callback.
                        instance.dispatch(SdkController2.CommandType.FIRST_OPEN_START_SESSION, runnable);
                    });
                return;
            }
            // Open type priority: Selvedex deeplink, then push, then basic.
            if (SdkHelpers.isSelvedexDeeplink(activity, prefs)) {
                final Uri deeplinkUri = SdkHelpers.getDeeplinkUri(activity);
                // A detected Selvedex deeplink with no URI falls back to a basic_open session.
                if (deeplinkUri == null) {
                    AbxLog.d("deeplink uri is null", true);
                    startSession("basic_open", null);
                    return;
                }
                final String s = deeplinkUri.toString();
                // The parsed payload becomes the session's properties, and the raw URI string is
                // also handed to ServiceLocator.
                startSession("deeplink_open", SdkHelpers.parseDeeplinkPayload(s));
                ServiceLocator.ServiceHolder.getInstance().setDeeplink(s);
                SdkHelpers.stripSelvedexParams(activity, this.prefs);
            }
            else if (PushReceiver.Holder.getInstance().pushOpened.get()) {
                startSession("push_open", PushReceiver.Holder.getInstance().pushPayload);
                // Reset after use, so the next open without a push is not counted as push_open
                // again.
                PushReceiver.Holder.getInstance().pushOpened.getAndSet(false);
                return;
            }
            else {
                startSession("basic_open", null);
                return;
             }
            return;
        }
    }

    /**
     * Returns milliseconds since the last session end, or 0 if none is recorded. Example: end at
     * 1000 and now 61000 gives 60000, which is passed as start_session's fourth argument.
     */
    private long getTimeSinceLastEnd() {
        long n;
        if (lastSessionEndTime == 0L) {
            n = 0L;
        }
        else {
            n = System.currentTimeMillis() - this.lastSessionEndTime;
        }
        return n;
    }

    /**
     * Example: created at 5000 and ended at 65000 gives 60000 ms.
     */
    public final long getSessionLength() {
        return this.lastSessionEndTime - this.lastSessionCreatedTime;
    }

    private void setLastCreatedSessionId(String prop) {
        this.lastCreatedSessionId = prop;

        String name = this.getClass().getName();
        this.config.logSdkEvent(new DataUnit(DataKey.STRING_LAST_CREATED_SESSION_ID, prop, 5, name, true));
    }

    private void setLastEndSessionId(String prop) {
        this.lastEndSessionId = prop;

        String name = this.getClass().getName();
        this.config.logSdkEvent(new DataUnit(DataKey.STRING_LAST_END_SESSION_ID, prop, 5, name, true));
    }

    /**
     * Each start gets a new id from randomUUIDWithCurrentTime and a creation time. The given map
     * itself gets the abx:open_type entry before its values are typed with the PREFIX rule.
     */
    private void startSession(final String s, Map<String, Object> map) {
        if (SdkState.Holder.getInstance().debugMode.get()) {
            return;
        }
        this.setLastCreatedSessionId(CommonUtils.randomUUIDWithCurrentTime());
        this.setLastSessionCreatedTime(System.currentTimeMillis());
        if (map == null) {
            map = new HashMap<>();
        }
        map.put("abx:open_type", s);
        AbxEvent event = new AbxEvent("abx", "start_session", CommonUtils.parseValueWithDataType(map, CommonUtils.FIX_TYPE.PREFIX), this.getTimeSinceLastEnd(), 0L);
        // Only first_open and deeplink_open also record the event id as the last open id. Storing
        // the first-open id makes later opens skip the first-open flow.
        if (s.equals("first_open")) {
            config.logSdkEvent(new DataUnit(DataKey.STRING_LAST_FIRSTOPEN_ID, event.eventId, 5, this.getClass().getName(), true));
            config.logSdkEvent(new DataUnit(DataKey.STRING_LAST_OPEN_ID, event.eventId, 5, this.getClass().getName(), true));
        }
        else if (s.equals("deeplink_open")) {
            config.logSdkEvent(new DataUnit(DataKey.STRING_LAST_DEEPLINK_ID, event.eventId, 5, this.getClass().getName(), true));
            config.logSdkEvent(new DataUnit(DataKey.STRING_LAST_OPEN_ID, event.eventId, 5, this.getClass().getName(), true));
        }
        this.config.applyConfig(event);
        // Marks the session as running and clears endSessionSent, both in memory and in storage,
        // so the next endSession call will send.
        SdkState.Holder.getInstance().debugMode.getAndSet(true);
        this.endSessionSent = false;
        final SdkFacade config = this.config;
        final String name = this.getClass().getName();
        config.logSdkEvent(new DataUnit(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, false, 5, name, true));
    }

    /**
     * Does nothing if an end was already sent, so calls from both onAppOpen and the timer yield at
     * most one end per started session. The end id copies the created id.
     */
    final void endSession(final AbxEvent abxEvent) {
        if (this.endSessionSent) {
            return;
        }
        else {
            this.setLastEndSessionId(this.lastCreatedSessionId);
            this.config.applyConfig(abxEvent);
            SdkState.Holder.getInstance().debugMode.getAndSet(false);
            this.endSessionSent = true;
            final SdkFacade config = this.config;
            final String name = this.getClass().getName();
            config.logSdkEvent(new DataUnit(DataKey.BOOLEAN_IS_END_SESSION_SENT_LAST, true, 5, name, true));
            return;
        }
    }

    private void setLastSessionCreatedTime(final long lastSessionCreatedTime) {
        this.lastSessionCreatedTime = lastSessionCreatedTime;
        String name = this.getClass().getName();
        // Keeps the in-memory and persisted creation times in step.
        this.config.logSdkEvent(new DataUnit(DataKey.LONG_LAST_SESSION_CREATED_TIME, lastSessionCreatedTime, 5, name, true));
    }

    /**
     * Nulling the field matters as well as cancelling: a SessionManager$1 run that has already
     * begun checks sessionTimer and skips ending the session.
     */
    public final void cancelTimer() {
        if (this.sessionTimer != null) {
            this.sessionTimer.cancel();
            this.sessionTimer = null;
        }
    }
}

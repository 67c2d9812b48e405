/*
 * Implements the SDK facade by sending each public call either to a command object built on the
 * shared SdkCore or to the session, heartbeat and deeplink helpers made in the constructor. The
 * constructor takes a DataRegistry and Context from the ComponentRegistry, hands them to those
 * helpers, and runs a startup command when the network is up. On activity resume a session opens,
 * and a one-minute heartbeat timer may start, depending on the global SdkState active flag. On
 * pause a delayed end_session event is scheduled and the store is saved. The deeplink paths build
 * a deeplink_open event, record its id, send it through applyConfig, and for intents strip
 * tracking parameters from the intent data.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.component.ServiceLocator;
import io.selvedex.sdk.component.TimerRegistry;
import io.selvedex.sdk.component.session.DeeplinkHandler;
import io.selvedex.sdk.component.session.HeartbeatTask;
import io.selvedex.sdk.component.session.InstallReferrerTracker;
import io.selvedex.sdk.component.session.SessionManager;
import io.selvedex.sdk.state.SdkState;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.network.ApiConnectionManager.ResponseListener;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.domain.SdkCore;
import io.selvedex.sdk.domain.command.DeleteUserDataCommand;
import io.selvedex.sdk.domain.command.EventCommand;
import io.selvedex.sdk.domain.command.FlushCommand;
import io.selvedex.sdk.domain.command.ResetCommand;
import io.selvedex.sdk.domain.command.RestartCommand;
import io.selvedex.sdk.domain.command.SessionEndCommand;
import io.selvedex.sdk.domain.command.StartupCommand;
import io.selvedex.sdk.domain.command.UserPropertyCommand;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.UserEvent;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkHelpers;

import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

public final class SdkController implements SdkFacade {

    /**
     * Every helper created in the constructor gets this store; logSdkEvent writes into it and
     * pause saves it.
     */
    private DataRegistry localStore;
    private Context context;
    private SessionManager sessionTracker;
    private HeartbeatTask heartbeatTask;
    private InstallReferrerTracker installTracker;
    /**
     * Every command this class builds gets this core; commands are created fresh for each call and
     * are not kept.
     */
    private SdkCore settings;
    private DeeplinkHandler deeplinkHandler;

    @Override
    public final void initialize(Context context, final String appKey, final String secretKey) {
        // Only logs a warning formatted with the state "Active" and the call "initialize"; the
        // context and keys are ignored.
        AbxLog.w(String.format("\ud604\uc7ac\uc0c1\ud0dc : %s \uc5d0\uc11c\ub294 %s \uba85\ub839\uc744 \uc218\ud589\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ud638\ucd9c\uc740 \ubb34\uc2dc\ub429\ub2c8\ub2e4.",
                "Active", "initialize"), true);
    }

    @Override
    public final Boolean isAllowed(UserEvent userEvent) {
        UserPropertyCommand command = new UserPropertyCommand(settings);
        return command.execute(userEvent);
    }

    /**
     * installTracker is built before SessionManager because SessionManager takes it as an
     * argument; the registry getters can throw ComponentException, which is passed on to the
     * caller.
     */
    public SdkController(ComponentRegistry componentRegistry, final SdkCore settings) throws ComponentRegistry.ComponentException {
        this.localStore = componentRegistry.getDataRegistry();
        this.context = componentRegistry.getContext();
        this.settings = settings;
        this.installTracker = new InstallReferrerTracker(this.localStore, this.context);
        this.sessionTracker = new SessionManager(this, this.localStore, installTracker);
        this.deeplinkHandler = new DeeplinkHandler(this, this.localStore);
        this.heartbeatTask = new HeartbeatTask(this, this.localStore, settings);

        // The startup command runs only when the device reports a network connection; otherwise
        // construction finishes without it.
        if (SdkHelpers.isNetworkConnected(this.context)) {
            StartupCommand command = new StartupCommand(settings);
            command.execute();
        }
    }

    @Override
    public final void shutdown() {
        ResetCommand command = new ResetCommand(settings);
        // The command only gives access to its core field; reset runs on that core, not through an
        // execute call.
        command.core.reset();
    }

    @Override
    public final void deleteUserData(final String userId,
                                     final ResponseListener activityPresenterListener) {
        AbxLog.d("Delete user data api called!", true);
        DeleteUserDataCommand command = new DeleteUserDataCommand(settings, activityPresenterListener);
        command.execute(userId);
    }

    @Override
    public final void restart(final String appKey,
                              final ResponseListener activityPresenterListener) {
        AbxLog.d("Restart SDK api called!", true);
        RestartCommand command = new RestartCommand(settings, activityPresenterListener);
        command.execute(appKey);
    }

    @Override
    public final void trackEvent(final UserEvent userEvent) {
        // When the check passes, a fixed abx/user_property_changed event is sent through
        // applyConfig, with null parameters and zero for both long fields; the UserEvent itself is
        // not attached.
        if (isAllowed(userEvent)) {
            AbxEvent abxEvent = new AbxEvent("abx", "user_property_changed", null, 0L, 0L);
            applyConfig(abxEvent);
        }

    }

    @Override
    public final void applyConfig(final AbxEvent abxEvent) {
        EventCommand command = new EventCommand(settings);
        command.execute(abxEvent);
    }

    @Override
    public final void start() {
        // Flushing runs on the command's core field, in the same way as shutdown.
        FlushCommand command = new FlushCommand(settings);
        command.core.flush();
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
        // The session is opened on every resume, before and whatever the active flag says.
        sessionTracker.onAppOpen(activity);

        // The heartbeat timer starts only when the active flag is true, and the flag is then
        // cleared whatever its value, so later resumes skip this block until something sets it
        // again. The delay and the period are both 60000 ms, so the first beat comes one minute
        // after resume; the Timer is kept in TimerRegistry.
        if (SdkState.Holder.getInstance().active.get()) {
            Timer timer = new Timer();
            TimerRegistry.Holder.getInstance().timer = timer;
            timer.schedule(new HeartbeatTask.HeartbeatTimerTask(heartbeatTask), 60000L, 60000L);
        }
        SdkState.Holder.getInstance().active.getAndSet(false);
    }

    @Override
    public final void pause() {
        // cancelTimer is called before sessionTimer is replaced with a new Timer below.
        sessionTracker.cancelTimer();

        // The end time is kept in two places: in the tracker's field and, through the tracker's
        // config, as a stored data unit.
        final long sessionEndedAt = System.currentTimeMillis();
        sessionTracker.lastSessionEndTime = sessionEndedAt;
        sessionTracker.config.logSdkEvent(new DataUnit(DataKey.LONG_LAST_SESSION_END_TIME, sessionEndedAt, 5, sessionTracker.getClass().getName(), true));
        // The end_session event is built now, with the current session length and UTC time, but it
        // is only handed to the timer task below.
        final AbxEvent abxEvent = new AbxEvent("abx", "end_session", sessionTracker.getSessionLength(),
                CommonUtils.getCurrentUTCInDBFormat());
        sessionTracker.sessionTimer = new Timer();
        // One-shot delay of 60 * 1000 = 60000 ms, with no repeat.
        sessionTracker.sessionTimer.schedule(new SessionManager.SessionTimerTask(sessionTracker, abxEvent), 60 * 1000);

        // The same network-gated startup as in the constructor.
        if (SdkHelpers.isNetworkConnected(context)) {
            StartupCommand command = new StartupCommand(settings);
            command.execute();
        }

        SessionEndCommand command = new SessionEndCommand(settings);
        command.core.endSession();

        // Saved last, so the end-time write and any changes made by the commands above are
        // persisted.
        localStore.save();
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        // Together with the next check, the event is sent only when the activity has the deeplink
        // parameter and debug mode is on. With the parameter present and debug mode off the method
        // returns silently; without the parameter it logs an error.
        boolean isDebug = false;
        if (SdkHelpers.activityHasDeeplinkParameter(activity, this.sessionTracker.dataRegistry)
                && !SdkState.Holder.getInstance().debugMode.get()) {
            isDebug = true;
        }

        if (isDebug) {
            return;
        }

        DeeplinkHandler handler = deeplinkHandler;
        if (!SdkHelpers.activityHasDeeplinkParameter(activity, handler.dataRegistry)) {
            AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);
            return;
        }
        Uri uri = SdkHelpers.getActivityDeeplinkUri(activity);
        if (uri == null) {
            AbxLog.d("deeplink uri is null", true);
            return;
        }
        // Query parameters become the event's parameters through PREFIX typing. The new event id
        // is stored as both the last deeplink id and the last open id before the event is sent.
        Map map = SdkHelpers.parseQueryParameters(uri.toString());
        AbxEvent abxEvent = new AbxEvent("abx", "deeplink_open",
                CommonUtils.parseValueWithDataType(map, CommonUtils.FIX_TYPE.PREFIX), 0L, 0L);
        handler.controller.logSdkEvent(new DataUnit(DataKey.STRING_LAST_DEEPLINK_ID, abxEvent.eventId, 5,
                handler.getClass().getName(), true));
        handler.controller.logSdkEvent(new DataUnit(DataKey.STRING_LAST_OPEN_ID, abxEvent.eventId, 5,
                handler.getClass().getName(), true));
        handler.controller.applyConfig(abxEvent);
        // The URI is fetched from the activity again here, rather than reusing uri.
        ServiceLocator.Holder.getInstance().onDeeplinkOpened(SdkHelpers.getActivityDeeplinkUri(activity).toString());
        SdkHelpers.removeTrackingParameters(activity, handler.dataRegistry);
    }

    @Override
    public final void handleDeepLink(final Intent intent) {
        // The same gating as onActivityPaused: with the parameter present and debug mode off, the
        // method returns without doing anything.
        boolean isDebug = false;
        if (SdkHelpers.intentHasDeeplinkParameter(intent, this.sessionTracker.dataRegistry)
                && !SdkState.Holder.getInstance().debugMode.get()) {
            isDebug = true;
        }

        if (isDebug) {
            return;
        }

        DeeplinkHandler handler = deeplinkHandler;
        if (!SdkHelpers.intentHasDeeplinkParameter(intent, handler.dataRegistry)) {
            AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);
            return;
        }
        Uri uri = SdkHelpers.getIntentDeeplinkUri(intent);
        if (uri == null) {
            AbxLog.d("deeplink uri is null", true);
            return;
        }
        Map map = SdkHelpers.parseQueryParameters(uri.toString());
        AbxEvent abxEvent = new AbxEvent("abx", "deeplink_open",
                CommonUtils.parseValueWithDataType(map, CommonUtils.FIX_TYPE.PREFIX), 0L, 0L);
        handler.controller.logSdkEvent(new DataUnit(DataKey.STRING_LAST_DEEPLINK_ID, abxEvent.eventId, 5,
                handler.getClass().getName(), true));
        handler.controller.logSdkEvent(new DataUnit(DataKey.STRING_LAST_OPEN_ID, abxEvent.eventId, 5,
                handler.getClass().getName(), true));
        handler.controller.applyConfig(abxEvent);
        ServiceLocator.Holder.getInstance().onDeeplinkOpened(SdkHelpers.getIntentDeeplinkUri(intent).toString());

        // Strip the selvedex tracking parameters from the intent data
        DataRegistry registry = handler.dataRegistry;
        // Works on two copies of the data. dataUri is decoded, with '#' re-encoded as %23 so the
        // text after it stays in the query, and is used only for lookups. dataString is the
        // decoded data string; it is edited and then set back on the intent.
        if (intent != null && intent.getData() != null) {
            Uri dataUri = Uri.parse(Uri.decode(intent.getData().toString()));
            if (dataUri.toString().indexOf('#') != -1) {
                dataUri = Uri.parse(dataUri.toString().replaceAll("\\#", "%23"));
            }
            String dataString = Uri.decode(intent.getDataString());
            if (dataUri != null && dataUri.isHierarchical()) {
                if (dataUri.getQueryParameter("abx_tid") != null) {
                    String param = "abx_tid=" + dataUri.getQueryParameter("abx_tid");
                    String pattern;
                    // If the parameter is the whole query, as in "?abx_tid=7", the '?' before it
                    // is removed. If it ends the string, as in "a=1&abx_tid=7", the '&' before it
                    // goes. Otherwise, as in "abx_tid=7&a=1", the parameter and the '&' after it
                    // are removed. Pattern.quote keeps the value's characters literal.
                    if (dataUri.getQuery().length() == param.length()) {
                        pattern = "\\?" + Pattern.quote(param);
                    } else if (dataString != null && dataString.length() - param.length() == dataString.indexOf(param)) {
                        pattern = "&" + Pattern.quote(param);
                    } else {
                        pattern = Pattern.quote(param) + "&";
                    }
                    if (!CommonUtils.isNullOrEmpty(dataString)) {
                        dataString = dataString.replaceFirst(pattern, "");
                    }
                } else {
                    AbxLog.d("abx_tid doesn't exist", true);
                }
                if (dataUri.getQueryParameter("abx_tracker_id") != null) {
                    String param = "abx_tracker_id=" + dataUri.getQueryParameter("abx_tracker_id");
                    String pattern;
                    // The extra endsWith test covers input already edited above.
                    // "?abx_tid=7&abx_tracker_id=9" first loses "abx_tid=7&" and becomes
                    // "?abx_tracker_id=9", so the '?' case applies here even though dataUri's
                    // query still holds both parameters.
                    if (dataUri.getQuery().length() == param.length()
                            || (dataString != null && dataString.endsWith("?" + param))) {
                        pattern = "\\?" + Pattern.quote(param);
                    } else if (dataString != null && dataString.length() - param.length() == dataString.indexOf(param)) {
                        pattern = "&" + Pattern.quote(param);
                    } else {
                        pattern = Pattern.quote(param) + "&";
                    }
                    if (!CommonUtils.isNullOrEmpty(dataString)) {
                        dataString = dataString.replaceFirst(pattern, "");
                    }
                } else {
                    AbxLog.d("abx_tracker_id doesn't exist", true);
                }
                // The stripped data is written back only if a tracking parameter was found, or if
                // the URL starts with one of three SDK host names prefixed by the lowercased app
                // key. Otherwise an error is logged and the intent is left unchanged.
                String appKey = registry.getString(DataKey.STRING_APPKEY, null);
                if (dataUri.getQueryParameter("abx_tid") != null || dataUri.getQueryParameter("abx_tracker_id") != null
                        || dataUri.toString().toLowerCase()
                        .startsWith("https://" + appKey.toLowerCase() + ".adtouch.selvedex.io")
                        || dataUri.toString().toLowerCase()
                        .startsWith("https://" + appKey.toLowerCase() + ".adtouch-stage.selvedex.io")
                        || dataUri.toString().toLowerCase()
                        .startsWith("https://" + appKey.toLowerCase() + ".adtouch-qa.selvedex.io")) {
                    // Returning here skips the error log below.
                    intent.setData(Uri.parse(dataString));
                    return;
                }
                AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
            }
        }
    }

    @Override
    public final void logSdkEvent(final DataUnit config) {
        // Only puts the unit into the store; nothing is saved until pause calls save.
        this.localStore.put(config);
    }
}

/*
 * Static entry points that forward app calls to the shared SdkController and to a few process-wide
 * singletons. Most setters either dispatch a CommandType to the controller, log an AbxEvent
 * through it, or write DataUnit entries into the data registry. Most getters read those entries
 * back through controller.getPreferences() and return a fixed default when nothing is stored. Any
 * getter that catches NullPointerException treats it as a call made before startController and
 * returns a default instead. startController must run first, because it builds the container,
 * repository, delegate, executor and queues that the controller relies on; stopController shuts
 * the executor down again.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.configuration.SdkController.CommandType;
import io.selvedex.sdk.state.RemoteConfig;
import io.selvedex.sdk.state.SdkState;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.repository.RepositoryImpl;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentContainer;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.component.DeeplinkPostingObservableSingleton;
import io.selvedex.sdk.component.DeferredDeeplinkPostingObservableSingleton;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.OsPushEnableObservableSingleton;
import io.selvedex.sdk.component.PushOpenMessageSingleton;
import io.selvedex.sdk.component.UploadScheduler;
import io.selvedex.sdk.domain.Endpoints;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.domain.model.ProfileData;
import io.selvedex.sdk.domain.model.UserEvent;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkHelpers;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreWrapper {
    /**
     * Fetched once at class load, so startController fills in fields on this same controller
     * object, and every later static call reads them from it.
     */
    private static SdkController controller = SdkController.Holder.getInstance();

    private CoreWrapper() {}

    // SdkLifeCycle
    public static void startController(Context appContext) {
        // Order matters here: the container is created and initialized with the app context before
        // the repository and delegate are built from it. The delegate is then registered back into
        // that same container.
        controller.componentContainer = new ComponentContainer();
        controller.componentContainer.initialize(appContext);
        controller.repository = new RepositoryImpl(controller.componentContainer);
        controller.delegate = new ControllerDelegate(controller, controller.repository);
        controller.componentContainer.register(controller.delegate);
        controller.logger = controller.componentContainer.getLogger();
        // One worker thread. After stopController shuts it down it accepts no new tasks, and only
        // another startController call replaces it.
        controller.executor = Executors.newSingleThreadExecutor();
        // Each call to startController replaces all four pending queues with empty ones, so
        // anything still queued from an earlier start is dropped.
        controller.pendingCommandQueue = new ConcurrentLinkedQueue<>();
        controller.pendingEventQueue = new ConcurrentLinkedQueue<>();
        controller.pendingPropertyQueue = new ConcurrentLinkedQueue<>();
        controller.pendingDataQueue = new ConcurrentLinkedQueue<>();
        // A lookup failure is only logged and not rethrown, so startController still goes on to
        // the first-open check with whatever dataRegistry holds at that point.
        try {
            controller.dataRegistry = controller.componentContainer.getDataRegistry();
        } catch (ComponentRegistry.ComponentException e) {
            controller.logger.error(e.toString());
        }
        // The only test for first open is whether a first-open id has ever been stored: no stored
        // id means isFirstOpen is true.
        controller.isFirstOpen = controller.dataRegistry.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null) == null;
    }

    public static void stopController() {
        // Stops the executor from taking new tasks; the queues and other fields are left as they
        // are.
        controller.executor.shutdown();
    }

    public static void initialize(Context appContext, String appKey, String secretKey) {
        controller.initialize(appContext, appKey, secretKey);
    }

    public static void registerNetworkCallback() {
        controller.dispatch(CommandType.REGISTER_NETWORK_CALLBACK);
    }

    public static void gdprForgetMe() {
        controller.dispatch(CommandType.GDPR_FORGET_ME);
    }

    public static void postAbxEvent(String eventName) {
        // Built-in events use the "abx" category, while event() uses "custom"; both overloads pass
        // no parameters and zero for the two long fields.
        AbxEvent abxEvent = new AbxEvent("abx", eventName, null, 0L, 0L);
        controller.logEvent(abxEvent);
    }

    public static void postAbxEvent(String eventName, JSONObject eventParam) {
        // The JSON parameters are flattened into a map before the event is built; the values are
        // not type-prefixed here, unlike in pushEventTracking's debug path.
        AbxEvent abxEvent = new AbxEvent("abx", eventName, CommonUtils.getMapFromJSONObject(eventParam), 0L, 0L);
        controller.logEvent(abxEvent);
    }

    public static void postSameAbxEvent(String eventName, List<JSONObject> eventParamList) {
        // Every page in one batch shares this request id, the stored previous id and the single
        // timestamp taken below, so the pages differ only in their abx:page value.
        String requestId = CommonUtils.randomUUIDWithCurrentTime();
        String prevId = "";

        try {
            // If the preferences can't be read before startController, the method returns before
            // any page is logged, so a batch is either attempted in full or not at all.
            prevId = controller.getPreferences().getString(DataKey.STRING_PREV_ID, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return;
        }

        String eventTime = CommonUtils.getCurrentUTCInDBFormat();

        // Pages are numbered from 1 in list order; for example, three parameter objects are logged
        // as pages 1, 2 and 3.
        int page = 1;
        for (JSONObject params : eventParamList) {
            try {
                JSONObject pageJson = new JSONObject();
                pageJson.put("abx:page", page);

                // The page number goes through the same type-prefixing as property values, and the
                // prefixed string is written into the caller's own JSONObject, which changes that
                // object.
                pageJson = CommonUtils.parseValueWithDataType(pageJson, CommonUtils.FIX_TYPE.PREFIX);
                params.put("abx:page", pageJson.getString("abx:page"));
            } catch (JSONException e) {
                // If prefixing fails, that page is logged without an abx:page key, and the counter
                // still advances for the next page.
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }

            AbxEvent abxEvent = new AbxEvent(requestId, prevId, "abx", eventName, CommonUtils.getMapFromJSONObject(params), eventTime);
            controller.logEvent(abxEvent);
            ++page;
        }
    }

    // SdkUserInfo
    public static void saveUserProperty(JSONObject userPropertiesJson) {
        // Both save methods build the same UserEvent; they differ only in which controller method
        // receives it.
        controller.saveUserProperty(buildUserProperties(userPropertiesJson));
    }

    public static void saveUserPropertyWithoutEvent(JSONObject userPropertiesJson) {
        controller.saveUserPropertyWithoutEvent(buildUserProperties(userPropertiesJson));
    }

    public static void clearUserProperties() {
        // Every key currently in the profile is marked for removal in one builder, which is saved
        // without an event. An empty profile produces an empty builder.
        ProfileData localProfileData = getCurrentUserPropertyModel();

        UserEvent builder = new UserEvent();

        Set<Map.Entry<String, Object>> entries = localProfileData.properties.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            builder.removeProperty(entry.getKey());
        }

        controller.saveUserPropertyWithoutEvent(builder);
    }

    public static void saveCi(JSONObject ciPropertiesJson) {
        // Same cap and prefixing as saveUserProperty, but each key is stored under the
        // "abxwalterci_" prefix built in buildCiProperties.
        UserEvent builder = buildCiProperties(ciPropertiesJson);
        controller.saveUserProperty(builder);
    }

    /**
     * Turns incoming JSON into a UserEvent of new or updated properties, capped so that the
     * profile size plus the added keys never goes past RemoteConfig.propertyMaxSize.
     */
    private static UserEvent buildUserProperties(JSONObject params) {
        UserEvent builder = new UserEvent();

        ProfileData localProfileData = getCurrentUserPropertyModel();

        // Truncation runs before type-prefixing, so the prefixed values are built from the
        // already-truncated input.
        params = CommonUtils.truncate(params);
        params = CommonUtils.parseValueWithDataType(params, CommonUtils.FIX_TYPE.PREFIX);

        Iterator iter = params.keys();

        // The counter starts at the profile's current size, not at zero, so existing properties
        // use up part of the cap.
        int limit = localProfileData.properties.size();

        while (iter.hasNext()) {
            String key = (String) iter.next();

            try {
                // Example: with propertyMaxSize 100, 98 stored properties and five incoming keys,
                // only the first two keys in iteration order are added before the loop breaks.
                if (limit >= RemoteConfig.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + RemoteConfig.propertyMaxSize, true);
                    break;
                }

                builder.putProperty(key, params.get(key));
                limit++;
            } catch (JSONException e) {
                // A bad value skips only that key; the counter is not advanced, and the loop moves
                // on to the next key.
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }
        return builder;
    }

    /**
     * Same cap logic as buildUserProperties, counted against the same profile size, but every key
     * gets a fixed prefix.
     */
    private static UserEvent buildCiProperties(JSONObject params) {
        UserEvent builder = new UserEvent();

        ProfileData localProfileData = getCurrentUserPropertyModel();

        params = CommonUtils.truncate(params);
        params = CommonUtils.parseValueWithDataType(params, CommonUtils.FIX_TYPE.PREFIX);

        Iterator iter = params.keys();

        int limit = localProfileData.properties.size();

        while (iter.hasNext()) {
            String key = (String) iter.next();

            try {
                if (limit >= RemoteConfig.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + RemoteConfig.propertyMaxSize, true);
                    break;
                }

                // Example: incoming key "tier" is stored as "abxwalterci_tier".
                builder.putProperty("abxwalterci_" + key, params.get(key));
                limit++;
            } catch (JSONException e) {
                AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
            }
        }
        return builder;
    }

    public static ProfileData getCurrentUserPropertyModel() {
        // Each profile-based helper in this class reads the current profile through this call.
        return controller.getUserInfo();
    }

    /**
     * Scans the profile's properties for a user_id entry whose value equals the given id in
     * prefixed form.
     */
    public static boolean isLoginIdExist(String loginId) {
        ProfileData model = getCurrentUserPropertyModel();
        // The match is on the prefixed form only: loginId "u42" matches a stored value
        // "string:u42" but not a bare "u42".
        String checkloginid = "string:" + loginId;

        for (Map.Entry<String, Object> entry : model.properties.entrySet()) {
            if ("user_id".equals(entry.getKey())) {
                if (checkloginid.equals(entry.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    // SdkEvent
    public static void onPause() {
        // configLoaded is cleared before the dispatch, so inForeground reads false as soon as this
        // line runs.
        SdkState.Holder.getInstance().configLoaded.getAndSet(false);
        controller.dispatch(CommandType.ON_PAUSE);
    }

    public static void onResume(Activity activity) {
        controller.onResume(activity);
    }

    public static void deeplink(Activity deeplinkActivity) {
        // The deeplink command is dispatched only when isFirstOpenTriggered is false, that is,
        // when a first-open id is already stored.
        if (!isFirstOpenTriggered()) {
            controller.dispatch(CommandType.DEEPLINK, deeplinkActivity);
        }
    }

    public static void deeplinkWithIntent(Intent deeplinkIntent) {
        // Same gate as deeplink, applied to an Intent instead of an Activity.
        if (!isFirstOpenTriggered()) {
            controller.dispatch(CommandType.DEEPLINK_WITH_INTENT, deeplinkIntent);
        }
    }

    /**
     * Returns true when no first-open id is stored. It returns false both when one is stored and
     * when the preferences can't be read yet.
     */
    public static boolean isFirstOpenTriggered() {
        try {
            return controller.getPreferences().getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null) == null;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    public static void setEnableLocationListening(Boolean isEnable) {
        // The flag is stored as given, so a null Boolean is passed through to DataUnit unchanged.
        DataUnit unit = new DataUnit(DataKey.BOOLEAN_LOCATION_PERMISSION_GRANTED, isEnable, 5, "com.igaworks.v2.core.SelveDexRm", true);
        controller.putDataRegistry(unit);
    }

    public static void setLocation(double latitude, double longitude) {
        // Each call stores a fresh random id and then the latitude and longitude, as three
        // separate registry writes.
        DataUnit uLong = new DataUnit(DataKey.STRING_LOCATION_LWID, UUID.randomUUID().toString(), 5, "com.igaworks.v2.core.SelveDexRm", true);
        controller.putDataRegistry(uLong);
        uLong = new DataUnit(DataKey.DOUBLE_LOCATION_LAT, latitude, 5, "com.igaworks.v2.core.SelveDexRm", true);
        controller.putDataRegistry(uLong);
        uLong = new DataUnit(DataKey.DOUBLE_LOCATION_LNG, longitude, 5, "com.igaworks.v2.core.SelveDexRm", true);
        controller.putDataRegistry(uLong);
    }

    public static void event(String eventName) {
        AbxEvent abxEvent = new AbxEvent("custom", eventName, null, 0L, 0L);
        controller.logEvent(abxEvent);
    }

    public static void event(String eventName, JSONObject eventParam) {
        AbxEvent abxEvent = new AbxEvent("custom", eventName, CommonUtils.getMapFromJSONObject(eventParam), 0L, 0L);
        controller.logEvent(abxEvent);
    }

    // RemoteConfiguration
    public static void setCountInterval(int countInterval) {
        // Sets the field directly and, unlike setTimeInterval, does not restart anything.
        UploadScheduler.Holder.getInstance().countInterval = countInterval;
        AbxLog.v("set EventUploadCountInterval : " + countInterval, true);
    }

    public static void setTimeInterval(int timeInterval) {
        UploadScheduler uploadScheduler = UploadScheduler.Holder.getInstance();
        uploadScheduler.timeInterval = timeInterval;
        // restart the upload timer with the new interval
        if (uploadScheduler.timer != null) {
            uploadScheduler.timer.cancel();
        }
        // startTimer runs whether or not an older timer existed, so the first call here also
        // starts the timer.
        uploadScheduler.startTimer();
        AbxLog.v("set EventUploadTimeInterval : " + timeInterval, true);
    }

    public static void setAppScanEnable(boolean enable) {
        // Kept only as an entry point; the argument is ignored and the method just logs.
        AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
    }

    //RemoteConfiguration
    //Push Icon
    public static void setPushIconStyle(String smallIconName, String largeIconName, int argb) {
        try {
            DataUnit unit = new DataUnit(DataKey.STRING_PUSH_DB_SMALL_ICON_NAME, smallIconName, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.putDataRegistry(unit);

            unit = new DataUnit(DataKey.STRING_PUSH_DB_LARGE_ICON_NAME, largeIconName, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.putDataRegistry(unit);

            // -1 means "leave unset". In that case the stored colour keeps its earlier value, and
            // getARGB returns -1 when nothing was ever stored. Because 0xFFFFFFFF equals -1 as an
            // int, that colour is never written.
            if (argb != -1) {
                // Widened to long for storage; getARGB narrows it back, so for example 0xFFFF0000
                // is stored as -65536 and read back as the same int.
                unit = new DataUnit(DataKey.LONG_PUSH_DB_ARGB, (long)argb, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
                controller.putDataRegistry(unit);
            }

        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    public static void setNotificationOption(int priority, int visibility) {
        try {
            // Stored as long; getPriority and getVisibility cast back to int, defaulting to 0 when
            // unset.
            DataUnit unit = new DataUnit(DataKey.LONG_PUSH_DB_PRIORITY, (long)priority, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.putDataRegistry(unit);

            unit = new DataUnit(DataKey.LONG_PUSH_DB_VISIBILITY, (long)visibility, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.putDataRegistry(unit);
        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set push properties", true);
        }
    }

    /**
     * Returns an empty string when the name is unset or the preferences are unreadable, whereas
     * getLargeiconName returns null in both cases.
     */
    public static String getSmallIconName() {
        String smallIconName = null;
        try {
            smallIconName = controller.getPreferences().getString(DataKey.STRING_PUSH_DB_SMALL_ICON_NAME, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return "";
        }
        if (smallIconName != null) {
            return smallIconName;
        } else {
            AbxLog.d("ERROR :: can't get small_icon_value", true);
            return "";
        }
    }

    public static String getLargeiconName() {
        String largeIconName = null;
        try {
            largeIconName = controller.getPreferences().getString(DataKey.STRING_PUSH_DB_LARGE_ICON_NAME, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }

        if (largeIconName != null) {
            return largeIconName;
        } else {
            AbxLog.d("ERROR :: can't get large_icon_value", true);
            return null;
        }
    }

    public static int getARGB() {
        try {
            // The default of -1 matches the "unset" value used in setPushIconStyle.
            return (int) controller.getPreferences().getLong(DataKey.LONG_PUSH_DB_ARGB, -1L);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return -1;
        }
    }

    public static int getPriority() {
        try {
            return (int) controller.getPreferences().getLong(DataKey.LONG_PUSH_DB_PRIORITY, 0);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 0;
        }
    }

    public static int getVisibility() {
        try {
            return (int) controller.getPreferences().getLong(DataKey.LONG_PUSH_DB_VISIBILITY, 0);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 0;
        }
    }

    public static int getImportance() {
        // Written only by setNotificationChannel; defaults to 0 when unset.
        try {
            return (int) controller.getPreferences().getLong(DataKey.LONG_PUSH_DB_IMPORTANCE, 0);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 0;
        }
    }

    public static void setStackingNotificationOption(boolean useStacking, boolean useTitleForStacking, String contentTitle, String contentText, String bigContentTitle, String bigContentSummaryText) {
        try {
            // Booleans are stored as 1 or 0 longs; getUseStacking and getUseTitleforStacking treat
            // only 1 as true.
            DataUnit unit = new DataUnit(DataKey.LONG_PUSH_DB_USE_STACKING, (long)(useStacking ? 1 : 0), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.putDataRegistry(unit);

            unit = new DataUnit(DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, (long)(useTitleForStacking ? 1 : 0), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.putDataRegistry(unit);

            unit = new DataUnit(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, contentTitle, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.putDataRegistry(unit);

            unit = new DataUnit(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, contentText, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.putDataRegistry(unit);

            unit = new DataUnit(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, bigContentTitle, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.putDataRegistry(unit);

            unit = new DataUnit(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, bigContentSummaryText, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
            controller.putDataRegistry(unit);

        } catch (Exception e) {
            AbxLog.d("ERROR :: can't set stacking option properties", true);
        }
    }

    public static boolean getUseStacking() {
        try {
            long value = controller.getPreferences().getLong(DataKey.LONG_PUSH_DB_USE_STACKING, 0L);
            // An unset value defaults to 0 and so reads as false.
            return value == 1L ? true : false;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    public static boolean getUseTitleforStacking() {
        try {
            long value = controller.getPreferences().getLong(DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, 0L);
            return value == 1L ? true : false;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    public static String getStackingContentTitle() {
        try {
            return controller.getPreferences().getString(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static String getStackingContentText() {
        try {
            return controller.getPreferences().getString(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static String getStackingBigContentTitle() {
        try {
            return controller.getPreferences().getString(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static String getStackingBigContentSummaryText() {
        try {
            return controller.getPreferences().getString(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /**
     * Unlike the other push setters, this one has no try block, so an exception from a write
     * propagates to the caller.
     */
    public static void setNotificationChannel(String channelName, String channelDescription, int importance, boolean vibrateEnable) {
        DataUnit unit = new DataUnit(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, channelName, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
        controller.putDataRegistry(unit);
        unit = new DataUnit(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, channelDescription, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
        controller.putDataRegistry(unit);
        unit = new DataUnit(DataKey.LONG_PUSH_DB_IMPORTANCE, (long)importance, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
        controller.putDataRegistry(unit);

        // Stored as 1 or 0; getNotificationChannelVibrate reads it back as an int.
        int vibrateFlag = vibrateEnable ? 1 : 0;
        unit = new DataUnit(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, (long)vibrateFlag, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true);
        controller.putDataRegistry(unit);
    }

    public static String getNotificationChannelName() {
        try {
            return controller.getPreferences().getString(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static String getNotificationChannelDescription() {
        try {
            return controller.getPreferences().getString(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static int getNotificationChannelLight() {
        try {
            // No method in this class writes this key, so here it always falls back to the default
            // of 1 unless other code stores it.
            return (int)controller.getPreferences().getLong(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, 1L);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 1;
        }
    }

    public static int getNotificationChannelVibrate() {
        try {
            // Defaults to 1, so a channel that was never configured reads as vibrate enabled.
            return (int)controller.getPreferences().getLong(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, 1L);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return 1;
        }
    }

    public static void pushEventTracking(JSONObject pushOpenParam) {
        // In debug mode the open_push event is logged at once with type-prefixed parameters.
        // Otherwise the raw parameters are only parked in PushOpenMessageSingleton with its flag
        // set, and no event is logged here.
        if (SdkState.Holder.getInstance().debugMode.get()) {
            AbxEvent abxEvent = new AbxEvent("abx", "open_push", CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(pushOpenParam, CommonUtils.FIX_TYPE.PREFIX)), 0L, 0L);
            controller.logEvent(abxEvent);
        } else {
            PushOpenMessageSingleton.Holder.getInstance().isPushOpenMeesage.getAndSet(true);
            PushOpenMessageSingleton.Holder.getInstance().bundle = CommonUtils.getMapFromJSONObject(pushOpenParam);
        }
    }

    //Thread Management
    public static void runInBackGroundInOrder(Runnable runnable) {
        // The two background runners differ only in the command type they dispatch with the
        // runnable.
        controller.dispatch(CommandType.RUN_IN_BACKGROUND_IN_ORDER, runnable);
    }

    public static void runInBackGroundWithoutOrder(Runnable runnable) {
        controller.dispatch(CommandType.RUN_IN_BACKGROUND_WITHOUT_ORDER, runnable);
    }

    public static void setStopPopUpFlag(boolean stop){
        // Stored as 1 or 0; getStopPopUpFlag treats only 1 as true.
        if(stop){
            DataUnit unit = new DataUnit(DataKey.LONG_POP_UP_STOP_FLAG, 1L, 5, "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true);
            controller.putDataRegistry(unit);
        } else {
            DataUnit unit = new DataUnit(DataKey.LONG_POP_UP_STOP_FLAG, 0L, 5, "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true);
            controller.putDataRegistry(unit);
        }
    }

    public static boolean getStopPopUpFlag() {
        try {
            // Defaults to -1 when unset, which reads as false.
            long stopFlag = controller.getPreferences().getLong(DataKey.LONG_POP_UP_STOP_FLAG, -1L);
            return stopFlag == 1L ? true : false;
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    public static boolean getPushEnable() {
        try {
            return controller.getPreferences().getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    public static boolean getOsPushEnable() {
        try {
            return controller.getPreferences().getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }
    }

    public static void updatePushEnable(boolean userPushEnable) {
        // The setting is stored first, and then a set_push event is logged; the event carries no
        // parameters.
        DataUnit unit = new DataUnit(DataKey.BOOLEAN_IS_PUSH_ENABLE, userPushEnable, 5, "com.igaworks.v2.core.push.PushController", true);
        controller.putDataRegistry(unit);

        AbxEvent abxEvent = new AbxEvent("abx", "set_push", null, 0L, 0L);
        controller.logEvent(abxEvent);
    }

    public static void updateOsPushEnable(boolean userOsPushEnable) {
        try {
            DataUnit unit = new DataUnit(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS, userOsPushEnable, 5, "com.igaworks.v2.core.push.PushController", true);
            // Writes straight through the preferences rather than putDataRegistry, so an
            // unreadable registry lands in the catch block and no set_push event is logged.
            controller.getPreferences().put(unit);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return;
        }

        AbxEvent abxEvent = new AbxEvent("abx", "set_push", null, 0L, 0L);
        controller.logEvent(abxEvent);

        AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
    }

    public static void setRegistrationID(String userRegistrationId) {
        // Stored and followed by the same parameterless set_push event as the push-enable setters.
        DataUnit unit = new DataUnit(DataKey.STRING_REGISTRATION_ID, userRegistrationId, 5, "com.igaworks.v2.core.push.PushController", true);
        controller.putDataRegistry(unit);

        AbxEvent abxEvent = new AbxEvent("abx", "set_push", null, 0L, 0L);
        controller.logEvent(abxEvent);
    }

    public static String getRegistrationID() {
        try {
            return controller.getPreferences().getString(DataKey.STRING_REGISTRATION_ID, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    /**
     * Returns true if the id is already in the stored JSON array. Otherwise it appends the id,
     * stores the array again and returns false, so a second call with the same id returns true.
     */
    public static boolean checkDuplicatedNotification(int notificationId) {
        JSONArray jsonArray = new JSONArray();
        String value;
        try {
            value = controller.getPreferences().getString(DataKey.STRING_ABX_NOTIFICATION_ID, null);
        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return false;
        }

        if (CommonUtils.isNullOrEmpty(value) == false) {
            try {
                jsonArray = new JSONArray(value);
                for (int i = 0; i < jsonArray.length(); i++) {
                    int nid = jsonArray.getInt(i);
                    // Zero entries are skipped, so a notificationId of 0 never matches a stored
                    // entry.
                    if (0 == nid)
                        continue;
                    if (nid == notificationId) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                // If the stored array is malformed, the method returns false without appending the
                // new id or rewriting the stored value.
                AbxLog.d("Invalid json array", true);
                AbxLog.d(Arrays.toString(e.getStackTrace()), true);
                return false;
            }
        }

        /** add new id */
        jsonArray.put(notificationId);
        // The whole array is rewritten with the new id appended. For example, stored [3,7] with id
        // 9 becomes [3,7,9] and returns false, while id 7 returns true and writes nothing. With
        // nothing stored yet, it becomes [9].
        DataUnit unit = new DataUnit(DataKey.STRING_ABX_NOTIFICATION_ID, jsonArray.toString(), 5, "com.igaworks.v2.core.push.PushController", true);
        controller.putDataRegistry(unit);

        return false;
    }

    public static void addObserverToDeferredDeeplinkPostingObservable(IObserver<String> observer){
        // Observers are appended with no duplicate check, so adding the same one twice registers
        // it twice.
        DeferredDeeplinkPostingObservableSingleton.Holder.getInstance().observers.add(observer);
    }

    public static void addObserverToDeeplinkPostingObservable(IObserver<String> observer) {
        DeeplinkPostingObservableSingleton.Holder.getInstance().observers.add(observer);
    }

    public static void addObserverToOsPushEnableObservable(IObserver<Boolean> observer) {
        OsPushEnableObservableSingleton.Holder.getInstance().observers.add(observer);
    }

    public static boolean isGdprForgetMe() {
        // Answered by the controller's stopped state, not by a stored flag.
        return controller.isStopped();
    }

    public static boolean isGdprForgetMeSync() {
        // Reads the sessionOpen flag directly from SdkState rather than asking the controller, as
        // isGdprForgetMe does.
        return SdkState.Holder.getInstance().sessionOpen.get();
    }

    public static boolean isSelvedexPause() {
        return SdkState.Holder.getInstance().paused.get();
    }

    public static boolean isSdkInitialized() {
        return SdkState.Holder.getInstance().sdkReady.get();
    }

    public static boolean inForeground() {
        // True while configLoaded is set; onPause clears it.
        return SdkState.Holder.getInstance().configLoaded.get();
    }


    public static void setDevState(Context context) {
        // The server choice comes from a flag read from the app's metadata through the given
        // context.
        Endpoints.setServer(SdkHelpers.readHashedMetaFlag(context));
    }

    public static void setStageState(Context context) {
        Endpoints.useStageServer(SdkHelpers.isRmStageMode(context));
    }

    public static int getPropertyMaxSize() {
        return RemoteConfig.propertyMaxSize;
    }

    /**
     * Returns the deeplink with its abx_tid and abx_tracker_id query pairs removed. The pairs are
     * located with a decoded and '#'-escaped parse, but they are cut from the plain decoded
     * string.
     */
    public static Uri getDeeplinkUriExceptSelvedexParameter(Uri uri) {
        try {
            DataRegistry preference = controller.getPreferences();
            Uri tempUri = uri;
            // The URI is decoded once and parsed again, so that query values can be read in
            // decoded form.
            Uri safeUri = Uri.parse(Uri.decode(uri.toString()));

            if (safeUri.toString().indexOf('#') != -1) {
                // A literal '#' would start a fragment and hide everything after it from
                // getQueryParameter, so it is re-encoded as %23 to keep it inside the query.
                safeUri = Uri.parse(safeUri.toString().replaceAll("\\#", "%23"));
            }

            // The cutting is done on the decoded original without the %23 substitution, and the
            // final return parses this string.
            String selvedexParamDeleteUrl = Uri.decode(tempUri.toString());

            if (safeUri != null && safeUri.isHierarchical()) {
                if (safeUri.getQueryParameter("abx_tid") != null) {
                    String tTrackId = "abx_tid=" +
                            safeUri.getQueryParameter("abx_tid");

                    String tmp;
                    if (safeUri.getQuery().length() == tTrackId.length()) {
                        // replaceFirst takes a regex, so the text is quoted to match literally.
                        tmp = "?" + tTrackId;
                    } else if (selvedexParamDeleteUrl != null && selvedexParamDeleteUrl.length() - tTrackId.length() == selvedexParamDeleteUrl.indexOf(tTrackId)) {
                        tmp = "&" + tTrackId;
                    } else {
                        tmp = tTrackId + "&";
                    }

                    if (CommonUtils.isNullOrEmpty(selvedexParamDeleteUrl) == false) {
                        // Pattern.quote makes '?' and '&' match literally, and only the first
                        // occurrence is removed.
                        selvedexParamDeleteUrl = selvedexParamDeleteUrl.replaceFirst(Pattern.quote(tmp), "");
                    }

                } else {
                    AbxLog.d("abx_tid doesn't exist", true);
                }

                if (safeUri.getQueryParameter("abx_tracker_id") != null) {
                    String tTrackId = "abx_tracker_id=" +
                            safeUri.getQueryParameter("abx_tracker_id");

                    String tmp;
                    // The extra endsWith test also catches a pair that is last and directly after
                    // '?', so its '?' is cut along with it.
                    if (safeUri.getQuery().length() == tTrackId.length()
                            || (selvedexParamDeleteUrl != null && selvedexParamDeleteUrl.endsWith("?" + tTrackId))) {
                        tmp = "?" + tTrackId;
                    } else if (selvedexParamDeleteUrl != null && selvedexParamDeleteUrl.length() - tTrackId.length() == selvedexParamDeleteUrl.indexOf(tTrackId)) {
                        tmp = "&" + tTrackId;
                    } else {
                        tmp = tTrackId + "&";
                    }
                    if (CommonUtils.isNullOrEmpty(selvedexParamDeleteUrl) == false) {
                        selvedexParamDeleteUrl = selvedexParamDeleteUrl.replaceFirst(Pattern.quote(tmp), "");
                    }
                } else {
                    AbxLog.d("abx_tracker_id doesn't exist", true);
                }

                // If no app key is stored, the toLowerCase calls below throw NullPointerException,
                // which the catch turns into a null return.
                String abxAppKey = preference.getString(DataKey.STRING_APPKEY, null);

                // The branch taken when a tracking parameter or host marker is found is empty.
                // Only the else branch does anything, and it just logs; the returned URI is the
                // same either way.
                if (safeUri.getQueryParameter("abx_tid") != null
                        || safeUri.getQueryParameter("abx_tracker_id") != null
                        || safeUri.toString().toLowerCase().startsWith("https://" + abxAppKey.toLowerCase() + ".adtouch.selvedex.io")
                        || safeUri.toString().toLowerCase().startsWith("https://" + abxAppKey.toLowerCase() + ".adtouch-stage.selvedex.io")
                        || safeUri.toString().toLowerCase().startsWith("https://" + abxAppKey.toLowerCase() + ".adtouch-qa.selvedex.io")) {
                } else {
                    AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                }
            }

            // A non-hierarchical URI skips all removal and comes back as its decoded form.
            return Uri.parse(selvedexParamDeleteUrl);

        } catch (NullPointerException e) {
            AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
            return null;
        }
    }

    public static void deleteUserDataAndStopSDK(String userId, Runnable onSuccess, Runnable onFail) {
        // The user id and both callbacks travel with the command; this method calls neither
        // callback itself.
        controller.dispatch(CommandType.DELETE_USER_DATA_AND_STOP_SDK, userId, onSuccess, onFail);
    }


    public static void restartSDK(String userId, Runnable onSuccess, Runnable onFail) {
        // Same shape as deleteUserDataAndStopSDK, with the restart command type.
        controller.dispatch(CommandType.RESTART_SDK, userId, onSuccess, onFail);
    }

    public static String getSDKVersion(){
        return "2.0.1.1";
    }
}

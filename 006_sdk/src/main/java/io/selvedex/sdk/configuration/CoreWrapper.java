/*
 * Exposes the SDK's public operations as static calls on one shared SdkController singleton, and
 * fills that singleton in when startController runs. Most calls take one of four paths: they queue
 * a CommandType with its arguments through submit, record an EventRecord through logMessage and
 * logEvent, write a setting with saveData or storage.put, or read a setting back from
 * dataRegistry. Readers catch the NullPointerException raised while dataRegistry is still null and
 * return a fixed default, so calls made before startController give defaults instead of stored
 * values. setServerMode works apart from the controller and rewrites the static EndPoint URLs from
 * the app's manifest meta-data.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import io.selvedex.sdk.configuration.SdkController.CommandType;
import io.selvedex.sdk.event.DeeplinkObservable;
import io.selvedex.sdk.event.DeferredDeeplinkObservable;
import io.selvedex.sdk.event.EventScheduler;
import io.selvedex.sdk.event.InAppMessageAutoFetchObservable;
import io.selvedex.sdk.event.InAppMessageClickObservable;
import io.selvedex.sdk.event.OptionalValue;
import io.selvedex.sdk.event.OsPushEnableObservable;
import io.selvedex.sdk.event.SessionState;
import io.selvedex.sdk.inappmessage.InAppMessageController;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ComponentContainer;
import io.selvedex.sdk.component.ComponentProvider;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.core.AppState;
import io.selvedex.sdk.core.PropertyConfig;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.UserPropertyUpdate;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.data.StorageCommand;
import io.selvedex.sdk.data.StorageKey;
import io.selvedex.sdk.storage.Storage;
import io.selvedex.sdk.network.ActivityTracker;
import io.selvedex.sdk.network.EndPoint;
import io.selvedex.sdk.tracking.EventRecord;
import io.selvedex.sdk.helper.StateUtils;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; every member is static and works only through shared singletons such as
 * SdkController, AppState, SessionState, EventScheduler, PropertyConfig and the observables.
 */
public class CoreWrapper {

	/**
	 * Fills the singleton's component, logger, executor and both queues first. The registry, the
	 * activity tracker and the in-app message controller come after, inside the try, because
	 * getting them can throw ComponentException.
	 */
	public static void startController(Context context) {
		ComponentContainer component = new ComponentContainer();
		component.context = context;
		SdkController sc = SdkController.Holder.INSTANCE;
		sc.component = component;
		sc.logger = component.getLogger();
		// A single-thread executor runs tasks one at a time in the order they were handed to it.
		sc.executor = Executors.newSingleThreadExecutor();
		sc.commandQueue = new ConcurrentLinkedQueue<>();
		sc.eventQueue = new ConcurrentLinkedQueue<>();
		try {
			// The registry is assigned before prepare runs, and the tracker and in-app controller
			// only after prepare returns, so a failure in prepare leaves those later fields unset.
			sc.dataRegistry = ((ComponentContainer) sc.component).getDataRegistry();
			sc.prepare();
			ActivityTracker tracker = component.getActivityTracker();
			sc.activityTracker = tracker;
			sc.inAppMessageController = new InAppMessageController(sc.component, tracker);
		} catch (ComponentProvider.ComponentException e) {
			// Fields assigned before the exception keep their values; abort is given the message,
			// and anything that runs afterwards must cope with a partly filled controller.
			sc.logger.error(e.toString());
			sc.abort("Cannot start controller.");
		}
	}

	/**
	 * Both null checks let this run before startController or after a failed start. shutdown stops
	 * new tasks from being accepted, and the fields are not cleared.
	 */
	public static void stopController() {
		SdkController sc = SdkController.Holder.INSTANCE;
		ExecutorService executor = sc.executor;
		if (executor != null) {
			executor.shutdown();
		}
		ActivityTracker tracker = sc.activityTracker;
		if (tracker != null) {
			tracker.stop();
		}
	}

	public static void initialize(Context context, String appKey, String secretKey) {
		SdkController.Holder.INSTANCE.initialize(context, appKey, secretKey);
	}

	/**
	 * Only queues the command; the work happens when the controller handles GDPR_FORGET_ME.
	 */
	public static void gdprForgetMe() {
		SdkController.Holder.INSTANCE.submit(CommandType.GDPR_FORGET_ME);
	}

	/**
	 * Builds an "abx" category record with no parameters and both long fields at 0; logMessage is
	 * called before logEvent.
	 */
	public static void postAbxEvent(String name) {
		SdkController sc = SdkController.Holder.INSTANCE;
		sc.logMessage("abx", name);
		sc.logEvent(new EventRecord("abx", name, null, 0L, 0L));
	}

	public static void postAbxEvent(String name, JSONObject json) {
		SdkController sc = SdkController.Holder.INSTANCE;
		sc.logMessage("abx", name);
		// The JSON object is turned into a map before it goes into the record; no truncation or
		// type prefixing is applied here, unlike the user-property path.
		sc.logEvent(new EventRecord("abx", name, CommonUtils.getMapFromJSONObject(json), 0L, 0L));
	}

	/**
	 * The whole list is passed in one command under a single name; splitting it into pages is left
	 * to the LOG_SAME_EVENT_WITH_PAGING handling.
	 */
	public static void postSameAbxEvent(String name, List<JSONObject> jsonList) {
		SdkController sc = SdkController.Holder.INSTANCE;
		sc.logMessage("abx", name);
		sc.submit(CommandType.LOG_SAME_EVENT_WITH_PAGING, name, jsonList);
	}

	public static void flushAllEvents(Completion<Result<Empty>> completion) {
		SdkController.Holder.INSTANCE.submit(CommandType.FLUSH_ALL_EVENTS, completion);
	}

	/**
	 * Differs from saveUserPropertyWithoutEvent only in the command type submitted; both build the
	 * update the same way.
	 */
	public static void saveUserProperty(JSONObject json) {
		SdkController sc = SdkController.Holder.INSTANCE;
		UserPropertyUpdate instance = buildUserPropertyUpdate(json);
		sc.submit(CommandType.SAVE_USER_PROPERTY, instance);
	}

	public static void saveUserPropertyWithoutEvent(JSONObject json) {
		SdkController sc = SdkController.Holder.INSTANCE;
		UserPropertyUpdate instance = buildUserPropertyUpdate(json);
		sc.submit(CommandType.SAVE_USER_PROPERTY_WITHOUT_EVENT, instance);
	}

	/**
	 * Queues one UNSET entry for each key now stored, so the result depends on the model read at
	 * call time. An empty or fallback model submits an update with no entries.
	 */
	public static void clearUserProperties() {
		EventParams userProperty = getCurrentUserPropertyModel();
		UserPropertyUpdate instance = new UserPropertyUpdate();
		for (Map.Entry<String, Object> next : userProperty.params.entrySet()) {
			String key = next.getKey();
			instance.entries.offer(new UserPropertyUpdate.Entry(UserPropertyUpdate.Operation.UNSET, key, null));
		}

		SdkController.Holder.INSTANCE.submit(CommandType.SAVE_USER_PROPERTY_WITHOUT_EVENT, instance);
	}

	/**
	 * Follows the same steps and key limit as buildUserPropertyUpdate, but each key is stored
	 * under a fixed prefix and the update is submitted with SAVE_USER_PROPERTY.
	 */
	public static void saveCi(JSONObject json) {
		SdkController sc = SdkController.Holder.INSTANCE;
		UserPropertyUpdate instance = new UserPropertyUpdate();
		EventParams userProperty = getCurrentUserPropertyModel();
		// The limit counts keys already stored, so with a maximum of 100 and 99 stored, only the
		// first new key is added.
		int localPropertyCount = userProperty.params.size();
		json = CommonUtils.truncate(json); // length limit for event
		json = CommonUtils.parseValueWithDataType(json, CommonUtils.FixType.PREFIX);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				if (localPropertyCount < PropertyConfig.Holder.INSTANCE.maxPropertyKeys) {
					instance.set("abxwalterci_" + key, json.get(key));
					localPropertyCount++;
				}else {
					AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: "
							+ PropertyConfig.Holder.INSTANCE.maxPropertyKeys, true);
					// Stops at the first key over the limit; later keys in iteration order are
					// dropped, not queued.
					break;
				}
			} catch (JSONException e) {
				AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
			}
		}
		sc.submit(CommandType.SAVE_USER_PROPERTY, instance);
	}

	/**
	 * Converts the JSON into a SET entry for each key, up to PropertyConfig's maxPropertyKeys
	 * counted together with the keys already stored. For example, with a maximum of 100, 98 stored
	 * and 5 incoming keys, the first 2 keys in JSONObject iteration order are added and the loop
	 * breaks.
	 */
	public static UserPropertyUpdate buildUserPropertyUpdate(JSONObject json) {
		UserPropertyUpdate instance = new UserPropertyUpdate();
		EventParams userProperty = getCurrentUserPropertyModel();
		// Every SET adds one to the count, even when its key already exists in the stored model.
		int localPropertyCount = userProperty.params.size();
		json = CommonUtils.truncate(json); // length limit for event
		// The JSON is reassigned twice: first truncated, then rewritten with data-type prefixes,
		// and only that last form is read.
		json = CommonUtils.parseValueWithDataType(json, CommonUtils.FixType.PREFIX);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				if (localPropertyCount < PropertyConfig.Holder.INSTANCE.maxPropertyKeys) {
					instance.set(key, json.get(key));
					localPropertyCount++;
				} else {
					AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: "
							+ PropertyConfig.Holder.INSTANCE.maxPropertyKeys, true);
					break;
				}
			} catch (JSONException e) {
				AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
			}
		}
		return instance;
	}

	/**
	 * Reads the stored user-property model straight from the event database on the caller's
	 * thread, not through the queue. An empty EventParams is returned when the component is
	 * missing or anything throws.
	 */
	public static EventParams getCurrentUserPropertyModel() {
		SdkController sc = SdkController.Holder.INSTANCE;
		EventParams params = null;
		try {
			ComponentProvider component = sc.component;
			if (component == null) {
				AbxLog.d("controller.getCurrentUserPropertyModel is called before controller.startcontroller", true);
				params = new EventParams(null, new HashMap<String, Object>());
			} else {
				// Goes through the cast to ComponentContainer to reach eventDatabaseHolder, so the
				// component must be that class.
				params = ((ComponentContainer) component).eventDatabaseHolder.getDatabase().getUserPropertyModel();
			}
		}catch (Exception e) {
			AbxLog.e(Arrays.toString(e.getStackTrace()), true);
			params = new EventParams(null, new HashMap<String, Object>());
		}
		return params;
	}

	/**
	 * True only when the stored "user_id" entry equals the login id in its "string:"-prefixed
	 * form. For example, "u1" matches a stored value of "string:u1" but not a bare "u1".
	 */
	public static boolean isLoginIdExist(String loginId) {
		EventParams model = getCurrentUserPropertyModel();
		String targetKey = "user_id";
		String value = "string:" + loginId;
		for (Map.Entry<String, Object> next : model.params.entrySet()) {
			if (targetKey.equals(next.getKey()) && value.equals(next.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The foreground flag is cleared at once on the caller's thread, before ON_PAUSE is queued, so
	 * inForeground() already reports false while the command waits.
	 */
	public static void onPause() {
		SdkController sc = SdkController.Holder.INSTANCE;
		AppState.Holder.INSTANCE.inForeground.getAndSet(false);
		sc.submit(CommandType.ON_PAUSE);
	}

	/**
	 * detach and then release are called on the tracker in that order; when startController has
	 * not run, nothing happens.
	 */
	public static void onDestroy(Activity activity) {
		SdkController sc = SdkController.Holder.INSTANCE;
		ActivityTracker abxContext = sc.activityTracker;
		if (abxContext != null) {
			abxContext.detach(activity);
			abxContext.release(activity);
		}
	}

	public static void onResume(Activity activity) {
		SdkController.Holder.INSTANCE.onResume(activity);
	}

	/**
	 * Submits the activity only when isFirstOpenTriggered returns false; otherwise the call does
	 * nothing.
	 */
	public static void deeplink(Activity activity) {
		if (isFirstOpenTriggered() == false) {
			SdkController.Holder.INSTANCE.submit(CommandType.DEEPLINK, activity);
		}
	}

	/**
	 * Uses the same isFirstOpenTriggered gate as deeplink, but passes the Intent instead of the
	 * Activity.
	 */
	public static void deeplinkWithIntent(Intent intent) {
		if (isFirstOpenTriggered() == false) {
			SdkController.Holder.INSTANCE.submit(CommandType.DEEPLINK_WITH_INTENT, intent);
		}
	}

	/**
	 * Returns true when no last first-open id is stored, and false when one is stored or when
	 * dataRegistry is still null.
	 */
	public static boolean isFirstOpenTriggered() {
		try {
			Storage dataRegistry = SdkController.Holder.INSTANCE.dataRegistry;
			return dataRegistry.getString(StorageKey.STRING_LAST_FIRSTOPEN_ID, null) == null;
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return false;
		}
	}

	/**
	 * The Boolean is stored as given, so a null argument is passed on to StorageCommand unchanged.
	 */
	public static void setEnableLocationListening(Boolean isEnable) {
		SdkController.Holder.INSTANCE.saveData(new StorageCommand(StorageKey.BOOLEAN_LOCATION_PERMISSION_GRANTED, isEnable, 5, "com.igaworks.v2.core.SelveDexRm", true));
	}

	public static void setLocation(double latitude, double longitude) {
		SdkController sc = SdkController.Holder.INSTANCE;
		// Each call stores a fresh random id next to the coordinates, using three separate saves.
		sc.saveData(new StorageCommand(StorageKey.STRING_LOCATION_LWID, UUID.randomUUID().toString() , 5, "com.igaworks.v2.core.SelveDexRm", true));
		sc.saveData(new StorageCommand(StorageKey.DOUBLE_LOCATION_LAT, latitude , 5, "com.igaworks.v2.core.SelveDexRm", true));
		sc.saveData(new StorageCommand(StorageKey.DOUBLE_LOCATION_LNG, longitude , 5, "com.igaworks.v2.core.SelveDexRm", true));
	}

	public static void event(String name) {
		SdkController sc = SdkController.Holder.INSTANCE;
		sc.logMessage("custom", name);
		sc.logEvent(new EventRecord("custom", name, null, 0L, 0L));
	}

	public static void event(String name, JSONObject json) {
		SdkController sc = SdkController.Holder.INSTANCE;
		sc.logMessage("custom", name);
		sc.logEvent(new EventRecord("custom", name, CommonUtils.getMapFromJSONObject(json), 0L, 0L));
	}

	/**
	 * Only sets the field, so the new count is used whenever the scheduler next reads it; nothing
	 * is restarted.
	 */
	public static void setCountInterval(int countInterval) {
		EventScheduler.Holder.INSTANCE.countInterval = countInterval;
		AbxLog.v("set EventUploadCountInterval : " + countInterval, true);
	}

	/**
	 * The interval is written first, then any running timer is cancelled and cleared under the
	 * scheduler's lock, and startTimer runs after the lock is released so the new timer is built
	 * with the new interval.
	 */
	public static void setTimeInterval(int timeInterval) {
		EventScheduler scheduler = EventScheduler.Holder.INSTANCE;
		scheduler.timeInterval = timeInterval;
		synchronized (scheduler) {
			Timer timer = scheduler.timer;
			if (timer != null) {
				timer.cancel();
				scheduler.timer = null;
			}
		}
		scheduler.startTimer();
		AbxLog.v("set EventUploadTimeInterval : " + timeInterval, true);
	}

	/**
	 * Does nothing except log a deprecation message.
	 */
	public static void setAppScanEnable(boolean isEnable) {
		AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
	}

	/**
	 * The whole write sequence sits in one try, so an exception stops the remaining saves and is
	 * only logged.
	 */
	public static void setPushIconStyle(String smallIconName, String largeIconName, int argb) {
		try {
			SdkController sc = SdkController.Holder.INSTANCE;
			sc.saveData(new StorageCommand(StorageKey.STRING_PUSH_DB_SMALL_ICON_NAME, smallIconName, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			sc.saveData(new StorageCommand(StorageKey.STRING_PUSH_DB_LARGE_ICON_NAME, largeIconName, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			// -1 means "no color": nothing is written, and getARGB returns -1 when the key is
			// unset.
			if (argb != -1) {
				sc.saveData(new StorageCommand(StorageKey.LONG_PUSH_DB_ARGB, (long) argb, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			}
		} catch (Exception e) {
			AbxLog.d("ERROR :: can't set push properties", true);
		}
	}

	public static void setNotificationOption(int priority, int visibility) {
		try {
			SdkController sc = SdkController.Holder.INSTANCE;
			sc.saveData(new StorageCommand(StorageKey.LONG_PUSH_DB_PRIORITY, (long) priority, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			sc.saveData(new StorageCommand(StorageKey.LONG_PUSH_DB_VISIBILITY, (long) visibility, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
		} catch (Exception e) {
			AbxLog.d("ERROR :: can't set push properties", true);
		}
	}

	/**
	 * Falls back to an empty string both when nothing is stored and when dataRegistry is null,
	 * while getLargeiconName returns null in the same cases.
	 */
	public static String getSmallIconName() {
		String value = null;
		try {
			Storage dataRegistry = SdkController.Holder.INSTANCE.dataRegistry;
			value = dataRegistry.getString(StorageKey.STRING_PUSH_DB_SMALL_ICON_NAME, null);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return "";
		}
		if (value != null) {
			return value;
		}
		AbxLog.d("ERROR :: can't get small_icon_value", true);
		return "";
	}

	public static String getLargeiconName() {
		String value = null;
		try {
			Storage dataRegistry = SdkController.Holder.INSTANCE.dataRegistry;
			value = dataRegistry.getString(StorageKey.STRING_PUSH_DB_LARGE_ICON_NAME, null);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return null;
		}
		if (value != null) {
			return value;
		}
		AbxLog.d("ERROR :: can't get large_icon_value", true);
		return null;
	}

	/**
	 * The color is written as a long cast from an int, so casting it back gives the same int,
	 * negative values included; -1 is returned when nothing is stored or before start.
	 */
	public static int getARGB() {
		long value = -1;
		try {
			Storage dataRegistry = SdkController.Holder.INSTANCE.dataRegistry;
			value = dataRegistry.getLong(StorageKey.LONG_PUSH_DB_ARGB, -1L);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return -1;
		}
		return (int)value;
	}

	/**
	 * Returns 0 when nothing is stored or before start; setNotificationOption writes the value as
	 * a long.
	 */
	public static int getPriority() {
		long value = 0L;
		try {
			Storage dataRegistry = SdkController.Holder.INSTANCE.dataRegistry;
			value = dataRegistry.getLong(StorageKey.LONG_PUSH_DB_PRIORITY, 0L);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return 0;
		}
		return (int)value;
	}

	public static int getVisibility() {
		long value = 0L;
		try {
			Storage dataRegistry = SdkController.Holder.INSTANCE.dataRegistry;
			value = dataRegistry.getLong(StorageKey.LONG_PUSH_DB_VISIBILITY, 0L);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return 0;
		}
		return (int)value;
	}

	/**
	 * Filled by setNotificationChannel; it reads 0 until that has run.
	 */
	public static int getImportance() {
		long value = 0L;
		try {
			Storage dataRegistry = SdkController.Holder.INSTANCE.dataRegistry;
			value = dataRegistry.getLong(StorageKey.LONG_PUSH_DB_IMPORTANCE, 0L);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return 0;
		}
		return (int)value;
	}

	/**
	 * The two booleans are stored as 1 or 0, which the getUseStacking and getUseTitleforStacking
	 * readers compare against 1.
	 */
	public static void setStackingNotificationOption(boolean useStacking, boolean useTitleForStacking, String stackingContentTitle
			, String stackingContentText, String stackingBigContentTitle, String stackingBigContentSummaryText) {
		try {
			SdkController sc = SdkController.Holder.INSTANCE;
			sc.saveData(new StorageCommand(StorageKey.LONG_PUSH_DB_USE_STACKING, useStacking ? 1L : 0L, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			sc.saveData(new StorageCommand(StorageKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, useTitleForStacking ? 1L : 0L, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			sc.saveData(new StorageCommand(StorageKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, stackingContentTitle, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			sc.saveData(new StorageCommand(StorageKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, stackingContentText, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			sc.saveData(new StorageCommand(StorageKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, stackingBigContentTitle, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
			sc.saveData(new StorageCommand(StorageKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, stackingBigContentSummaryText, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
		} catch (Exception e) {
			AbxLog.d("ERROR :: can't set stacking option properties", true);
		}
	}

	/**
	 * Only a stored value of exactly 1 gives true; a missing key reads as 0 and gives false.
	 */
	public static boolean getUseStacking() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getLong(StorageKey.LONG_PUSH_DB_USE_STACKING, 0L) == 1L;
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return false;
		}
	}

	public static boolean getUseTitleforStacking() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getLong(StorageKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, 0L) == 1L;
		}catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return false;
		}
	}

	/**
	 * Returns null both when nothing is stored and when dataRegistry is not ready, so callers
	 * cannot tell the two apart.
	 */
	public static String getStackingContentTitle() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getString(StorageKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, null);
		}catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return null;
		}
	}

	public static String getStackingContentText() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getString(StorageKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, null);
		}catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return null;
		}
	}

	public static String getStackingBigContentTitle() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getString(StorageKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, null);
		}catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return null;
		}
	}

	public static String getStackingBigContentSummaryText() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getString(StorageKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, null);
		}catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return null;
		}
	}

	/**
	 * Unlike the other push setters, there is no try here, so an exception from saveData reaches
	 * the caller.
	 */
	public static void setNotificationChannel(String channelName, String channelDescription, int importance, boolean vibrateEnable) {
		SdkController sc = SdkController.Holder.INSTANCE;
		sc.saveData(new StorageCommand(StorageKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, channelName, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
		sc.saveData(new StorageCommand(StorageKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION,  channelDescription, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
		sc.saveData(new StorageCommand(StorageKey.LONG_PUSH_DB_IMPORTANCE, Long.valueOf(importance), 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
		sc.saveData(new StorageCommand(StorageKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, vibrateEnable ? 1L : 0L, 5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
	}

	public static String getNotificationChannelName() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getString(StorageKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, null);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return null;
		}
	}

	public static String getNotificationChannelDescription() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getString(StorageKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, null);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return null;
		}
	}

	/**
	 * Defaults to 1 when unset or before start; no method in this class writes this key.
	 */
	public static int getNotificationChannelLight() {
		long value = 1L;
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			value = storage.getLong(StorageKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, 1L);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return 1;
		}
		return (int)value;
	}

	/**
	 * Defaults to 1 before anything is stored, while setNotificationChannel stores 1 or 0.
	 */
	public static int getNotificationChannelVibrate() {
		long value = 1L;
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			value = storage.getLong(StorageKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, 1L);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return 1;
		}
		return (int)value;
	}

	/**
	 * Once AppState reports initialized, an "open_push" record is logged with prefixed, typed
	 * parameters. Before that, only the raw JSON map is kept in SessionState with its flag set,
	 * and no event is logged here.
	 */
	public static void pushEventTracking(JSONObject json) {
		if (AppState.Holder.INSTANCE.initialized.get()) {
			EventRecord record = new EventRecord("abx",
					"open_push",
					CommonUtils.getMapFromJSONObject(CommonUtils.parseValueWithDataType(json, CommonUtils.FixType.PREFIX)),
					0L, 0L);
			SdkController sc = SdkController.Holder.INSTANCE;
			sc.logMessage(record.category, record.name);
			sc.logEvent(record);
		} else {
			// keep the push open parameters until the SDK is ready
			SessionState state = SessionState.Holder.INSTANCE;
			state.initialized.getAndSet(true);
			// The saved map is built from the unprefixed JSON, unlike the initialized branch, and
			// a second early call replaces the first.
			state.attributes = CommonUtils.getMapFromJSONObject(json);
		}
	}

	/**
	 * Both background variants only queue the runnable; the ordering difference lies in how the
	 * controller handles each command type.
	 */
	public static void runInBackGroundInOrder(Runnable runnable) {
		SdkController.Holder.INSTANCE.submit(CommandType.RUN_IN_BACKGROUND_IN_ORDER, runnable);
	}

	public static void runInBackGroundWithoutOrder(Runnable runnable) {
		SdkController.Holder.INSTANCE.submit(CommandType.RUN_IN_BACKGROUND_WITHOUT_ORDER, runnable);
	}

	/**
	 * The default of -1 keeps an unset flag distinct from a stored 0; only a stored 1 returns
	 * true.
	 */
	public static boolean getStopPopUpFlag() {
		long value = -1L;
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			value = storage.getLong(StorageKey.LONG_POP_UP_STOP_FLAG, -1L);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return false;
		}
		return value == 1L;
	}

	/**
	 * Writes 1 or 0 under the popup key.
	 */
	public static void setStopPopUpFlag(boolean isStop) {
		if (isStop) {
			SdkController.Holder.INSTANCE.saveData(new StorageCommand(StorageKey.LONG_POP_UP_STOP_FLAG, Long.valueOf(1), 5,"com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true));
		}else {
			SdkController.Holder.INSTANCE.saveData(new StorageCommand(StorageKey.LONG_POP_UP_STOP_FLAG, Long.valueOf(0), 5,"com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true));
		}
	}

	/**
	 * Reads the in-app push setting; getOsPushEnable reads a separate OS-level key, and both
	 * default to false.
	 */
	public static boolean getPushEnable() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getBoolean(StorageKey.BOOLEAN_IS_PUSH_ENABLE, false);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return false;
		}
	}

	public static boolean getOsPushEnable() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getBoolean(StorageKey.BOOLEAN_IS_PUSH_ENABLE_OS, false);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return false;
		}
	}

	/**
	 * Stores the setting through saveData and then logs a "set_push" record, with no guard on
	 * whether the controller was started.
	 */
	public static void updatePushEnable(boolean isPushEnable) {
		SdkController sc = SdkController.Holder.INSTANCE;
		sc.saveData(new StorageCommand(StorageKey.BOOLEAN_IS_PUSH_ENABLE, isPushEnable, 5, "com.igaworks.v2.core.push.PushController", true));
		EventRecord record = new EventRecord("abx", "set_push", null, 0L, 0L);
		sc.logMessage(record.category, record.name);
		sc.logEvent(record);
	}

	/**
	 * Writes directly with storage.put instead of saveData. If dataRegistry is null it returns
	 * before any "set_push" event is logged.
	 */
	public static void updateOsPushEnable(boolean isPushEnableOS) {
		SdkController sc;
		try {
			sc = SdkController.Holder.INSTANCE;
			Storage storage = sc.dataRegistry;
			storage.put(new StorageCommand(StorageKey.BOOLEAN_IS_PUSH_ENABLE_OS, isPushEnableOS, 5,"com.igaworks.v2.core.push.PushController", true));
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return;
		}
		EventRecord record = new EventRecord("abx", "set_push", null, 0L, 0L);
		sc.logMessage(record.category, record.name);
		sc.logEvent(record);
		AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
	}

	public static String getRegistrationID() {
		try {
			Storage storage = SdkController.Holder.INSTANCE.dataRegistry;
			return storage.getString(StorageKey.STRING_REGISTRATION_ID, null);
		} catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return null;
		}
	}

	/**
	 * Stores the id and then logs the same "set_push" record used by the push-enable setters.
	 */
	public static void setRegistrationID(String registrationID) {
		SdkController sc = SdkController.Holder.INSTANCE;
		sc.saveData(new StorageCommand(StorageKey.STRING_REGISTRATION_ID, registrationID, 5, "com.igaworks.v2.core.push.PushController", true));
		EventRecord record = new EventRecord("abx", "set_push", null, 0L, 0L);
		sc.logMessage(record.category, record.name);
		sc.logEvent(record);
	}

	/**
	 * Keeps a JSON array of seen notification ids in storage. With "[3,7]" stored, id 7 returns
	 * true and nothing is saved; id 9 returns false and "[3,7,9]" is saved.
	 */
	public static boolean checkDuplicatedNotification(int messageID) {
		boolean isExist = false;
		JSONArray jsonArray = new JSONArray();
		String notificationIdArrayStr = null;
		try {
			SdkController sc = SdkController.Holder.INSTANCE;
			Storage storage = sc.dataRegistry;
			notificationIdArrayStr = storage.getString(StorageKey.STRING_ABX_NOTIFICATION_ID, null);
		}catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return false;
		}

		// A missing or empty stored string leaves the array empty, so the id is treated as new and
		// becomes the first element.
		if (CommonUtils.isNullOrEmpty(notificationIdArrayStr) == false) {
			try {
				jsonArray = new JSONArray(notificationIdArrayStr);
				for (int i = 0; i < jsonArray.length(); i++) {
					int tempId = jsonArray.getInt(i);
					// A stored 0 never counts as a match, even when messageID is 0.
					if (tempId != 0 && tempId == messageID) {
						isExist = true;
						break;
					}
				}
			} catch (JSONException e) {
				AbxLog.d("Invalid json array", true);
				AbxLog.d(Arrays.toString(e.getStackTrace()), true);
				return false;
			}
		}
		if(!isExist) {
			jsonArray.put(messageID);
			SdkController sc = SdkController.Holder.INSTANCE;
			sc.saveData(new StorageCommand(StorageKey.STRING_ABX_NOTIFICATION_ID, jsonArray.toString(), 5, "com.igaworks.v2.core.push.PushController", true));
		}
		return isExist;
	}

	/**
	 * Each registration adds the observer to the singleton's observers collection; no method here
	 * removes one.
	 */
	public static void addObserverToDeferredDeeplinkPostingObservable(IObserver<String> observer) {
		DeferredDeeplinkObservable.Holder.INSTANCE.observers.add(observer);
	}

	public static void addObserverToInAppMessageClickPostingObservable(IObserver<HashMap<String, Object>> observer) {
		InAppMessageClickObservable.Holder.INSTANCE.observers.add(observer);
	}

	public static void addObserverToDeeplinkPostingObservable(IObserver<String> observer) {
		DeeplinkObservable.Holder.INSTANCE.observers.add(observer);
	}

	public static void addObserverToOsPushEnableObservable(IObserver<Boolean> observer) {
		OsPushEnableObservable.Holder.INSTANCE.observers.add(observer);
	}

	public static void addObserverToInAppMessageAutoFetchObservable(IObserver<Result<Empty>> observer) {
		InAppMessageAutoFetchObservable.Holder.INSTANCE.observers.add(observer);
	}

	/**
	 * Hands StateUtils.isDisabled the current registry and a callback that calls forgetMe on the
	 * controller; when that callback runs is decided inside isDisabled.
	 */
	public static boolean isSelvedexDisabled() {
		SdkController sc = SdkController.Holder.INSTANCE;
		Storage dataRegistry = sc.dataRegistry;
		return StateUtils.isDisabled(dataRegistry, () -> sc.forgetMe());
	}

	/**
	 * Reads the flag that onPause clears; it is not set anywhere in this class.
	 */
	public static boolean inForeground() {
		return AppState.Holder.INSTANCE.inForeground.get();
	}

	/**
	 * A missing "SelvedexServerMode" key gives 0 from Bundle.getInt. Absent meta-data (a null
	 * bundle) or any other failure also gives 0, which selects the live branch in setServerMode.
	 */
	public static int getServerMode(Context context) {

		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			int endpoint = bundle.getInt("SelvedexServerMode");
			return endpoint;
		} catch (PackageManager.NameNotFoundException e) {

			return 0;
		} catch(Exception e) {

			return 0;
		}
	}

	/**
	 * A null metaData bundle throws and gives "", but a bundle without the "DfnRegion" key gives
	 * null, so callers may receive either.
	 */
	public static String getRegion(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			String region = bundle.getString("DfnRegion");
			return region;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		} catch(Exception e) {
			return "";
		}
	}

	/**
	 * Picks base URLs from the server mode and region in the manifest, then builds every derived
	 * URL from those bases. Mode 1 and mode 2 each select their own set, and every other value,
	 * including the 0 returned on failure, selects the live set.
	 */
	public static void setServerMode(Context context) {
		int mode = getServerMode(context);
		String region = getRegion(context);

		// equals is called on the literal, so a null region simply makes this false.
		boolean isSeoulRegion = "ap1".equals(region);
		// For example, mode 1 with region "ap1" takes the first value of each conditional, and
		// mode 1 with any other region takes the second.
		if(mode == 1) {
			// ABX_DEV_SERVER
			EndPoint.eventUrl = isSeoulRegion ? "https://ap1.event-qa.analytics.example" : "https://ap2.event-qa.analytics.example";
			EndPoint.inAppMessageUrl = isSeoulRegion ? "http://iam-api-dev.ap1.gf.analytics.example/api/v6/inappmessage/campaigns/get" : "http://iam-api-dev.ap2.gf.analytics.example/api/v6/inappmessage/campaigns/get";
			EndPoint.gdprUrl = isSeoulRegion ? "https://gdpr-qa.analytics.example" : "https://gdpr-qa.tracker.example";
			EndPoint.webApiUrl = isSeoulRegion ? "https://web-api-dev.ap1.gf.analytics.example" : "https://web-api-dev.ap2.gf.analytics.example";
			EndPoint.adConfigUrl = "https://static.tracker.example/dev/sdk.config/%s/config.json";
			AbxLog.d((isSeoulRegion ? "END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER_SEOUL" : "END POINT is changed from ABX_LIVE_SERVER to ABX_DEV_SERVER"), true);
		}else if(mode == 2) {
			// ABX_STAGE_SERVER
			EndPoint.eventUrl = isSeoulRegion ? "https://ap1.event-stage.analytics.example" : "https://ap2.event-stage.analytics.example";
			EndPoint.inAppMessageUrl = isSeoulRegion ? "https://iam-api.ap1.gf.analytics.example/api/v6/inappmessage/campaigns/get" : "https://iam-api.gf.tracker.example/api/v6/inappmessage/campaigns/get";
			EndPoint.gdprUrl = isSeoulRegion ? "https://gdpr.analytics.example" : "https://gdpr.tracker.example";
			EndPoint.webApiUrl = isSeoulRegion ? "https://web-api.ap1.gf.analytics.example" : "https://web-api.ap2.gf.analytics.example";
			EndPoint.adConfigUrl = "https://static.tracker.example/prod/sdk.config/%s/config.json";
			AbxLog.d((isSeoulRegion ? "END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER_SEOUL" : "END POINT is changed from ABX_LIVE_SERVER to ABX_STAGE_SERVER"), true);
		}else {
			// ABX_LIVE_SERVER
			EndPoint.eventUrl = isSeoulRegion ? "https://ap1.event.analytics.example" : "https://ap2.event.analytics.example";
			EndPoint.inAppMessageUrl = isSeoulRegion ? "https://iam-api.ap1.gf.analytics.example/api/v6/inappmessage/campaigns/get" : "https://iam-api.gf.tracker.example/api/v6/inappmessage/campaigns/get";
			EndPoint.gdprUrl = isSeoulRegion ? "https://gdpr.analytics.example" : "https://gdpr.tracker.example";
			EndPoint.webApiUrl = isSeoulRegion ? "https://web-api.ap1.gf.analytics.example" : "https://web-api.ap2.gf.analytics.example";
			EndPoint.adConfigUrl = "https://static.tracker.example/prod/sdk.config/%s/config.json";
			if (isSeoulRegion) {
				AbxLog.d("END POINT is changed from ABX_LIVE_SERVER to ABX_LIVE_SERVER_SEOUL", true);
			}
		}
		// The derived URLs are rebuilt after the branch so they always follow whichever bases were
		// just chosen; "%s" placeholders are left in place for later formatting.
		EndPoint.openGdprUrl = EndPoint.gdprUrl + "/api/opengdpr_requests";
		EndPoint.eventBulkUrl = EndPoint.eventUrl + "/api/v6/event/bulk/%s";
		EndPoint.deferredDeeplinkUrl = EndPoint.eventUrl + "/api/v6/deferred-deeplink/%s";
		EndPoint.defaultApiUrl = EndPoint.eventUrl + "/api/v6/drworks/%s";
		EndPoint.actionHistoryListUrl = EndPoint.webApiUrl + "/api/v6/ActionHistory/List";
		EndPoint.deleteSingleActionHistoryUrl = EndPoint.webApiUrl + "/api/v6/actionhistory/%s/device/%s";
		EndPoint.deleteAllActionHistoryUrl = EndPoint.webApiUrl + "/api/v6/actionhistory/%s/user/%s";
	}

	public static int getPropertyMaxSize() {
		return PropertyConfig.Holder.INSTANCE.maxPropertyKeys;
	}

	/**
	 * Returns null before startController, and otherwise whatever removeSelvedexParameters gives
	 * for the uri.
	 */
	public static Uri getDeeplinkUriExceptSelvedexParameter(Uri uri) {
		try {
			Storage dataRegistry = SdkController.Holder.INSTANCE.dataRegistry;
			Uri uriExceptSelvedexParam = StateUtils.removeSelvedexParameters(uri, dataRegistry);
			return uriExceptSelvedexParam;
		}catch (NullPointerException e) {
			AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
			return null;
		}
	}

	/**
	 * Queued with both callbacks; which callback runs is decided when the controller handles the
	 * command.
	 */
	public static void deleteUserDataAndStopSDK(String uid, Runnable successCallback, Runnable failCallback) {
		SdkController.Holder.INSTANCE.submit(CommandType.DELETE_USER_DATA_AND_STOP_SDK, uid, successCallback, failCallback);
	}

	public static void restartSDK(String uid, Runnable successCallback, Runnable failCallback) {
		SdkController.Holder.INSTANCE.submit(CommandType.RESTART_SDK, uid, successCallback, failCallback);
	}

	public static String getSDKVersion() {
		return "2.3.0.2";
	}

	public static void fetchActionHistoryFromServer(String adId, ActionHistoryIdType idType, List<String> actionTypes,
													Completion<Result<List<ActionHistory>>> completion) {
		SdkController.Holder.INSTANCE.submit(CommandType.FETCH_ACTION_HISTORY_FROM_SERVER, adId, idType, actionTypes, completion);
	}

	public static void insertPushData(String pushData) {
		SdkController.Holder.INSTANCE.submit(CommandType.INSERT_PUSH_DATA, pushData);
	}

	/**
	 * skip and limit are passed unchanged to the command, with no range check here.
	 */
	public static void getActionHistory(int skip, int limit, List<String> actionTypes,
										Completion<Result<List<ActionHistory>>> completion) {
		SdkController.Holder.INSTANCE.submit(CommandType.GET_ACTION_HISTORY, skip, limit, actionTypes, completion);
	}

	public static void getAllActionHistory(List<String> actionTypes, Completion<Result<List<ActionHistory>>> completion) {
		SdkController.Holder.INSTANCE.submit(CommandType.GET_ALL_ACTION_HISTORY, actionTypes, completion);
	}

	public static void deleteActionHistory(String id, String actionType, long trxTime, Completion<Result<Empty>> completion) {
		SdkController.Holder.INSTANCE.submit(CommandType.DELETE_ACTION_HISTORY, id, actionType, trxTime, completion);
	}

	public static void deleteAllActionHistory(String id, ActionHistoryIdType idType, Completion<Result<Empty>> completion) {
		SdkController.Holder.INSTANCE.submit(CommandType.DELETE_ALL_ACTION_HISTORY, id, idType, completion);
	}

	public static void clearSyncedActionHistoryInLocalDB(Completion<Result<Empty>> completion) {
		SdkController.Holder.INSTANCE.submit(CommandType.CLEAR_SYNCED_ACTION_HISTORY_IN_LOCAL_DB, completion);
	}

	public static void clearAllActionHistoryInLocalDB() {
		SdkController.Holder.INSTANCE.submit(CommandType.CLEAR_ALL_ACTION_HISTORY_IN_LOCAL_DB);
	}

	/**
	 * OptionalValue wraps the registry lookup, so the write is skipped when no registry is present
	 * instead of throwing.
	 */
	public static void setInAppMessageFetchMode(DfnInAppMessageFetchMode fetchMode) {
		SdkController sc = SdkController.Holder.INSTANCE;
		OptionalValue.of(() -> sc.getDataRegistry())
				.ifPresent(storage -> {
					storage.put(new StorageCommand(StorageKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, fetchMode.getValue(), 5, "com.igaworks.v2.core.SelveDexRm", true));
				});
	}

	public static void setInAppMessageToken(String token) {
		SdkController sc = SdkController.Holder.INSTANCE;
		OptionalValue.of(() -> sc.getDataRegistry())
				.ifPresent(storage -> {
					storage.put(new StorageCommand(StorageKey.STRING_IN_APP_MESSAGE_TOKEN, token, 5, "com.igaworks.v2.core.SelveDexRm", true));
				});
	}

	public static void fetchInAppMessage(Completion<Result<Empty>> completion) {
		SdkController.Holder.INSTANCE.submit(CommandType.FETCH_IN_APP_MESSAGE, completion);
	}

	public static void getAllInAppMessage(Completion<Result<List<DfnInAppMessage>>> completion) {
		SdkController.Holder.INSTANCE.submit(CommandType.GET_ALL_IN_APP_MESSAGE, completion);
	}

	/**
	 * Calls the in-app controller directly on the caller's thread rather than through the queue,
	 * so inAppMessageController must already be set by startController.
	 */
	public static void openInAppMessage(String campaignId, Completion<Result<Empty>> completion) {
		SdkController.Holder.INSTANCE.inAppMessageController.open(campaignId, completion);
	}

	public static void deleteAllInAppMessageDBContents() {
		SdkController.Holder.INSTANCE.submit(CommandType.DELETE_ALL_IN_APP_MESSAGE_DB_CONTENTS);
	}

	/**
	 * An unset key reads as -1 and goes through fromInteger; only a mode equal to USER_ID gives
	 * true, and a missing registry gives false.
	 */
	public static boolean isInAppMessageUserFetchMode() {
		SdkController sc = SdkController.Holder.INSTANCE;
		return (Boolean) OptionalValue.of(() -> sc.getDataRegistry())
				.map(storage -> storage.getInt(StorageKey.INT_IN_APP_MESSAGE_FETCH_MODE_VALUE, -1))
				.map(DfnInAppMessageFetchMode::fromInteger)
				.map(mode -> mode == DfnInAppMessageFetchMode.USER_ID)
				.orElseGet(() -> false);
	}
}

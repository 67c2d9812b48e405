/*
 * A static facade over one shared controller. startController gets that controller from its
 * factory and creates it. Most other methods then do one of three things: dispatch a controller
 * action, post an event model, or read and write keyed entries in the controller's local store.
 * The event helpers wrap a name and JSON parameters into event models under a fixed category. The
 * user-property helpers turn JSON into update batches capped at a maximum key count. The push and
 * notification setters persist options that matching getters read back with defaults, and the
 * deeplink helper strips two tracking query parameters from an incoming URI.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import io.selvedex.sdk.configuration.AbxController.ControllerAction;
import io.selvedex.sdk.core.SdkConstants;
import io.selvedex.sdk.core.SdkStatus;
import io.selvedex.sdk.core.SdkStatus.SdkStatusHolder;
import io.selvedex.sdk.core.data.DataEntry;
import io.selvedex.sdk.core.data.DataKeys;
import io.selvedex.sdk.data.local.LocalStore;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.DeeplinkNotifier;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.ObserverHub;
import io.selvedex.sdk.component.OsPushEnableObservable;
import io.selvedex.sdk.component.PushOpenHolder;
import io.selvedex.sdk.component.SdkState;
import io.selvedex.sdk.domain.DomainEvents;
import io.selvedex.sdk.domain.model.EventModel;
import io.selvedex.sdk.domain.model.UserPropertyModel;
import io.selvedex.sdk.domain.model.UserPropertyUpdate;
import io.selvedex.sdk.utils.AppInfoUtils;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.CommonUtils.FIX_TYPE;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreWrapper {

  /**
   * Set by startController and used by every method that dispatches, posts events or reads the
   * local store. It is null until then, so those methods throw NullPointerException if called
   * first.
   */
  private static AbxController controller;

  private CoreWrapper() {
  }

  /**
   * Takes the instance from the factory and runs its onCreate with the given context. It must run
   * before any call that uses the controller field.
   */
  public static void startController(Context context) {
    controller = AbxController.ControllerFactory.getInstance();
    controller.onCreate(context);
  }

  public static void stopController() {
    // The field is not cleared here, so later calls still reach the same instance after onDestroy.
    controller.onDestroy();
  }

  public static void initialize(Context context, String appKey, String secretKey) {
    // Initialization is not done here. The keys and context go to the controller as arguments of
    // the INITIALIZE action.
    controller.dispatch(ControllerAction.INITIALIZE, context, appKey, secretKey);
  }

  public static void registerNetworkCallback() {
    controller.dispatch(ControllerAction.REGISTER_NETWORK_CALLBACK);
  }

  public static void gdprForgetMe() {
    controller.dispatch(ControllerAction.GDPR_FORGET_ME);
  }

  public static void postAbxEvent(String eventName) {
    // Posts under the "abx" category with a null parameter map.
    EventModel eventModel = new EventModel("abx", eventName, null, 0, 0);
    controller.postEvent(eventModel);
  }

  public static void postAbxEvent(String eventName, JSONObject eventParam) {
    // The JSON parameters are flattened into a map by CommonUtils before the model is built.
    EventModel eventModel = new EventModel("abx", eventName, CommonUtils.getMapFromJSONObject(eventParam), 0, 0);
    controller.postEvent(eventModel);
  }

  /**
   * Posts one event per parameter object, with all of them sharing one generated id, the stored
   * previous id and one timestamp. Three objects therefore give three events with the same id and
   * time, told apart only by their page numbers 1, 2 and 3.
   */
  public static void postSameAbxEvent(String eventName, List<JSONObject> eventParamList) {
    final String customUUID = CommonUtils.randomUUIDWithCurrentTime();
    final String prevUUID = controller.localStore.get(DataKeys.STRING_PREV_ID, null);
    final String timestamp = CommonUtils.getCurrentUTCInDBFormat();
    int idx = 1;

    // The caller's JSON objects are changed in place: each gets an "abx:page" entry before it is
    // converted.
    for (final JSONObject eventParam : eventParamList) {
      try {
        JSONObject pageParam = new JSONObject();
        pageParam.put("abx:page", idx++);
        // The page number goes through the same prefixing step as other processed values and is
        // read back as a string. The stored page therefore has the form that
        // parseValueWithDataType produces, not a raw int.
        eventParam.put("abx:page",
                CommonUtils.parseValueWithDataType(pageParam, FIX_TYPE.PREFIX).getString("abx:page"));
      } catch (JSONException e) {
        // If setting the page fails, the event is still posted below, only without a page entry.
        e.printStackTrace();
      }

      // This constructor takes the shared id, previous id and timestamp, unlike the single-event
      // helpers that pass zeros.
      EventModel eventModel = new EventModel(
              customUUID, prevUUID, "abx", eventName, CommonUtils.getMapFromJSONObject(eventParam), timestamp);
      controller.postEvent(eventModel);
    }
  }

  /**
   * Builds the capped update and sends it through updateUserProperties.
   * saveUserPropertyWithoutEvent differs only in calling the silent variant.
   */
  public static void saveUserProperty(JSONObject properties) {
    controller.updateUserProperties(buildUserPropertyUpdate(properties));
  }

  public static void saveUserPropertyWithoutEvent(JSONObject properties) {
    controller.updateUserPropertiesSilently(buildUserPropertyUpdate(properties));
  }

  /**
   * Reads the current property model and queues one DELETE item, with a null value, for each of
   * its keys. An empty model yields an empty update, which is still passed on.
   */
  public static void clearUserProperties() {
    final UserPropertyModel propertyModel = getCurrentUserPropertyModel();
    final UserPropertyUpdate propertyUpdate = new UserPropertyUpdate();
    for (Map.Entry<String, Object> entry : propertyModel.properties.entrySet()) {
      String key = entry.getKey();
      propertyUpdate.items.offer(new UserPropertyUpdate.UserPropertyItem(
          UserPropertyUpdate.UserPropertyOperation.DELETE, key, null));
    }
    controller.updateUserPropertiesSilently(propertyUpdate);
  }

  /**
   * Same cap and processing as saveUserProperty, but each key is stored with the "abxwalterci_"
   * prefix.
   */
  public static void saveCi(JSONObject properties) {
    controller.updateUserProperties(buildCiPropertyUpdate(properties));
  }

  /**
   * Truncates and type-prefixes the input, then adds keys until the combined count reaches
   * getPropertyMaxSize. The count starts from the number of properties already stored, and a key
   * that only overwrites an existing one still adds one. For example, with a limit of 100, 98
   * stored keys and 5 incoming keys, only the first 2 keys in iteration order are added before the
   * loop breaks.
   */
  private static UserPropertyUpdate buildUserPropertyUpdate(JSONObject properties) {
    UserPropertyUpdate userPropertyUpdate = new UserPropertyUpdate();
    UserPropertyModel propertyModel = getCurrentUserPropertyModel();

    JSONObject processedProperties = CommonUtils.parseValueWithDataType(
        CommonUtils.truncate(properties), FIX_TYPE.PREFIX);
    Iterator<String> keyIterator = processedProperties.keys();
    int numberOfAllUserProperty = propertyModel.properties.size();

    while (keyIterator.hasNext()) {
      String key = keyIterator.next();
      try {
        if (numberOfAllUserProperty < getPropertyMaxSize()) {
          userPropertyUpdate.add(key, processedProperties.get(key));
          numberOfAllUserProperty++;
        } else {
          AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + getPropertyMaxSize(), true);
          break;
        }
      } catch (JSONException e) {
        AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
      }
    }
    return userPropertyUpdate;
  }

  private static UserPropertyUpdate buildCiPropertyUpdate(JSONObject properties) {
    UserPropertyUpdate userPropertyUpdate = new UserPropertyUpdate();
    UserPropertyModel propertyModel = getCurrentUserPropertyModel();

    JSONObject pro = CommonUtils.parseValueWithDataType(
        CommonUtils.truncate(properties), FIX_TYPE.PREFIX);

    Iterator<String> keyIterator = pro.keys();
    int numberOfAllUserProperty = propertyModel.properties.size();
    while (keyIterator.hasNext()) {
      String key = keyIterator.next();
      try {
        if (numberOfAllUserProperty < getPropertyMaxSize()) {
          // The prefixed key counts against the same limit as ordinary properties, starting from
          // the full stored count.
          userPropertyUpdate.add("abxwalterci_" + key, pro.get(key));

          numberOfAllUserProperty++;
        } else {
          AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + getPropertyMaxSize(), true);
          break;
        }
      } catch (JSONException e) {
        AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
      }
    }
    return userPropertyUpdate;
  }

  /**
   * Every property helper reads its baseline from here, so the cap uses whatever the controller
   * currently reports.
   */
  public static UserPropertyModel getCurrentUserPropertyModel() {
    return controller.fetchUserPropertyModel();
  }

  public static void onPause() {
    // The foreground flag is set before the action is dispatched, so anything that reads
    // inForeground() once the action is handled sees the new value. onResume does the same with
    // true.
    SdkStatusHolder.getInstance().inForeground.getAndSet(false);
    controller.dispatch(ControllerAction.ON_PAUSE);
  }

  public static void onResume(Activity activity) {
    SdkStatusHolder.getInstance().inForeground.getAndSet(true);
    controller.dispatch(ControllerAction.ON_RESUME, activity);
  }

  /**
   * The DEEPLINK action is dispatched only when isFirstOpenTriggered returns false, which means a
   * first-open id is stored.
   */
  public static void deeplink(Activity activity) {
    final boolean isFirstOpenBeingRunningOrDone = isFirstOpenTriggered();
    if (isFirstOpenBeingRunningOrDone) {
      return;
    }
    controller.dispatch(ControllerAction.DEEPLINK, activity);
  }

  /**
   * Returns true when no first-open id has been stored under STRING_LAST_FIRSTOPEN_ID, and false
   * once one exists.
   */
  public static boolean isFirstOpenTriggered() {
    final String firstOpenId = controller.localStore.get(DataKeys.STRING_LAST_FIRSTOPEN_ID, null);
    return firstOpenId == null;
  }

  public static void setEnableLocationListening(Boolean enable) {
    controller.put(new DataEntry(DataKeys.BOOLEAN_LOCATION_PERMISSION_GRANTED, enable,
        5, "com.igaworks.v2.core.SelveDexRm", true));
  }

  /**
   * Each call writes a fresh random UUID along with the coordinates, so every location update is
   * stored with its own id. The id is written first, then latitude, then longitude.
   */
  public static void setLocation(double lat, double lng) {
    controller.put(new DataEntry(DataKeys.STRING_LOCATION_LWID, UUID.randomUUID().toString(),
        5, "com.igaworks.v2.core.SelveDexRm", true));

    controller.put(new DataEntry(DataKeys.DOUBLE_LOCATION_LAT, lat,
        5, "com.igaworks.v2.core.SelveDexRm", true));

    controller.put(new DataEntry(DataKeys.DOUBLE_LOCATION_LNG, lng,
        5, "com.igaworks.v2.core.SelveDexRm", true));
  }

  public static void event(String eventName) {
    // Custom events use the "custom" category, where the internal helpers use "abx".
    EventModel eventModel = new EventModel(
        "custom", eventName, null, 0, 0);
    controller.postEvent(eventModel);
  }

  public static void event(String eventName, JSONObject properties) {
    EventModel eventModel = new EventModel(
        "custom", eventName, CommonUtils.getMapFromJSONObject(properties), 0, 0);
    controller.postEvent(eventModel);
  }

  /**
   * Stores the count in the shared SdkState as pendingCount and moves its state to IDLE.
   * setTimeInterval stores its argument in sentCount and sets RUNNING instead.
   */
  public static void setCountInterval(int count) {
    SdkState sdkState = SdkState.InstanceHolder.getInstance();
    sdkState.pendingCount = count;
    sdkState.state = SdkState.StateType.IDLE;
    AbxLog.v("set EventUploadCountInterval : " + count, true);
  }

  public static void setTimeInterval(int time) {
    SdkState sdkState = SdkState.InstanceHolder.getInstance();
    sdkState.sentCount = time;
    sdkState.state = SdkState.StateType.RUNNING;
    AbxLog.v("set EventUploadTimeInterval : " + time, true);
  }

  /**
   * Only logs; the flag is ignored.
   */
  public static void setAppScanEnable(boolean enable) {
    AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
  }

  public static void setPushIconStyle(final String small, final String large, final int argb) {
    try {
      controller.put(new DataEntry(DataKeys.STRING_PUSH_DB_SMALL_ICON_NAME, small,
          5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

      controller.put(new DataEntry(DataKeys.STRING_PUSH_DB_LARGE_ICON_NAME, large,
          5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

      // -1 is the "no colour" value. It is not stored, and getARGB returns -1 when nothing is
      // stored, so an unset colour reads back as -1.
      if (argb != -1) {
        controller.put(new DataEntry(DataKeys.LONG_PUSH_DB_ARGB, (long) argb,
                5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
      }
    } catch (Exception e) {
      AbxLog.d("ERROR :: can't set push properties", true);
    }
  }

  /**
   * This method and setNotificationChannelOption both write LONG_PUSH_DB_VISIBILITY, so the one
   * called last decides what getVisibility returns.
   */
  public static void setNotificationOption(int priority, int visibility) {
    try {
      controller.put(new DataEntry(DataKeys.LONG_PUSH_DB_PRIORITY, (long) priority,
              5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

      controller.put(new DataEntry(DataKeys.LONG_PUSH_DB_VISIBILITY, (long) visibility,
              5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
    } catch (Exception e) {
      AbxLog.d("ERROR :: can't set push properties", true);
    }
  }

  public static void setNotificationChannelOption(final int importance, final int visibility) {
    try {
      controller.put(new DataEntry(DataKeys.LONG_PUSH_DB_IMPORTANCE, (long) importance,
              5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

      controller.put(new DataEntry(DataKeys.LONG_PUSH_DB_VISIBILITY, (long) visibility,
              5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
    } catch (Exception e) {
      AbxLog.d("ERROR :: can't set push properties", true);
    }
  }

  /**
   * Returns an empty string when nothing is stored, while getLargeiconName returns null in the
   * same case.
   */
  public static String getSmallIconName() {
    final String small = controller.localStore.get(DataKeys.STRING_PUSH_DB_SMALL_ICON_NAME, null);
    if (small != null) return small;
    AbxLog.d("ERROR :: can't get small_icon_value", true);
    return "";
  }

  public static String getLargeiconName() {
    final String large = controller.localStore.get(DataKeys.STRING_PUSH_DB_LARGE_ICON_NAME, null);
    if (large != null) return large;
    AbxLog.d("ERROR :: can't get large_icon_value", true);
    return null;
  }

  public static int getARGB() {
    // The stored long is narrowed to int. The default of -1 matches the sentinel skipped by
    // setPushIconStyle.
    return (int) controller.localStore.get(DataKeys.LONG_PUSH_DB_ARGB, -1L);
  }

  public static int getPriority() {
    return (int) controller.localStore.get(DataKeys.LONG_PUSH_DB_PRIORITY, 0L);
  }

  public static int getVisibility() {
    return (int) controller.localStore.get(DataKeys.LONG_PUSH_DB_VISIBILITY, 0L);
  }

  public static int getImportance() {
    return (int) controller.localStore.get(DataKeys.LONG_PUSH_DB_IMPORTANCE, 0L);
  }

  /**
   * The two booleans are stored as longs 1 and 0, which getUseStacking and getUseTitleforStacking
   * compare against 1. The four text values are stored as given, including null.
   */
  public static void setStackingNotificationOption(boolean useStacking, boolean useTitleForStacking,
                                                   String stackingContentTitle, String stackingContentText, String stackingBigContentTitle, String stackingBigContentSummeryText) {
    try {
      controller.put(new DataEntry(DataKeys.LONG_PUSH_DB_USE_STACKING, useStacking ? 1l : 0L,
          5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

      controller.put(new DataEntry(DataKeys.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, useTitleForStacking ? 1l : 0L,
              5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

      controller.put(new DataEntry(DataKeys.STRING_PUSH_DB_STACKING_CONTENT_TITLE, stackingContentTitle,
              5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

      controller.put(new DataEntry(DataKeys.STRING_PUSH_DB_STACKING_CONTENT_TEXT, stackingContentText,
              5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

      controller.put(new DataEntry(DataKeys.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, stackingBigContentTitle,
              5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

      controller.put(new DataEntry(DataKeys.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, stackingBigContentSummeryText,
              5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
    } catch (Exception e) {
      AbxLog.d("ERROR :: can't set stacking option properties", true);
    }
  }

  public static boolean getUseStacking() {
    // Only a stored 1 counts as enabled; a missing entry reads as 0 and gives false.
    final long useStacking = controller.localStore.get(DataKeys.LONG_PUSH_DB_USE_STACKING, 0L);
    if (useStacking == 1L) {
      return true;
    }
    return false;
  }

  public static boolean getUseTitleforStacking() {
    final long useTitleForStacking = controller.localStore.get(DataKeys.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, 0L);
    if (useTitleForStacking == 1L) {
      return true;
    }
    return false;
  }

  /**
   * Returns the stored title, or null when none is stored. The other stacking text getters below
   * work the same way.
   */
  public static String getStackingContentTitle() {
    final String src = controller.localStore.get(DataKeys.STRING_PUSH_DB_STACKING_CONTENT_TITLE, null);
    if (src != null) return src;
    return null;
  }

  public static String getStackingContentText() {
    final String src = controller.localStore.get(DataKeys.STRING_PUSH_DB_STACKING_CONTENT_TEXT, null);
    if (src != null) return src;
    return null;
  }

  public static String getStackingBigContentTitle() {
    final String src = controller.localStore.get(DataKeys.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, null);
    if (src != null) return src;
    return null;
  }

  public static String getStackingBigContentSummaryText() {
    final String src = controller.localStore.get(DataKeys.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, null);
    if (src != null) return src;
    return null;
  }

  /**
   * The light and vibration flags are stored as 1 or 0 longs so the matching getters can return
   * them as ints.
   */
  public static void setNotificationChannel(final String notificationChannelNamePrefix,
                                            final String notificationDescription,
                                            final boolean enableLight,
                                            final boolean enableVibration) {
    controller.put(new DataEntry(DataKeys.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, notificationChannelNamePrefix,
        5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

    controller.put(new DataEntry(DataKeys.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, notificationDescription,
            5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

    long elv = 0L;
    if (enableLight) elv = 1L;
    controller.put(new DataEntry(DataKeys.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, elv,
            5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));

    long evv = 0L;
    if (enableVibration) evv = 1L;
    controller.put(new DataEntry(DataKeys.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, evv,
            5, "com.igaworks.v2.core.push.notification.AbxPushCommonDAO", true));
  }

  public static String getNotificationChannelName() {
    return controller.localStore.get(DataKeys.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, null);
  }

  public static String getNotificationChannelDescription() {
    return controller.localStore.get(DataKeys.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, null);
  }

  public static int getNotificationChannelLight() {
    // Defaults to 1 when nothing is stored, so light counts as enabled until
    // setNotificationChannel writes 0. Vibration below uses the same default.
    return (int) controller.localStore.get(DataKeys.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, 1L);
  }

  public static int getNotificationChannelVibrate() {
    return (int) controller.localStore.get(DataKeys.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, 1L);
  }

  /**
   * When push-open tracking is enabled, an "open_push" event is posted with type-prefixed
   * parameters. Otherwise a pending flag is set and the raw, unprefixed parameter map is kept in
   * PushOpenHolder, replacing any earlier pending parameters.
   */
  public static void pushEventTracking(final JSONObject pushOpenParams) {
    if (SdkStatus.SdkStatusHolder.getInstance().pushOpenEnabled.get()) {
      EventModel eventModel = new EventModel(
          "abx", "open_push", CommonUtils.getMapFromJSONObject(
          CommonUtils.parseValueWithDataType(pushOpenParams, FIX_TYPE.PREFIX)), 0, 0);
      controller.postEvent(eventModel);
    } else {
      PushOpenHolder.PushOpenHolderInstance.getInstance().pending.getAndSet(true);
      PushOpenHolder.PushOpenHolderInstance.getInstance().params = CommonUtils.getMapFromJSONObject(pushOpenParams);
    }
  }

  /**
   * Both runners hand the Runnable to the controller. They differ only in the action dispatched,
   * which selects ordered or unordered background execution.
   */
  public static void runInBackGroundInOrder(final Runnable runnable) {
    controller.dispatch(ControllerAction.RUN_IN_BACKGROUND_IN_ORDER, runnable);
  }

  public static void runInBackGroundWithoutOrder(final Runnable runnable) {
    controller.dispatch(ControllerAction.RUN_IN_BACKGROUND_WITHOUT_ORDER, runnable);
  }

  public static void setStopPopUpFlag(final boolean flag) {
    if (flag == true) {
      controller.put(new DataEntry(DataKeys.LONG_POP_UP_STOP_FLAG, 1L,
          5, "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true));
    } else {
      controller.put(new DataEntry(DataKeys.LONG_POP_UP_STOP_FLAG, 0L,
              5, "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO", true));
    }
  }

  /**
   * The default of -1 and any value other than 1 give false, so only an explicit
   * setStopPopUpFlag(true) returns true.
   */
  public static boolean getStopPopUpFlag() {
    final long flag = controller.localStore.get(DataKeys.LONG_POP_UP_STOP_FLAG, -1L);
    if (flag == 1L) {
      return true;
    }
    return false;
  }

  public static boolean getPushEnable() {
    return controller.localStore.get(DataKeys.BOOLEAN_IS_PUSH_ENABLE);
  }

  public static boolean getOsPushEnable() {
    return controller.localStore.get(DataKeys.BOOLEAN_IS_PUSH_ENABLE_OS);
  }

  /**
   * Updates the in-memory flag first, then persists the value, then posts a "set_push" event.
   * setRegistrationID and updateOsPushEnable also post that event after their own writes.
   */
  public static void updatePushEnable(boolean enable) {
    SdkStatusHolder.getInstance().pushEnabled.getAndSet(enable);

    controller.put(new DataEntry(DataKeys.BOOLEAN_IS_PUSH_ENABLE, enable,
        5, "com.igaworks.v2.core.push.PushController", true));

    EventModel eventModel = new EventModel("abx", "set_push", null, 0, 0);
    controller.postEvent(eventModel);
  }

  public static void updateOsPushEnable(boolean enable) {
    // Writes to the local store directly, not through controller.put like the other setters.
    controller.localStore.put(new DataEntry(DataKeys.BOOLEAN_IS_PUSH_ENABLE_OS, enable,
        5, "com.igaworks.v2.core.push.PushController", true));

    EventModel eventModel = new EventModel("abx", "set_push", null, 0, 0);
    controller.postEvent(eventModel);
    AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
  }

  public static void setRegistrationID(String registrationID) {
    controller.put(new DataEntry(DataKeys.STRING_REGISTRATION_ID, registrationID,
        5, "com.igaworks.v2.core.push.PushController", true));

    EventModel eventModel = new EventModel("abx", "set_push", null, 0, 0);
    controller.postEvent(eventModel);
  }

  public static String getRegistrationID() {
    return controller.localStore.get(DataKeys.STRING_REGISTRATION_ID, null);
  }

  /**
   * Returns true if the id is already in the stored JSON array. Otherwise it appends the id,
   * stores the array and returns false. For a stored "[5,7]", id 7 returns true and changes
   * nothing, while id 9 stores "[5,7,9]" and returns false. An id of 0 is never reported as a
   * duplicate.
   */
  public static boolean checkDuplicatedNotification(int id) {
    JSONArray notificationIds = new JSONArray();
    final String notificationIdsString = controller
        .localStore.get(DataKeys.STRING_ABX_NOTIFICATION_ID, null);
    if (!CommonUtils.isNullOrEmpty(notificationIdsString)) {
      try {
        notificationIds = new JSONArray(notificationIdsString);
        for (int i = 0; i < notificationIds.length(); i++) {
          final int currentId = notificationIds.getInt(i);
          if (currentId != 0 && currentId == id) {
            return true;
          }
        }
      } catch (JSONException e) {
        // A stored value that is not a valid array makes the method return false without recording
        // the new id.
        AbxLog.d("Invalid json array", true);
        e.printStackTrace();
        return false;
      }
    }

    notificationIds.put(id);
    controller.put(new DataEntry(DataKeys.STRING_ABX_NOTIFICATION_ID, notificationIds.toString(),
        5, "com.igaworks.v2.core.push.PushController", true));
    return false;
  }

  public static void addObserverToDeferredDeeplinkPostingObservable(final IObserver<String> observer) {
    // The three observer helpers add to the observer list of a different singleton: deferred
    // deeplinks, deeplinks and OS push-enable changes.
    DeeplinkNotifier.InstanceHolder.getInstance().observers.add(observer);
  }

  public static void addObserverToDeeplinkPostingObservable(final IObserver<String> observer) {
    ObserverHub.InstanceHolder.getInstance().observers.add(observer);
  }

  public static void addObserverToOsPushEnableObservable(final IObserver<Boolean> observer) {
    OsPushEnableObservable.OsPushEnableObservableHolder.getInstance().observers.add(observer);
  }

  /**
   * These queries read atomic flags held by SdkStatusHolder, so they reflect the latest value set
   * anywhere in the SDK.
   */
  public static boolean isGdprForgetMe() {
    return SdkStatusHolder.getInstance().gdprForgetMe.get();
  }

  public static boolean isGdprForgetMeSync() {
    return SdkStatusHolder.getInstance().gdprForgetMeSync.get();
  }

  public static boolean isSelvedexPause() {
    return SdkStatusHolder.getInstance().paused.get();
  }

  public static boolean isSdkInitialized() {
    return SdkStatusHolder.getInstance().sdkInitialized.get();
  }

  public static boolean inForeground() {
    return SdkStatusHolder.getInstance().inForeground.get();
  }

  public static void setDevState(final Context context) {
    // Derives the development state from the context and posts it as a domain event.
    DomainEvents.post(AppInfoUtils.getDevState(context));
  }

  public static int getPropertyMaxSize() {
    return SdkConstants.MAX_PROPERTY_KEYS;
  }

  /**
   * Returns the decoded form of rawUri with the "abx_tid" and "abx_tracker_id" query parameters
   * removed, one separator taken with each. Parameter lookups use a parsed copy, but the removals
   * are made on the decoded string.
   */
  public static Uri getDeeplinkUriExceptSelvedexParameter(Uri rawUri) {
    LocalStore localStore = controller.localStore;

    Uri uri;
    // The raw URI is decoded before parsing so that parameter values compare equal to the text
    // held in targetUri.
    uri = Uri.parse(Uri.decode(rawUri.toString()));

    // A '#' is re-encoded as %23 so that text after it stays in the query and is not split off as
    // a fragment.
    if (uri.toString().indexOf('#') != -1) {
      uri = Uri.parse(uri.toString().replaceAll("\\#", "%23"));
    }

    String targetUri = Uri.decode(rawUri.toString());
    // A non-hierarchical URI skips every removal and is returned only decoded.
    if (uri != null && uri.isHierarchical()) {
      String abxParamStr;

      if (uri.getQueryParameter("abx_tid") != null) {
        abxParamStr = "abx_tid=" + uri.getQueryParameter("abx_tid");
        // The separator removed with the parameter depends on its position. If it is the whole
        // query, "?param" goes. If it ends the string, "&param" goes. Otherwise "param&" goes, so
        // exactly one separator is dropped. replaceFirst takes a regex, which is why the text is
        // quoted.
        if (uri.getQuery().length() == abxParamStr.length()) {
          abxParamStr = "?" + abxParamStr;
        } else if (targetUri != null
            && targetUri.length() - abxParamStr.length() == targetUri.indexOf(abxParamStr)) {
          abxParamStr = "&" + abxParamStr;
        } else {
          abxParamStr = abxParamStr + "&";
        }
        if (CommonUtils.isNullOrEmpty(targetUri) == false) {
          targetUri = targetUri.replaceFirst(Pattern.quote(abxParamStr), "");
        }
      } else {
        AbxLog.d("abx_tid doesn't exist", true);
      }

      if (uri.getQueryParameter("abx_tracker_id") != null) {
        abxParamStr = "abx_tracker_id=" + uri.getQueryParameter("abx_tracker_id");
        if (uri.getQuery().length() == abxParamStr.length()
            || (targetUri != null && targetUri.endsWith("?" + abxParamStr))) {
          abxParamStr = "?" + abxParamStr;
        } else if (targetUri != null
            && targetUri.length() - abxParamStr.length() == targetUri.indexOf(abxParamStr)) {
          abxParamStr = "&" + abxParamStr;
        } else {
          abxParamStr = abxParamStr + "&";
        }
        if (CommonUtils.isNullOrEmpty(targetUri) == false) {
          targetUri = targetUri.replaceFirst(Pattern.quote(abxParamStr), "");
        }
      } else {
        AbxLog.d("abx_tracker_id doesn't exist", true);
      }

      // An app key that has not been stored reads as an empty string, which feeds the host-prefix
      // check below.
      final String appKey = localStore.get(DataKeys.STRING_APPKEY, "");

      // This check only logs. It fires when neither parameter is present and the URI does not
      // start with either tracking host built from the app key, and the returned URI is
      // unaffected.
      if (uri.getQueryParameter("abx_tid") == null
          && uri.getQueryParameter("abx_tracker_id") == null
          && uri.toString().toLowerCase().startsWith("https://" + appKey.toLowerCase() + ".tracking.example") == false
          && uri.toString().toLowerCase().startsWith("https://" + appKey.toLowerCase() + ".tracking-qa.example") == false) {
        AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
      }
    }
    // Parses the edited string; when no parameter was found this is just the decoded raw URI.
    return Uri.parse(targetUri);
  }
}

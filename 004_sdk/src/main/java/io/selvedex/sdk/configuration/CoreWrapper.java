/*
 * Acts as a static front door that forwards app calls to the one SdkController instance and turns
 * their arguments into events, settings and commands. startController builds the controller's
 * components, executor and queues. The event methods call prepareEvent and then logEvent with a
 * new Event. The property methods turn JSON into EventBuilder batches capped by the configured key
 * maximum. The push, notification, location and pop-up setters store PreferenceEntry records
 * through putDataRegistry. Most getters read those records back through getSettings and treat a
 * NullPointerException as a call made before startup, returning a fixed fallback instead of
 * throwing.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ActionNotifier;
import io.selvedex.sdk.component.BooleanObservable;
import io.selvedex.sdk.component.ComponentLoader;
import io.selvedex.sdk.component.ComponentRegistry;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.MainThreadNotifier;
import io.selvedex.sdk.component.Observers;
import io.selvedex.sdk.component.StateHolder;
import io.selvedex.sdk.component.UploadScheduler;
import io.selvedex.sdk.config.AppState;
import io.selvedex.sdk.config.SdkConfig;
import io.selvedex.sdk.config.preference.DataKey;
import io.selvedex.sdk.config.preference.PreferenceEntry;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.domain.Endpoints;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.domain.event.EventBuilder;
import io.selvedex.sdk.domain.event.UserPropertyModel;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and the private constructor stops instances; all mutable state lives
 * on the shared controller below.
 */
public class CoreWrapper {
  /**
   * Captured once when the class loads, so every method here reads and writes fields of this same
   * controller, and what startController sets is seen by every later call.
   */
  private static SdkController controller = SdkController.getInstance();

  private CoreWrapper() { }

  /**
   * Replaces the controller's components, executor and both queues on every call, so a second call
   * drops the controller's references to the earlier queues and their contents.
   */
  public static void startController(final Context context) {
    controller.components = new ComponentRegistry();
    controller.components.init(context);
    // Taken before the try block because the catch path below logs through it.
    controller.logger = controller.components.getLogger();
    // A single-thread executor runs submitted tasks one at a time in submission order.
    controller.executor = Executors.newSingleThreadExecutor();
    controller.commandQueue = new ConcurrentLinkedQueue<>();
    controller.taskQueue = new ConcurrentLinkedQueue<>();

    try {
      // getControllerState and getActivityTracker can throw LoadException; the processor is built
      // only after both succeed, and is then handed back to the registry.
      controller.controllerState = controller.components.getControllerState();
      controller.controllerState.started = true;
      controller.activityTracker = controller.components.getActivityTracker();
      controller.processor = new CoreProcessor(controller.components, controller.activityTracker);
      controller.components.setProcessor(controller.processor);
    } catch (final ComponentLoader.LoadException e) {
      // On a load failure the new executor and queues stay in place, but this call assigns no
      // processor; handleStartError gets a fixed message.
      controller.logger.error(e.toString());
      controller.handleStartError("Cannot start controller.");
    }
  }

  public static void stopController() {
    // Each field is null-checked so stop can run before start; shutdown lets tasks already
    // submitted finish but refuses new ones.
    if (controller.executor != null) {
      controller.executor.shutdown();
    }

    if (controller.activityTracker != null) {
      controller.activityTracker.release();
    }
  }

  public static void initialize(final Context context, final String appKey, final String secretKey) {
    controller.initialize(context, appKey, secretKey);
  }

  public static void gdprForgetMe() {
    // Passes only the command type to submit; the forget-me work itself is done by the controller.
    controller.submit(SdkController.CommandType.GDPR_FORGET_ME);
  }

  public static void postAbxEvent(final String eventName) {
    // prepareEvent runs with the name before logEvent, the order every event-posting method in
    // this class keeps.
    controller.prepareEvent(eventName);

    // Uses the group string "abx", no parameters and 0L for both numeric fields; event() differs
    // only in using "custom".
    final Event event = new Event(
        "abx",
        eventName,
        null,
        0L,
        0L);

    controller.logEvent(event);
  }

  @SuppressWarnings("unchecked")
  public static void postAbxEvent(final String eventName, final JSONObject eventParam) {
    // Same as the overload above, with the JSON turned into a map by
    // CommonUtils.getMapFromJSONObject.
    controller.prepareEvent(eventName);

    final Event event = new Event(
        "abx",
        eventName,
        CommonUtils.getMapFromJSONObject(eventParam),
        0L,
        0L);

    controller.logEvent(event);
  }

  /**
   * Logs one event per payload, all sharing one group id, one previous id and one timestamp, and
   * stamps each payload with its 1-based position. Example: three payloads are logged as pages 1,
   * 2 and 3 under a single group id.
   */
  public static void postSameAbxEvent(final String eventName, final List<JSONObject> abxEvents) {
    // Generated once, so every page carries the same group id.
    final String groupId = CommonUtils.randomUUIDWithCurrentTime();

    DataRegistry settings;
    String prevId;

    // If the registry is unavailable the method returns before prepareEvent, so none of the pages
    // is logged.
    try {
      settings = controller.getSettings();
      // The previous id is read once and is null when none is stored.
      prevId = settings.getString(DataKey.STRING_PREV_ID, null);
    }catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return;
    }

    // Read once before the loop, so all pages share one event time, unlike the single-event
    // methods, which pass 0L.
    final String eventTime = CommonUtils.getCurrentUTCInDBFormat();

    // Runs even for an empty list, in which case the loop logs nothing.
    controller.prepareEvent(eventName);

    int page = 1;

    for (final JSONObject payload : abxEvents) {
      try {
        // The page number goes through parseValueWithDataType with PREFIX in a temporary object,
        // so the payload receives the string that call produces rather than the bare integer.
        final JSONObject pageJson = new JSONObject();
        pageJson.put("abx:page", page);
        // Writes into the caller's JSONObject, so the objects passed in keep the abx:page key
        // after this method returns.
        payload.put("abx:page",
            CommonUtils
                .parseValueWithDataType(pageJson, CommonUtils.FixType.PREFIX)
                .getString("abx:page"));
      } catch (JSONException e) {
        // A JSON failure only logs the stack trace; the event is still built and logged from the
        // payload as it stands.
        AbxLog.e(Arrays.toString(e.getStackTrace()), true);
      }

      final Event event = new Event(
          groupId,
          prevId,
          "abx",
          eventName,
          CommonUtils.getMapFromJSONObject(payload),
          eventTime);

      controller.logEvent(event);

      // Incremented even after a failure, so page numbers always follow list position.
      page += 1;
    }
  }

  /**
   * @param userProperties 사용자 속성으로 추가하려는 데이터
   */
  public static void saveUserProperty(final JSONObject userProperties) {
    // Builds the capped batch and hands it to the controller method that saves with an event;
    // saveUserPropertyWithoutEvent below differs only in the controller method it calls.
    controller.saveUserProperty(buildUserProperties(userProperties));
  }

  public static void saveUserPropertyWithoutEvent(final JSONObject userProperties) {
    controller.saveUserPropertyWithoutEvent(
        buildUserProperties(userProperties));
  }

  public static void clearUserProperties() {
    // Queues one REMOVE operation with a null value for every key currently stored, then saves
    // without an event; an empty current set gives a builder with no operations.
    final UserPropertyModel currentUserProperty = getCurrentUserPropertyModel();
    final EventBuilder clearUserProperties = new EventBuilder();

    for (Map.Entry<?, ?> entry : currentUserProperty.userProperties.entrySet()) {
      // Keys are cast to String, so a non-String key would throw ClassCastException here.
      final String key = (String) entry.getKey();
      clearUserProperties.operations.offer(
          new EventBuilder.Operation(EventBuilder.OperationType.REMOVE, key, null));
    }

    controller.saveUserPropertyWithoutEvent(clearUserProperties);
  }

  /**
   * CI Property를 키 값으로 처리할 때, Property앞의 'abxwalterci_' 부분을 구분자로 사용
   *
   * @param jsonObjectData CI 데이터
   */
  public static void saveCi(final JSONObject jsonObjectData) {
    // Unlike saveUserProperty, each key is prefixed inside buildCiProperties before the batch is
    // saved with an event.
    controller.saveUserProperty(buildCiProperties(jsonObjectData));
  }

  /**
   * Truncates the input, runs it through parseValueWithDataType with PREFIX, then adds keys one by
   * one until the count reaches propertyKeyMax. Example: with a maximum of 100, 98 stored keys and
   * 5 new ones, only the first two new keys are added.
   */
  private static EventBuilder buildUserProperties(final JSONObject userProperties) {
    final EventBuilder userPropertiesBuilder = new EventBuilder();
    final UserPropertyModel currentUserProperty = getCurrentUserPropertyModel();

    /**
     * Automatically add prefix because this is end user parameter.
     */
    JSONObject userPropertiesJson = CommonUtils.parseValueWithDataType(
        CommonUtils.truncate(userProperties),
        CommonUtils.FixType.PREFIX);
    final Iterator<String> keys = userPropertiesJson.keys();

    // The count starts at the size of the stored set and grows by one per added key, whether or
    // not that key is already stored.
    int currentSize = currentUserProperty.userProperties.size();

    while (keys.hasNext()) {
      final String key = keys.next();

      try {
        // Checked before each add, so when the stored set is already at or above the maximum
        // nothing is added.
        if (currentSize >= SdkConfig.ConfigHolder.getInstance().propertyKeyMax) {
          AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: "
              + SdkConfig.ConfigHolder.getInstance().propertyKeyMax, true);
          break;
        }

        // If get throws, only that key is skipped and currentSize is not increased for it.
        userPropertiesBuilder.addParam(key, userPropertiesJson.get(key));
        currentSize++;
      } catch (JSONException e) {
        AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
      }
    }

    return userPropertiesBuilder;
  }

  /**
   * Works like buildUserProperties, with the same cap counted against the stored user property
   * set, but prefixes every key.
   */
  private static EventBuilder buildCiProperties(final JSONObject ciProperties) {
    final EventBuilder ciPropertiesBuilder = new EventBuilder();
    final UserPropertyModel currentUserProperty = getCurrentUserPropertyModel();

    JSONObject ciPropertiesJson = CommonUtils.parseValueWithDataType(
        CommonUtils.truncate(ciProperties),
        CommonUtils.FixType.PREFIX);
    final Iterator<String> keys = ciPropertiesJson.keys();

    int currentSize = currentUserProperty.userProperties.size();

    while (keys.hasNext()) {
      final String key = keys.next();

      try {
        if (currentSize >= SdkConfig.ConfigHolder.getInstance().propertyKeyMax) {
          AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: "
              + SdkConfig.ConfigHolder.getInstance().propertyKeyMax, true);
          break;
        }

        // The prefix is added here, after truncate and parseValueWithDataType have already run on
        // the original keys.
        ciPropertiesBuilder.addParam("abxwalterci_" + key, ciPropertiesJson.get(key));
        currentSize++;
      } catch (JSONException e) {
        AbxLog.e("updateLocalUserProperties Error: " + e.toString(), true);
      }
    }

    return ciPropertiesBuilder;
  }

  public static UserPropertyModel getCurrentUserPropertyModel() {
    return controller.getCurrentUserProperty();
  }

  /**
   * 현재 loginID가 값으로 존재하는지 여부
   *
   * @param loginId 비교할 loginId
   */
  public static boolean isLoginIdExist(final String loginId) {
    // Builds the stored form by putting "string:" in front and compares it with the value under
    // the fixed key user_id. Example: loginId "abc" matches only a stored value equal to
    // "string:abc"; a null loginId becomes "string:null".
    final UserPropertyModel currentUserProperty = getCurrentUserPropertyModel();
    boolean isLoginIdExist = false;

    final String parsedLoginId = "string:" + loginId;
    // Only the user_id entry can match, and map keys are unique, so at most one comparison can
    // succeed.
    for (Map.Entry<?, ?> entry : currentUserProperty.userProperties.entrySet()) {
      /*
       * 고정으로 들어가는 key 값 user_id이고, 이 값에 있는 값을 체크 후 리턴
       */
      if ("user_id".equals(entry.getKey())) {
        // equals on the stored Object means a value that is not a String never matches.
        if (parsedLoginId.equals(entry.getValue())) {
          isLoginIdExist = true;
          break;
        }
      }
    }

    return isLoginIdExist;
  }

  public static void onPause() {
    // The foreground flag is cleared synchronously before the command is submitted, so
    // inForeground() reads false right after this returns.
    AppState.AppStateAccessor.getInstance().inForeground.getAndSet(false);
    controller.submit(SdkController.CommandType.ON_PAUSE);
  }

  public static void onDestroy(final Activity activity) {
    // Ends the session before detaching the activity; nothing happens when the tracker was never
    // created.
    if (controller.activityTracker != null) {
      controller.activityTracker.endSession();
      controller.activityTracker.detach(activity);
    }
  }

  public static void onResume(final Activity activity) {
    controller.onResume(activity);
  }

  public static void deeplink(final Activity activityToCheckDeeplink) {
    // Submits only when isFirstOpenTriggered returns false, that is, when a last first-open id is
    // stored or the registry is unavailable.
    if (!isFirstOpenTriggered()) {
      controller.submit(SdkController.CommandType.DEEPLINK, activityToCheckDeeplink);
    }
  }

  public static void deeplinkWithIntent(final Intent activityToCheckDeeplink) {
    // Same condition as deeplink, but the Intent itself is passed to the command.
    if (!isFirstOpenTriggered()) {
      controller.submit(SdkController.CommandType.DEEPLINK_WITH_INTENT, activityToCheckDeeplink);
    }
  }

  public static boolean isFirstOpenTriggered() {
    try {
      // Returns true when no last first-open id is stored, and false when one exists or the
      // registry is missing.
      return controller.getSettings().getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null) == null;
    }catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return false;
    }
  }

  /**
   * For location
   */
  public static void setEnableLocationListening(final Boolean locationEnabled) {
    // Stores the Boolean as given; every entry written in this class uses the same numeric
    // argument and a trailing true.
    controller.putDataRegistry(
        new PreferenceEntry(
            DataKey.BOOLEAN_LOCATION_PERMISSION_GRANTED,
            locationEnabled,
            5,
            "com.igaworks.v2.core.SelveDexRm",
            true));
  }

  public static void setLocation(final double latitude, final double longitude) {
    // Writes three separate entries in order: a fresh random UUID, then latitude, then longitude,
    // so each call gets a new id.
    controller.putDataRegistry(
        new PreferenceEntry(
            DataKey.STRING_LOCATION_LWID,
            UUID.randomUUID().toString(),
            5,
            "com.igaworks.v2.core.SelveDexRm", true));

    controller.putDataRegistry(
        new PreferenceEntry(
            DataKey.DOUBLE_LOCATION_LAT,
            latitude,
            5,
            "com.igaworks.v2.core.SelveDexRm", true));

    controller.putDataRegistry(
        new PreferenceEntry(
            DataKey.DOUBLE_LOCATION_LNG,
            longitude,
            5,
            "com.igaworks.v2.core.SelveDexRm", true));

  }

  /**
   * For event
   */
  public static void event(final String group) {
    // Identical to postAbxEvent except that the group string is "custom".
    controller.prepareEvent(group);

    final Event event = new Event(
        "custom",
        group,
        null,
        0L,
        0L);

    controller.logEvent(event);
  }

  @SuppressWarnings("unchecked")
  public static void event(final String eventQuery, final JSONObject parameter) {
    // Same as the overload above, with the parameters converted to a map.
    controller.prepareEvent(eventQuery);

    final Event event = new Event(
        "custom",
        eventQuery,
        CommonUtils.getMapFromJSONObject(parameter),
        0L,
        0L);

    controller.logEvent(event);
  }

  public static void setCountInterval(final int count) {
    // Only stores the count on the scheduler singleton; unlike setTimeInterval, the timer is not
    // restarted here.
    UploadScheduler.UploadSchedulerHolder.getInstance().uploadCount = count;
    AbxLog.v("set EventUploadCountInterval : " + count, true);
  }

  public static void setTimeInterval(final int timeSecs) {
    UploadScheduler us = UploadScheduler.UploadSchedulerHolder.getInstance();

    // Seconds become milliseconds in int arithmetic; for example, 60 becomes 60000.
    us.uploadIntervalMs = timeSecs * 1000;
    // The timer is stopped before it is started again, so the new interval applies from the
    // restart onward.
    us.stop();
    us.startTimer();

    AbxLog.v("set EventUploadTimeInterval : " + timeSecs, true);
  }

  public static void setAppScanEnable(final boolean isEnable) {
    // Only logs; the argument is ignored.
    AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
  }

  /**
   * For set push value
   */


  public static void setPushIconStyle(
      final String smallIconValue,
      final String largeIconValue,
      final int argbValue) {
    // Always writes both icon names; the colour is written only when argbValue is not -1, so
    // passing -1 keeps any colour stored earlier. Any exception is logged and swallowed, and puts
    // that already ran stay in place.
    try {
      controller.putDataRegistry(
          new PreferenceEntry(
              DataKey.STRING_PUSH_DB_SMALL_ICON_NAME,
              smallIconValue,
              5,
              "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
              true));

      controller.putDataRegistry(
          new PreferenceEntry(
              DataKey.STRING_PUSH_DB_LARGE_ICON_NAME,
              largeIconValue,
              5,
              "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
              true));

      // -1 is the same value getARGB returns when nothing is stored.
      if (argbValue != -1) {
        controller.putDataRegistry(
            new PreferenceEntry(
                DataKey.LONG_PUSH_DB_ARGB,
                Long.valueOf(argbValue),
                5,
                "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
                true));
      }
    } catch (final Exception ie) {
      AbxLog.d("ERROR :: can't set push properties", true);

    }


  }

  public static void setNotificationOption(final int priorityLevel, final int visibilityLevel) {
    // Priority and visibility are widened to long; if the first put throws, the second is skipped
    // and the error is only logged.
    try {
      controller.putDataRegistry(
          new PreferenceEntry(
              DataKey.LONG_PUSH_DB_PRIORITY,
              Long.valueOf(priorityLevel),
              5,
              "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
              true));

      controller.putDataRegistry(new PreferenceEntry(
          DataKey.LONG_PUSH_DB_VISIBILITY,
          Long.valueOf(visibilityLevel),
          5,
          "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
          true));

    } catch (final Exception ie) {
      AbxLog.d("ERROR :: can't set push properties", true);

    }
  }

  /**
   * Returns "" both before startup and when nothing is stored, whereas getLargeiconName returns
   * null in the same cases.
   */
  public static String getSmallIconName() {
    DataRegistry settings;
    String small_icon_name;

    try {
      settings = controller.getSettings();
      small_icon_name = settings.getString(DataKey.STRING_PUSH_DB_SMALL_ICON_NAME, null);
    } catch (NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return "";
    }

    if (small_icon_name == null) {
      AbxLog.d("ERROR :: can't get small_icon_value", true);

      return "";
    }

    return small_icon_name;
  }

  /**
   * Returns null, not "", when the registry is missing or no name is stored.
   */
  public static String getLargeiconName() {
    DataRegistry settings;
    String large_icon_name;

    try {
      settings = controller.getSettings();
      large_icon_name = settings.getString(DataKey.STRING_PUSH_DB_LARGE_ICON_NAME, null);
    } catch (NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return null;
    }

    if (large_icon_name == null) {
      AbxLog.d("ERROR :: can't get large_icon_value", true);

      return null;
    }

    return large_icon_name;
  }

  /**
   * -1 means unset or unavailable. The stored long is narrowed back to int, so a negative colour
   * round-trips. Example: -16777216 passed to setPushIconStyle is widened to the same long and
   * cast back to -16777216.
   */
  public static int getARGB() {
    DataRegistry settings;
    int argb_value;

    try {
      settings = controller.getSettings();
      argb_value = (int)settings.getLong(DataKey.LONG_PUSH_DB_ARGB, -1L);
    } catch (NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return -1;
    }


    return argb_value;
  }

  /**
   * Defaults to 0 both when unset and before startup.
   */
  public static int getPriority() {
    DataRegistry settings;
    int priority;

    try {
      settings = controller.getSettings();
      priority = (int)settings.getLong(DataKey.LONG_PUSH_DB_PRIORITY, 0L);
    } catch (NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return 0;
    }

    return priority;
  }

  public static int getVisibility() {
    DataRegistry settings;
    int visibility;

    try {
      settings = controller.getSettings();
      visibility = (int)settings.getLong(DataKey.LONG_PUSH_DB_VISIBILITY, 0L);
    }catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return 0;
    }

    return visibility;
  }

  /**
   * Reads the importance written by setNotificationChannel and defaults to 0.
   */
  public static int getImportance() {
    DataRegistry settings;
    int importance;

    try {
      settings = controller.getSettings();
      importance = (int)settings.getLong(DataKey.LONG_PUSH_DB_IMPORTANCE, 0L);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return 0;
    }

    return importance;
  }


  /**
   * Writes only the two boolean flags, each as 1L or 0L, which getUseStacking and
   * getUseTitleforStacking compare with 1L.
   */
  public static void setStackingNotificationOption(final boolean _useStacking,
                                                   final boolean _useTitleForStacking,
                                                   final String _contentTitleForStacking,
                                                   final String _contentTextForStacking,
                                                   final String _bigContentTitleForStacking,
                                                   final String _bigContentSummaryTextForStacking) {
    try {

      controller.putDataRegistry(new PreferenceEntry(
          DataKey.LONG_PUSH_DB_USE_STACKING,
          _useStacking ? 1L : 0L,
          5,
          "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
          true));

      controller.putDataRegistry(new PreferenceEntry(
          DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING,
          _useTitleForStacking ? 1L : 0L,
          5,
          "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
          true));

    } catch (final Exception ie) {
      AbxLog.d("ERROR :: can't set stacking option properties", true);

    }
  }

  public static boolean getUseStacking() {
    DataRegistry settings;
    long stacking_value;

    try {
      settings = controller.getSettings();

      stacking_value = settings.getLong(DataKey.LONG_PUSH_DB_USE_STACKING, 0L);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return false;
    }

    // Only exactly 1L reads as true; 0L, the default and any other stored number read as false.
    if (stacking_value == 1L) {
      return true;
    } else {
      return false;
    }

  }

  /**
   * Same encoding as getUseStacking, read from the title-stacking flag.
   */
  public static boolean getUseTitleforStacking() {
    DataRegistry settings;

    long use_title;

    try {
      settings = controller.getSettings();
      use_title = settings.getLong(DataKey.LONG_PUSH_DB_USE_TITLE_FOR_STACKING, 0L);
    }catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return false;
    }

    if (use_title == 1L) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns null when the value is unset or the registry is missing.
   */
  public static String getStackingContentTitle() {
    DataRegistry settings;
    String content_title;

    try {
      settings = controller.getSettings();
      content_title = settings.getString(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TITLE, null);
    }catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);
      return null;
    }

    return content_title;
  }

  /**
   * Returns null when the value is unset or the registry is missing.
   */
  public static String getStackingContentText() {
    DataRegistry settings;
    String content_text;

    try {
      settings = controller.getSettings();
      content_text = settings.getString(DataKey.STRING_PUSH_DB_STACKING_CONTENT_TEXT, null);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return null;
    }

    return content_text;
  }

  /**
   * Returns null when the value is unset or the registry is missing.
   */
  public static String getStackingBigContentTitle() {
    DataRegistry settings;

    String massage_big_title;

    try {
      settings = controller.getSettings();
      massage_big_title = settings.getString(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE, null);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return null;
    }

    return massage_big_title;
  }

  /**
   * Returns null when the value is unset or the registry is missing.
   */
  public static String getStackingBigContentSummaryText() {
    DataRegistry settings;
    String summary_text;

    try {
      settings = controller.getSettings();
      summary_text = settings.getString(DataKey.STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT, null);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return null;
    }

    return summary_text;
  }

  public static void setNotificationChannel(final String notificationChannelName,
                                            final String notificationChannelDescription,
                                            final int importance, final boolean enableVibrate) {
    // Writes four separate entries with no try block, so a failure partway through leaves the
    // earlier entries stored and propagates to the caller.
    controller.putDataRegistry(new PreferenceEntry(
        DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME,
        notificationChannelName,
        5,
        "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
        true));

    controller.putDataRegistry(new PreferenceEntry(
        DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION,
        notificationChannelDescription,
        5,
        "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
        true));

    controller.putDataRegistry(new PreferenceEntry(
        DataKey.LONG_PUSH_DB_IMPORTANCE,
        Long.valueOf(importance),
        5,
        "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
        true));

    // Encoded as 1L or 0L, matching the values getNotificationChannelVibrate returns.
    long useVibrate = enableVibrate ? 1L : 0L;

    controller.putDataRegistry(new PreferenceEntry(
        DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE,
        Long.valueOf(useVibrate),
        5,
        "com.igaworks.v2.core.push.notification.AbxPushCommonDAO",
        true));
  }

  /**
   * Returns null when unset or before startup.
   */
  public static String getNotificationChannelName() {
    DataRegistry settings;
    String notificationChannelName;

    try {
      settings = controller.getSettings();
      notificationChannelName = settings.getString(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME, null);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return null;
    }

    return notificationChannelName;
  }

  /**
   * Returns null when unset or before startup.
   */
  public static String getNotificationChannelDescription() {
    DataRegistry settings;
    String notificationChannelDescription;

    try {
      settings = controller.getSettings();
      notificationChannelDescription = settings.getString(DataKey.STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION, null);
    }catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return null;
    }

    return notificationChannelDescription;
  }

  /**
   * Falls back to 1, not 0, both when unset and before startup; no light value is written in this
   * class.
   */
  public static int getNotificationChannelLight() {
    DataRegistry settings;
    int notificationChannelLight;

    try {
      settings = controller.getSettings();
      notificationChannelLight = (int)settings.getLong(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT, 1L);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return 1;
    }

    return notificationChannelLight;
  }

  /**
   * Reads 1 until setNotificationChannel writes a value, after which it returns 1 or 0.
   */
  public static int getNotificationChannelVibrate() {
    DataRegistry settings;
    int notificationChannelVibrate;

    try {
      settings = controller.getSettings();
      notificationChannelVibrate = (int)settings.getLong(DataKey.LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE, 1L);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return 1;
    }

    return notificationChannelVibrate;
  }
  /**
   *  Push open tracking
   */
  public static void pushEventTracking(final JSONObject pushInfo) {
    // When the app state is ready, the prefixed push info is logged at once as "open_push";
    // otherwise the raw, unprefixed map is parked in StateHolder, replacing any info parked
    // earlier.
    final AppState appState = AppState.AppStateAccessor.getInstance();

    if (appState.ready.get()) {
      final Event event = new Event(
          "abx",
          "open_push",
          CommonUtils.getMapFromJSONObject(
              CommonUtils.parseValueWithDataType(pushInfo, CommonUtils.FixType.PREFIX)),
          0L,
          0L);

      // Uses event.eventName, which is the same "open_push" literal passed above.
      controller.prepareEvent(event.eventName);
      controller.logEvent(event);
    } else {
      // Not ready yet: keep the push info so it can be tracked later
      StateHolder.StateHolderInstance
          .getInstance().flag.getAndSet(true);
      // The flag is set before the data field is assigned.
      StateHolder.StateHolderInstance
          .getInstance().data = CommonUtils.getMapFromJSONObject(pushInfo);
    }
  }

  public static void runInBackGroundInOrder(final Runnable task) {
    // Hands the runnable to submit under the ordered command type; how ordering is kept is up to
    // the controller.
    controller.submit(SdkController.CommandType.RUN_IN_BACKGROUND_IN_ORDER, task);
  }

  public static void runInBackGroundWithoutOrder(final Runnable task) {
    // Same as runInBackGroundInOrder but with the command type for unordered work.
    controller.submit(SdkController.CommandType.RUN_IN_BACKGROUND_WITHOUT_ORDER, task);
  }

  /**
   * A default of -1 marks a flag that was never written; only a stored 1L returns true.
   */
  public static boolean getStopPopUpFlag() {
    DataRegistry settings;
    long isStop;

    try {
      settings = controller.getSettings();
      isStop = settings.getLong(DataKey.LONG_POP_UP_STOP_FLAG, -1L);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return false;
    }

    return isStop == 1L;
  }

  public static void setStopPopUpFlag(final boolean isStop) {
    // Writes 1L or 0L, so once either branch has run, the getter no longer sees -1.
    if (isStop) {
      controller.putDataRegistry(new PreferenceEntry(
          DataKey.LONG_POP_UP_STOP_FLAG,
          1L,
          5,
          "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO",
          true));
    } else {
      controller.putDataRegistry(new PreferenceEntry(
          DataKey.LONG_POP_UP_STOP_FLAG,
          0L,
          5,
          "com.igaworks.v2.core.push.popup.AbxPopUpCommonDAO",
          true
      ));
    }
  }

  public static boolean getPushEnable() {
    DataRegistry settings;
    boolean isPushEnable;

    try {
      settings = controller.getSettings();
      // getBoolean takes no default here, so the value for an unset key is whatever DataRegistry
      // returns.
      isPushEnable = settings.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return false;
    }

    return isPushEnable;
  }

  public static boolean getOsPushEnable() {
    DataRegistry settings;
    // The false initial value is always overwritten or bypassed by the early return.
    boolean isPushEnableOs = false;

    try {
      settings = controller.getSettings();
      isPushEnableOs = settings.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE_OS);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return false;
    }

    return isPushEnableOs;
  }

  public static void updatePushEnable(final boolean isPushEnable) {
    // Stores the flag and then logs a "set_push" event; the put sits outside any try block.
    controller.putDataRegistry(new PreferenceEntry(
        DataKey.BOOLEAN_IS_PUSH_ENABLE,
        isPushEnable,
        5,
        "com.igaworks.v2.core.push.PushController",
        true
    ));

    final Event event = new Event(
        "abx",
        "set_push",
        null,
        0L,
        0L);

    controller.prepareEvent(event.eventName);
    controller.logEvent(event);
  }

  public static void updateOsPushEnable(final boolean isPushEnableOs) {
    DataRegistry settings;
    try {
      settings = controller.getSettings();
      // Writes through settings.put inside the try rather than through putDataRegistry, so before
      // startup it returns early and, unlike updatePushEnable, logs no "set_push" event.
      settings.put(new PreferenceEntry(
          DataKey.BOOLEAN_IS_PUSH_ENABLE_OS,
          isPushEnableOs,
          5,
          "com.igaworks.v2.core.push.PushController",
          true
      ));
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return;
    }

    final Event event = new Event(
        "abx",
        "set_push",
        null,
        0L,
        0L);

    controller.prepareEvent(event.eventName);
    controller.logEvent(event);

    AbxLog.d("CoreWrapper.updateOsPushEnable is called", true);
  }

  public static String getRegistrationID() {
    DataRegistry settings;
    String registrationId;

    try {
      settings = controller.getSettings();
      // Returns null when no id is stored or the registry is missing.
      registrationId = settings.getString(DataKey.STRING_REGISTRATION_ID, null);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return null;
    }

    return registrationId;
  }

  public static void setRegistrationID(final String registrationId) {
    // Stores the id and then logs the same "set_push" event that both push-enable setters emit.
    controller.putDataRegistry(new PreferenceEntry(
        DataKey.STRING_REGISTRATION_ID,
        registrationId,
        5,
        "com.igaworks.v2.core.push.PushController",
        true));

    final Event event = new Event(
        "abx",
        "set_push",
        null,
        0L,
        0L);

    controller.prepareEvent(event.eventName);
    controller.logEvent(event);
  }

  /**
   * Keeps a JSON array string of seen ids. Returns true only when tempId is already listed;
   * otherwise appends it, saves and returns false. Example: stored "[3,7]" with tempId 7 returns
   * true unchanged; tempId 9 stores "[3,7,9]" and returns false.
   */
  public static boolean checkDuplicatedNotification(final int tempId) {
    String notiIdString;
    DataRegistry settings;

    JSONArray notiIdArray = new JSONArray();

    try {
      settings = controller.getSettings();
      notiIdString = settings.getString(DataKey.STRING_ABX_NOTIFICATION_ID, null);
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return false;
    }

    if (!CommonUtils.isNullOrEmpty(notiIdString)) {
      boolean isDuplicatedId = false;
      try {

        notiIdArray = new JSONArray(notiIdString);

        for (int i = 0; i < notiIdArray.length(); i++) {
          int old_id = notiIdArray.getInt(i);
          // A stored 0 never counts as a match, so tempId 0 is appended again on every call.
          if (old_id != 0 && old_id == tempId) {
            isDuplicatedId = true;
            break;
          }
        }

        if (!isDuplicatedId) {
          notiIdArray.put(tempId);

          notiIdString = notiIdArray.toString();
          controller.putDataRegistry(new PreferenceEntry(
              DataKey.STRING_ABX_NOTIFICATION_ID,
              notiIdString,
              5,
              "com.igaworks.v2.core.push.PushController",
              true
          ));
        } else {
          return true;
        }

        return false;
      } catch (JSONException je) {
        // Unparsable stored text returns false and leaves the stored string unchanged, so the same
        // error repeats on the next call.
        AbxLog.d("Invalid json array", true);
        AbxLog.d(Arrays.toString(je.getStackTrace()), true);

        return false;
      }


    } else {
      // With nothing stored yet, the id starts a new one-element array.
      notiIdArray.put(tempId);

      notiIdString = notiIdArray.toString();

      controller.putDataRegistry(new PreferenceEntry(
          DataKey.STRING_ABX_NOTIFICATION_ID,
          notiIdString,
          5,
          "com.igaworks.v2.core.push.PushController",
          true
      ));

      return false;
    }
  }

  public static void addObserverToDeferredDeeplinkPostingObservable(final IObserver<String> iObserver) {
    // Adds straight to the singleton notifier's observer collection; nothing in this class removes
    // observers.
    MainThreadNotifier.Holder.getInstance().observers.add(iObserver);
  }

  public static void addObserverToInAppMessageClickPostingObservable(final IObserver<HashMap<String, Object>> iObserver) {
    // Registers on the ActionNotifier singleton in the same way.
    ActionNotifier.ActionNotifierHolder.getInstance().observers.add(iObserver);
  }

  public static void addObserverToDeeplinkPostingObservable(final IObserver<String> iObserver) {
    // Registers on the Observers singleton in the same way.
    Observers.Holder.getInstance().observers.add(iObserver);
  }

  public static void addObserverToOsPushEnableObservable(final IObserver<Boolean> iObserver) {
    // Registers on the BooleanObservable singleton in the same way.
    BooleanObservable.BooleanObservableHolder.getInstance().observers.add(iObserver);
  }

  public static boolean isGdprForgetMe() {
    // Goes through the controller, whereas isGdprForgetMeSync reads the AppState flag directly.
    return controller.isGdprForgetMe();
  }

  public static boolean isGdprForgetMeSync() {
    // Reads the atomic flag on the AppState singleton, which does not go through the controller.
    return AppState.AppStateAccessor.getInstance().gdprForgetMe.get();
  }

  public static boolean isSelvedexPause() {
    // Reads the AppState paused flag directly.
    return AppState.AppStateAccessor.getInstance().paused.get();
  }

  public static boolean isSdkInitialized() {
    // Reads the AppState initialization flag directly.
    return AppState.AppStateAccessor.getInstance().sdkInitialized.get();
  }

  public static boolean inForeground() {
    // Reads the flag that onPause clears.
    return AppState.AppStateAccessor.getInstance().inForeground.get();
  }

  public static void setDevState(final Context context) {
    // The environment name from DeeplinkUtils is passed unchanged to Endpoints.
    final String env = DeeplinkUtils.getDevEnvironment(context);

    Endpoints.setEnvironment(env);
  }

  public static void setStageState(final Context context) {
    // Same as setDevState but for the stage environment.
    final String env = DeeplinkUtils.getStageEnvironment(context);

    Endpoints.setStageEnvironment(env);
  }

  public static int getPropertyMaxSize() {
    return SdkConfig.ConfigHolder.getInstance().propertyKeyMax;
  }

  /**
   * Removes the abx_tid and abx_tracker_id pairs from a decoded copy of the link and marks links
   * on the app-key hosts with is_used_abx_applink=true. Any NullPointerException in the body,
   * including one from a missing registry or app key, ends in the catch and returns null.
   */
  public static Uri getDeeplinkUriExceptSelvedexParameter(final Uri data) {
    DataRegistry settings;
    String appkey;

    String removetKey = "";

    try {
      settings = controller.getSettings();

      // retVal is used only to read parameter values and test the host; the text that is edited
      // and returned is dataToString.
      Uri retVal = Uri.parse(Uri.decode(data.toString()));

      // '#' would cut the query short, so it is replaced before the query parameters are read
      if (retVal.toString().indexOf('#') != -1) {
        retVal = Uri.parse(retVal.toString().replaceAll("\\#", "%23"));
      }

      // Decoded from the original link, so unlike retVal it still holds any '#' unescaped.
      String dataToString = Uri.decode(data.toString());

      if (retVal != null && retVal.isHierarchical()) {

        if (retVal.getQueryParameter("abx_tid") != null) {
          removetKey = "abx_tid=" + retVal.getQueryParameter("abx_tid");

          // The query equals the pair only when abx_tid is the sole parameter. The pair is then
          // removed together with its leading '?', matched as literal text.
          if (retVal.getQuery().length() == removetKey.length()) {
            removetKey = "?" + removetKey;
          } else {
            if (dataToString != null
                && (dataToString.length() - removetKey.length()) == dataToString.indexOf(
                removetKey)) {
              removetKey = "&" + removetKey;
            } else {
              removetKey = removetKey + "&";
            }
          }

          if (!CommonUtils.isNullOrEmpty(dataToString)) {
            // Only the first match is removed, and the key is matched as literal text.
            dataToString = dataToString.replaceFirst(Pattern.quote(removetKey), "");
          }
        } else {
          AbxLog.d("abx_tid doesn't exist", true);
        }


        if (retVal.getQueryParameter("abx_tracker_id") != null) {
          removetKey = "abx_tracker_id=" + retVal.getQueryParameter("abx_tracker_id");

          if (retVal.getQuery().length() == removetKey.length()
              || (dataToString != null && dataToString.endsWith("?" + removetKey))) {
            removetKey = "?" + removetKey;
          } else if (dataToString != null
              && (dataToString.length() - removetKey.length()) == dataToString.indexOf(removetKey)) {
            removetKey = "&" + removetKey;
          } else {
            removetKey = removetKey + "&";
          }

          if (!CommonUtils.isNullOrEmpty(dataToString)) {
            dataToString = dataToString.replaceFirst(Pattern.quote(removetKey), "");
          }
        } else {
          AbxLog.d("abx_tracker_id doesn't exist", true);
        }

        // Read here, so if no app key is stored the toLowerCase calls below throw and the method
        // returns null.
        appkey = settings.getString(DataKey.STRING_APPKEY, null);

        // Both sides are lowercased with Locale.ENGLISH, so the host test ignores case; the marker
        // is added only when the original link does not already carry it.
        if ((retVal.toString().toLowerCase(Locale.ENGLISH)
            .startsWith("https://" + appkey.toLowerCase(Locale.ENGLISH) + ".adtouch.selvedex.io")
            || retVal.toString().toLowerCase(Locale.ENGLISH)
            .startsWith("https://" + appkey.toLowerCase(Locale.ENGLISH) + ".adtouch-stage.selvedex.io")
            || retVal.toString().toLowerCase(Locale.ENGLISH)
            .startsWith("https://" + appkey.toLowerCase(Locale.ENGLISH) + ".adtouch-qa.selvedex.io"))
            && !CommonUtils.isNullOrEmpty(dataToString)
            && retVal.getQueryParameter("is_used_abx_applink") == null) {
          // Uri.Builder encodes the new parameter and appends it after any query left in the
          // edited text.
          dataToString = Uri.parse(dataToString).buildUpon()
              .appendQueryParameter("is_used_abx_applink", "true").build().toString();
        }

        if (!(retVal.getQueryParameter("abx_tid") == null
            && retVal.getQueryParameter("abx_tracker_id") == null) || (retVal.toString().toLowerCase(
            Locale.ENGLISH)
            .startsWith("https://" + appkey.toLowerCase(Locale.ENGLISH) + ".adtouch.selvedex.io")
            || retVal.toString().toLowerCase(Locale.ENGLISH)
            .startsWith("https://" + appkey.toLowerCase(Locale.ENGLISH) + ".adtouch-stage.selvedex.io")
            || retVal.toString().toLowerCase(Locale.ENGLISH)
            .startsWith("https://" + appkey.toLowerCase(Locale.ENGLISH) + ".adtouch-qa.selvedex.io"))) {

        } else {
          // The error is only logged when there is neither an selvedex parameter nor an adtouch
          // host. Both branches return the same rebuilt link.
          AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);

          return Uri.parse(dataToString);
        }
        return Uri.parse(dataToString);

      } else {
        // Non-hierarchical links, such as "mailto:a@b", skip all edits and come back as the
        // decoded text parsed again.
        return Uri.parse(dataToString);
      }
    } catch (final NullPointerException ne) {
      AbxLog.d("getDataRegistry is called before controller.startcontroller", true);

      return null;
    }
  }

  public static void deleteUserDataAndStopSDK(final String user_id,
                                              final Runnable success,
                                              final Runnable failure) {
    // Passes the user id and both callbacks to submit; which callback runs is decided by the
    // controller.
    controller.submit(SdkController.CommandType.DELETE_USER_DATA_AND_STOP_SDK,
        user_id, success, failure);
  }
  public static void restartSDK(final String user_id,
                                final Runnable success,
                                final Runnable failure) {
    // Same shape as deleteUserDataAndStopSDK, under the restart command type.
    controller.submit(SdkController.CommandType.RESTART_SDK, user_id, success, failure);
  }


  public static String getSDKVersion() {
    // Returns a fixed literal rather than a value read at run time.
    return "2.1.1.3";
  }


}

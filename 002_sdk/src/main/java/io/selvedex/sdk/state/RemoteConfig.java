/*
 * Holds server-driven SDK settings in static fields and keeps them in step with DataRegistry.
 * applyStoredConfig reads each setting from the registry, falls back to built-in defaults when a
 * key is absent, and copies the pause and all-stop flags into SdkState. applyServerConfig parses a
 * JSON payload and decodes each recognised key through parseConfigValue. It then updates the
 * matching static field and writes the raw value back to the registry, so a later
 * applyStoredConfig restores it. The registry keeps periods in hours or seconds, and the static
 * fields hold them in milliseconds.
 */
package io.selvedex.sdk.state;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.state.data.DataKey;
import io.selvedex.sdk.state.data.DataUnit;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkHelpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfig {

  /**
   * Lazy-holder singleton: the JVM builds the instance the first time getInstance touches this
   * class, and class initialisation makes that creation thread-safe.
   */
  private static final class RemoteConfigHolder {
    private static final RemoteConfig instance = new RemoteConfig();
  }

  public static RemoteConfig getInstance() {
    return RemoteConfigHolder.instance;
  }

  private RemoteConfig() {
  }

  /**
   * Keeps its previous value, null at first, when the stored text is not a valid JSON array.
   */
  public static JSONArray bannedEvents;
  public static int propertyMaxSize = 100;

  /**
   * Held in milliseconds once either apply method has set it, while the registry holds hours.
   */
  public static long appScanPeriod;
  public static boolean appScanStopped;

  protected static boolean selvedexPaused;
  protected static boolean selvedexAllStopped;

  public static String skIpPort = "12700000000104200";
  public static int skPingVersion = 1;
  public static int skPingPeriod = 300;

  public static void applyStoredConfig(DataRegistry dataRegistry) {
    String eventList = dataRegistry.getString(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, null);
    if (eventList != null) {
      try {
        bannedEvents = new JSONArray(eventList);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      bannedEvents = DefaultValues.BANNED_EVENTS;
    }

    // -1 means the key is absent. Example: a stored 2 gives 2 * 3600 * 1000 = 7,200,000 ms, and an
    // absent key gives 360,000,000 ms, which is 100 hours.
    long period = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, -1);
    if (period == -1) {
      appScanPeriod = 360000000L;
    } else {
      appScanPeriod = (int) period * 3600 * 1000;
    }

    long stop = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_APP_SCAN_STOP, -1);
    // An absent key counts as stopped, so only a stored value other than -1 and 1 leaves
    // appScanStopped false.
    appScanStopped = stop == -1 ||  stop == 1;

    long propertyMaxSizeL = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, -1);
    if (propertyMaxSizeL == -1) {
      propertyMaxSize = 100;
    } else {
      propertyMaxSize = (int) propertyMaxSizeL;
    }

    long paused = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, -1);
    // Only a stored 1 pauses, and absent or any other value means running. The result is mirrored
    // into SdkState.paused for atomic reads elsewhere.
    selvedexPaused = paused != -1 && paused == 1;
    SdkState.SdkStateHolder.getInstance().paused.getAndSet(selvedexPaused);

    long allStopped = dataRegistry.getLong(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, -1);
    selvedexAllStopped = allStopped != -1 && allStopped  == 1;
    SdkState.SdkStateHolder.getInstance().allStopped.getAndSet(selvedexAllStopped);

    // All-stop implies pause, so SdkState.paused is forced true even when the pause key was 0 or
    // absent. The reverse is not done.
    if (selvedexAllStopped) {
      SdkState.SdkStateHolder.getInstance().paused.getAndSet(selvedexAllStopped);
    }

    String skIpPortStr = dataRegistry.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, null);
    if (skIpPortStr != null) {
      skIpPort = skIpPortStr;
    } else {
      skIpPort = "12700000000104200";
    }

    // Read with getInt and widened to long so the same -1 sentinel check applies.
    long skPingVersionL = dataRegistry.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);
    if (skPingVersionL == -1) {
      skPingVersion = 1;
    } else {
      skPingVersion = (int) skPingVersionL;
    }

    // Stored in seconds, held in milliseconds: a stored 60 gives 60,000, and an absent key gives
    // 300,000. The log below divides by 1000 to show seconds.
    long skPingPeriodL = dataRegistry.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, -1);
    if (skPingPeriodL == -1) {
      skPingPeriod = 300000;
    } else {
      RemoteConfig.skPingPeriod = (int) skPingPeriodL * 1000;
    }

    AbxLog.d("Initialized default value - selvedex pause       : " + selvedexPaused, true);
    AbxLog.d("Initialized default value - banned event list  : " + bannedEvents, true);
    AbxLog.d("Initialized default value - property max size  : " + propertyMaxSize, true);
    AbxLog.d("Initialized default value - selvedex all stop    : " + selvedexAllStopped, true);
    AbxLog.d("Initialized default value - sk ip port         : " + skIpPort, true);
    AbxLog.d("Initialized default value - sk ping version    : " + skPingVersion, true);
    AbxLog.d("Initialized default value - sk ping period sec : " + skPingPeriod / 1000, true);
  }

  /**
   * Handles each key on its own: -1 from parseConfigValue means missing or unrecognised, and then
   * the field and registry entry stay as they are. This method updates only the static fields and
   * leaves SdkState alone. A null or empty payload changes nothing.
   */
  public final void applyServerConfig(String json, DataRegistry dataRegistry) {
    try {
      if (CommonUtils.isNullOrEmpty(json)) {
        return;
      }

      JSONObject configObject = new JSONObject(json);

      int paused = parseConfigValue(configObject, "red");
      if (paused != -1) {
        selvedexPaused = (paused == 1);
        dataRegistry.put(new DataUnit(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, (long) paused, 5, this.getClass().getName(), true));
        AbxLog.d("CONFIG::SELVEDEX PAUSE : " + selvedexPaused, true);
      }

      int appStop = parseConfigValue(configObject, "blue");
      if (appStop != -1) {
        selvedexAllStopped = (appStop == 1);
        dataRegistry.put(new DataUnit(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, (long) appStop, 5, this.getClass().getName(), true));
        AbxLog.d("CONFIG::SELVEDEX ALL STOP : " + selvedexAllStopped, true);
      }

      int appScan = parseConfigValue(configObject, "pink");
      if (appScan != -1) {
        // The registry keeps the hour count, which applyStoredConfig multiplies back into
        // milliseconds.
        RemoteConfig.appScanPeriod = appScan * 3600 * 1000;
        dataRegistry.put(new DataUnit(DataKey.LONG_S3_CONFIG_APP_SCAN_PERIOD, (long) appScan, 5, this.getClass().getName(), true));
        AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
      }

      int appScale = parseConfigValue(configObject, "yellow");
      if (appScale != -1) {
        RemoteConfig.appScanStopped = (appScale == 1);
        dataRegistry.put(new DataUnit(DataKey.LONG_S3_CONFIG_APP_SCAN_STOP, (long) appScale, 5, this.getClass().getName(), true));
        AbxLog.d("AbxApplicationScan:: DEPRECATED!!!", true);
      }

      int p = parseConfigValue(configObject, "green");
      if (p != -1) {
        RemoteConfig.propertyMaxSize = p;
        dataRegistry.put(new DataUnit(DataKey.LONG_S3_CONFIG_PROPERTY_KEY_MAX, (long) p, 5, this.getClass().getName(), true));
        AbxLog.d("CONFIG::PROPERTY MAX SIZE : " + propertyMaxSize, true);
      }

      // Taken only when the value is a JSON array, and any other type leaves the list unchanged.
      // It is persisted as JSON text, which applyStoredConfig parses back.
      if (configObject.has("white") && configObject.get("white") instanceof JSONArray) {
        bannedEvents = ((JSONArray) configObject.get("white"));
        dataRegistry.put(new DataUnit(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST, bannedEvents.toString(), 5, this.getClass().getName(), true));
        AbxLog.d("CONFIG::BANNED LIST : " + bannedEvents.toString(), true);
      }

      if (configObject.has("beige") && configObject.get("beige") instanceof String) {
        skIpPort = (String) configObject.get("beige");
        // The value is assigned before the length check, so a value that is not 17 characters long
        // is used in memory for this run but is not persisted.
        if (skIpPort.length() != 17) {
          AbxLog.d("CONFIG::SK IP PORT : Wrong SK_IP_PORT!!", true);
        } else {
          dataRegistry.put(new DataUnit(DataKey.STRING_S3_CONFIG_SK_IP_PORT, skIpPort, 5, this.getClass().getName(), true));
          AbxLog.d("CONFIG::SK IP PORT : " + skIpPort, true);
        }
      }

      int spv = parseConfigValue(configObject, "brown");
      if (spv != -1) {
        RemoteConfig.skPingVersion = spv;
        dataRegistry.put(new DataUnit(DataKey.INT_S3_CONFIG_SK_PING_VERSION, spv, 5, this.getClass().getName(), true));
        AbxLog.d("CONFIG::SK PING VER : " + skPingVersion, true);
      }

      int spp = parseConfigValue(configObject, "ivory");
      if (spp != -1) {
        // Seconds from the payload become milliseconds in memory, while the registry keeps the
        // seconds.
        RemoteConfig.skPingPeriod = spp * 1000;
        dataRegistry.put(new DataUnit(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, spp, 5, this.getClass().getName(), true));
        AbxLog.d("CONFIG::SK PING PERIOD SEC : " + skPingPeriod / 1000, true);
      }

    } catch (JSONException e) {
      // Reached mainly when the payload is not a JSON object. Settings applied before a later
      // failure stay applied.
      AbxLog.d("CONFIG : The format received from server is not valid. Can't create new JSONObject.", true);
      e.printStackTrace();
    }
  }

  /**
   * Turns a config value into an int by hashing it with SdkHelpers.md5HexString and looking the
   * digest up in DefaultValues.SHOT_MARKER. Non-string values are hashed as an empty string.
   * Returns -1 when the key is absent, the digest is not in the table, or reading fails, and
   * callers treat -1 as leave unchanged.
   */
  private static int parseConfigValue(JSONObject configObject, String key) {
    if (configObject.has(key)) {
      try {
        Object obj = configObject.get(key);
        String mark = (obj instanceof String) ? ((String) obj) : "";
        final String hash = SdkHelpers.md5HexString(mark);
        if (!DefaultValues.SHOT_MARKER.containsKey(hash)) {
          return -1;
        } else {
          return DefaultValues.SHOT_MARKER.get(hash);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        return -1;
      }
    } else {
      return -1;
    }
  }
}

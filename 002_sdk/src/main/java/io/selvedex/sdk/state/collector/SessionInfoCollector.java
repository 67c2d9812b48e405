/*
 * Collects values that can change between sessions: advertising ID state, screen, network,
 * battery, language, country and time settings, each stored in DataRegistry through put.
 * collectSessionInfo first resolves the advertising ID and compares it with the stored GAID. When
 * they differ, it notifies registered observers with an adid_changed event before overwriting the
 * stored value. It then derives ADID and IGAW_ID from the advertising ID or from the stored UUID.
 * Both refresh forms run the same collection, and the callback form calls onComplete afterwards on
 * the same thread.
 */
package io.selvedex.sdk.state.collector;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.AbxEvent;
import io.selvedex.sdk.state.data.DataKey;
import io.selvedex.sdk.repository.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.SdkHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class SessionInfoCollector extends BaseInfoCollector {

  private Context context;

  public SessionInfoCollector(DataRegistry dataRegistry, Context context) {
    super(dataRegistry);
    this.context = context;
  }

  @Override
  public final void refresh() {
    collectSessionInfo();
  }

  @Override
  public final void refresh(CollectorCallback callback) {
    collectSessionInfo();
    callback.onComplete();
  }

  public final void collectSessionInfo() {
    // AdvertisingIdClient.getAdvertisingIdInfo blocks while it queries Play services, so the
    // caller waits here.
    AdIdInfo advertisingId = fetchAdvertisingInfo();

    // Report a gaid change against the previously stored one.
    final String prevGaid;
    // Fires when a stored GAID differs from the new one, including a new null, or when none was
    // stored and a new one exists. Example: prev "a", curr null fires, and prev null, curr null
    // does not. This must run before the GAID is overwritten below.
    if ((prevGaid = getString(DataKey.STRING_GAID)) != null && !prevGaid.equals(advertisingId.advertisingId) || (prevGaid == null && advertisingId.advertisingId != null)) {
      Map<String, String> param = new HashMap<>();
      param.put("prev_gaid", prevGaid);
      param.put("curr_gaid", advertisingId.advertisingId);
      dispatchEvent(new AbxEvent("abx", "adid_changed", CommonUtils.parseValueWithDataType(param, CommonUtils.FIX_TYPE.PREFIX), 0L, 0L));
    }

    String adid = null;
    if (advertisingId.advertisingId != null) {
      adid = advertisingId.advertisingId;
    } else {
      // If advertising id is null, utilize uuid for adid field.
      final String uuid;
      // With no advertising ID, ADID becomes "uuid:" plus the stored UUID. When the UUID is also
      // missing, ADID is stored as null.
      if ((uuid = getString(DataKey.STRING_UUID)) != null) {
        adid = "uuid:".concat(String.valueOf(uuid));
      }
    }


    put(DataKey.STRING_ADID, adid, true);
    put(DataKey.STRING_GAID, advertisingId.advertisingId, true);
    put(DataKey.BOOLEAN_AD_ID_OPT_OUT, Boolean.valueOf(advertisingId.optOut), true);
    // Prefixed "iga:" and hashed from the advertising ID when present, otherwise from the stored
    // UUID, each with the same fixed suffix.
    put(DataKey.STRING_IGAW_ID, advertisingId.advertisingId == null
        ? "iga:" + SdkHelpers.md5Hash(getString(DataKey.STRING_UUID) + "IGAW_SALT_PLACEHOLDER")
        : "iga:" + SdkHelpers.md5Hash(advertisingId.advertisingId + "IGAW_SALT_PLACEHOLDER"), true);

    String resolution = getScreenSize();
    put(DataKey.STRING_RESOLUTION, resolution, false);
    put(DataKey.BOOLEAN_IS_PORTRAIT, Boolean.valueOf(isPortrait()), false);
    put(DataKey.STRING_NETWORK, getNetworkType(), false);
    put(DataKey.INT_BATT_L, Integer.valueOf(getBatteryLevel()), false);
    put(DataKey.BOOLEAN_BATT_C, Boolean.valueOf(getBatteryCharging()), false);
    put(DataKey.STRING_LANGUAGE, getLanguage2(), false);
    put(DataKey.STRING_COUNTRY, getCountry2(), true);
    put(DataKey.INT_TIME_ZONE_OFFSET, Integer.valueOf(getTimeZoneOffset()), true);
    put(DataKey.INT_DEVICE_TIME_TYPE, Integer.valueOf(getDeviceTimeType()), true);
  }

  /**
   * Always reports portrait-oriented dimensions: a landscape size of 1920 by 1080 is swapped to
   * "1080x1920". Returns null without a window manager.
   */
  private String getScreenSize() {
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (windowManager == null) {
      return null;
    }

    Display display = windowManager.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    if (isPortrait()) {
      return size.x + "x" + size.y;
    } else {
      return size.y + "x" + size.x;
    }
  }

  private boolean isPortrait() {
    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Below API 23 it uses legacy NetworkInfo and checks mobile before wifi, counting CONNECTING as
   * connected. From API 23 it reads the active network's transports and checks wifi first. Any
   * exception or missing data yields "unknown".
   */
  private String getNetworkType() {
    ConnectivityManager connectivityManager;
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return "unknown";
    }

    if (Build.VERSION.SDK_INT < 23) {
      try {
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mobile != null && (mobile.getState() == NetworkInfo.State.CONNECTED || mobile.getState() == NetworkInfo.State.CONNECTING)) {
          return "mobile";

        } else if (wifi != null && (wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTING)) {
          return "wifi";

        } else {
          return "unknown";
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      Network network;
      if ((network = connectivityManager.getActiveNetwork()) != null) {
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities != null) {
          if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";

          } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";

          } else {
            return "unknown";
          }
        }
      } else {
        return "unknown";
      }
    }
    return "unknown";
  }

  /**
   * From API 24 the first configuration locale is used, and otherwise the default locale is used,
   * always uppercased with Locale.US, so "en" becomes "EN". It falls back to "unknown" when both
   * are empty.
   */
  private String getLanguage2() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null && context.getResources().getConfiguration().getLocales().size() > 0) {
          String lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
          if (!CommonUtils.isNullOrEmpty(lang)) {
            return lang.toUpperCase(Locale.US);
          }
        }
      } catch (Exception ignored) {
      }
    }

    String lang = Locale.getDefault().getLanguage();
    if (CommonUtils.isNullOrEmpty(lang)) {
      return "unknown";
    }
    return lang.toUpperCase(Locale.US);
  }

  private String getCountry2() {
    try {
      TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // The network country ISO is trusted only with a ready SIM on a non-CDMA phone. Otherwise,
      // or on any exception, it uses the default locale's country.
      if (manager.getSimState() == TelephonyManager.SIM_STATE_READY && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
        String countryiso3 = manager.getNetworkCountryIso();
        if (!CommonUtils.isNullOrEmpty(countryiso3)) {
          return countryiso3.toUpperCase(Locale.US);
        }
      }
    } catch (Exception ignored) {
    }
    return Locale.getDefault().getCountry();
  }

  /**
   * Parses the short display name in minutes east of GMT: "GMT+09:00" gives 9 * 60 + 0 = 540, and
   * "GMT-05:30" gives -330. Any other length or a parse failure gives 0.
   */
  private static int getTimeZoneOffset() {
    int offset = 0;
    try {
      TimeZone timeZone = TimeZone.getDefault();
      String timeZoneString = timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.SHORT);

      // Expects the "GMT+hh:mm" form.
      if (CommonUtils.isNullOrEmpty(timeZoneString) || timeZoneString.length() != 9) {
        return 0;
      }

      boolean positive = timeZoneString.charAt(3) == '+';
      String[] tptBetiString = timeZoneString.substring(4).split(":");
      int tptBeti = Integer.valueOf(tptBetiString[0]) * 60 + Integer.valueOf(tptBetiString[1]);
      offset = positive ? tptBeti : tptBeti * -1;
    } catch (AssertionError | Exception e) {
      e.printStackTrace();
    }
    return offset;
  }

  /**
   * Maps AUTO_TIME to a code: 1 (automatic) gives 1, 0 (manual) gives 2, and missing or any other
   * value gives 0.
   */
  private int getDeviceTimeType() {
    int p = 0;
    if (Build.VERSION.SDK_INT >= 17) {
      p = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
    } else {
      p = Settings.System.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
    }
    return p == 1 ? 1 : (p == 0 ? 2 : 0);
  }

  /**
   * Observers added after collectSessionInfo runs miss that run's adid_changed event.
   */
  private List<IObserver<AbxEvent>> observers = new ArrayList<>();

  public final void addObserver(IObserver<AbxEvent> observer) {
    observers.add(observer);
  }

  private void dispatchEvent(AbxEvent event) {
    for (IObserver<AbxEvent> observer : observers) {
      observer.update(event);
    }
  }

  /**
   * registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
   * without registering anything. The percentage is level / scale * 100, truncated, so 45 of 100
   * gives 45.
   */
  private int getBatteryLevel() {
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent batteryStatus = context.registerReceiver(null, ifilter);

    int level = -1;
    int scale = -1;
    if (batteryStatus != null) {
      level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }
    return (int) (((float) level / (float) scale) * 100);
  }

  /**
   * Charging means plugged into AC or USB, or wireless on API 17 and above. An unplugged value of
   * 0 gives false.
   */
  private boolean getBatteryCharging() {
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent batteryStatus = context.registerReceiver(null, ifilter);

    int status = -1;
    if (batteryStatus != null) {
      status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    }

    return status == BatteryManager.BATTERY_PLUGGED_AC
        || status == BatteryManager.BATTERY_PLUGGED_USB
        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && status == BatteryManager.BATTERY_PLUGGED_WIRELESS;
  }

  /**
   * Immutable pair of the resolved advertising ID, which may be null, and its limit-ad-tracking
   * flag.
   */
  static final class AdIdInfo {
    final String advertisingId;
    final boolean optOut;

    public AdIdInfo(String advertisingId, boolean optOut) {
      this.advertisingId = advertisingId;
      this.optOut = optOut;
    }
  }

  private AdIdInfo fetchAdvertisingInfo() {
    AdvertisingIdClient.Info advertisingIdInfo = null;
    try {
      advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (GooglePlayServicesNotAvailableException e) {
      e.printStackTrace();
    } catch (GooglePlayServicesRepairableException e) {
      e.printStackTrace();
    }
    // When Play services fails or returns an empty ID, Amazon devices read the ID and opt-out flag
    // from secure settings. Every other device gets a null ID with opt-out set to true.
    if (advertisingIdInfo == null || CommonUtils.isNullOrEmpty(advertisingIdInfo.getId())) {
      if ("Amazon".equals(Build.MANUFACTURER)) {
        ContentResolver cr = context.getContentResolver();
        String advertisingId = Settings.Secure.getString(cr, "advertising_id");
        boolean optOut = Settings.Secure.getInt(cr, "limit_ad_tracking", 0) == 1;
        return new AdIdInfo(advertisingId, optOut);
      }

      return new AdIdInfo(null, true);
    }

    String advertisingId = advertisingIdInfo.getId();
    boolean optOut = advertisingIdInfo.isLimitAdTrackingEnabled();
    return new AdIdInfo(advertisingId, optOut);
  }
}

/*
 * Gathers changing device state (screen, network, battery, language, country, time zone, auto-time
 * setting) into the shared DataRegistry and resolves the advertising id. resolveAdvertisingId
 * first calls reportDeviceInfo. It then either queries Google Play services, falling back to
 * secure settings on Amazon devices, and passes the result to an AdidInfoCallback, or, when ADID
 * tracking is off, clears any stored id and notifies the listener directly. storeAdid and
 * getIgawId fall back to the STRING_UUID value created by
 * StaticDeviceInfoCollector.collectDeviceInfo, so that collector should run first.
 */
package io.selvedex.sdk.device;

import android.annotation.SuppressLint;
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
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.controller.AdidHandler;
import io.selvedex.sdk.controller.EventDispatcher;
import io.selvedex.sdk.controller.SdkController;
import io.selvedex.sdk.data.TrackedEvent;
import io.selvedex.sdk.helper.MiscUtils;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceInfoCollector
extends DeviceInfoCollectorBase {

    public Context context;
    /**
     * Only used in the tracking-disabled path, where it is cast to SdkController, so it must be
     * that type or the cast throws ClassCastException.
     */
    public EventDispatcher eventSink;
    /**
     * Cast to AdvertisingContext in resolveAdvertisingId, so any other AdidSource implementation
     * throws ClassCastException there.
     */
    public AdidSource source;

    public DeviceInfoCollector(
            DataRegistry storage,
            Context context,
            EventDispatcher eventSink,
            AdidSource source) {
        super(storage);
        new ArrayList<>();
        this.context = context;
        this.eventSink = eventSink;
        this.source = source;
    }

    /**
     * Writes the nine volatile values that can change between sessions (resolution, orientation,
     * network, battery, language, country, offset, auto-time type), each recomputed from the live
     * system state on every call.
     */
    public void reportDeviceInfo() {
        storage.put(new TypedParam(DataKey.STRING_RESOLUTION, getResolution(), 5, DeviceInfoCollector.class.getName(), false));
        put(DataKey.BOOLEAN_IS_PORTRAIT, isPortrait(), 5, false);
        storage.put(new TypedParam(DataKey.STRING_NETWORK, getNetworkType(), 5, DeviceInfoCollector.class.getName(), false));
        put(DataKey.INT_BATT_L, getBatteryLevel(), 5, false);
        put(DataKey.BOOLEAN_BATT_C, isCharging(), 5, false);
        storage.put(new TypedParam(DataKey.STRING_LANGUAGE, getLanguage2(), 5, DeviceInfoCollector.class.getName(), false));
        storage.put(new TypedParam(DataKey.STRING_COUNTRY, getCountryCode(), 5, DeviceInfoCollector.class.getName(), true));
        put(DataKey.INT_TIME_ZONE_OFFSET, getTimeZoneOffset(), 5, true);
        put(DataKey.INT_DEVICE_TIME_TYPE, getAutoTimeType(), 5, true);
    }

    /**
     * Writes the same keys from the same getters as reportDeviceInfo.
     */
    public void reportInitialDeviceInfo() {
        storage.put(new TypedParam(DataKey.STRING_RESOLUTION, getResolution(), 5, DeviceInfoCollector.class.getName(), false));
        put(DataKey.BOOLEAN_IS_PORTRAIT, isPortrait(), 5, false);
        storage.put(new TypedParam(DataKey.STRING_NETWORK, getNetworkType(), 5, DeviceInfoCollector.class.getName(), false));
        put(DataKey.INT_BATT_L, getBatteryLevel(), 5, false);
        put(DataKey.BOOLEAN_BATT_C, isCharging(), 5, false);
        storage.put(new TypedParam(DataKey.STRING_LANGUAGE, getLanguage2(), 5, DeviceInfoCollector.class.getName(), false));
        storage.put(new TypedParam(DataKey.STRING_COUNTRY, getCountryCode(), 5, DeviceInfoCollector.class.getName(), true));
        put(DataKey.INT_TIME_ZONE_OFFSET, getTimeZoneOffset(), 5, true);
        put(DataKey.INT_DEVICE_TIME_TYPE, getAutoTimeType(), 5, true);
    }

    public void resolveAdvertisingId(ResolveAdvertisingIdListener listener) {
        reportDeviceInfo();
        // Tracking counts as enabled when the flag has never been stored, because the default
        // passed here is true.
        if (storage.getBoolean(DataKey.BOOLEAN_ENABLE_ADID_TRACKING, true)) {
            AdidInfoCallback callback = new AdidInfoCallback(this, listener);
            // The Context is read through the source rather than this.context.
            AdvertisingContext advertisingContext = (AdvertisingContext) this.source;
            AdvertisingIdClient.Info info = null;
            try {
                // This is a blocking Play services call that throws when run on the main thread or
                // when Play services is missing; any such exception is logged and info stays null,
                // which sends control to the fallbacks below.
                info = AdvertisingIdClient.getAdvertisingIdInfo(advertisingContext.context);
            } catch (Exception e) {
                AbxLog.w(e, true);
            }
            if (info != null && !CommonUtils.isNullOrEmpty(info.getId())) {
                callback.onAdidInfo(new AdidSource.AdidInfo(
                        info.getId(),
                        info.isLimitAdTrackingEnabled()
                ));
            } else {
                // Amazon devices expose the advertising id and the limit flag through
                // Settings.Secure instead of Play services.
                if ("Amazon".equals(Build.MANUFACTURER)) {
                    ContentResolver resolver = advertisingContext.context.getContentResolver();
                    String adid = Settings.Secure.getString(resolver, "advertising_id");
                    // The limit flag counts as set only when the setting equals 1; a missing
                    // setting reads as 0, so tracking is treated as not limited.
                    boolean enabled = Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) == 1;

                    callback.onAdidInfo(new AdidSource.AdidInfo(adid, enabled));
                } else {
                    // On other devices without a usable id, the callback still runs, with a null
                    // id and limit tracking set to true, so the listener is always reached through
                    // it.
                    callback.onAdidInfo(new AdidSource.AdidInfo(null, true));
                }
            }
        } else {
            // Tracking disabled: a stored id is looked up so it can be reported and wiped.
            String prevAdid = storage.getString(DataKey.STRING_ADID, null);

            // Only a real id qualifies here; a "uuid:"-prefixed fallback id or an empty value
            // skips the wipe and event.
            if (isValidAdid(prevAdid)) {
                // Already has adid, but not tracked
                if (!(prevAdid == null ? "" : prevAdid).equals(null) &&
                    !"00000000-0000-0000-0000-000000000000".equals(null)) {
                    // Adid changed
                    Map<String,Object> data = new HashMap<>();
                    // The event payload carries the id that is about to be removed.
                    data.put("abx:prev_gaid", prevAdid);
                    ((SdkController) eventSink).logEvent(new TrackedEvent(
                        "abx",
                        "adid_changed",
                        CommonUtils.parseValueWithDataType(data, CommonUtils.FixType.PREFIX),
                        0L, 0L
                    ));
                }
                // Both the adid and gaid keys are cleared before storeAdid runs, because storeAdid
                // only writes when the stored adid is empty; with a null info it then stores
                // "uuid:" plus the stored UUID instead.
                storage.put(new TypedParam(DataKey.STRING_ADID, null, 5, DeviceInfoCollector.class.getName(), true));
                storage.put(new TypedParam(DataKey.STRING_GAID, null, 5, DeviceInfoCollector.class.getName(), true));
                storeAdid(null);
            }
            // With no AdidInfo, the IGAW id comes from the stored DFN id or the UUID hash. The
            // listener is then notified directly and must be an AdidHandler.ResolvedListener.
            storage.put(new TypedParam(DataKey.STRING_IGAW_ID, getIgawId(null), 5, DeviceInfoCollector.class.getName(), true));

            ((AdidHandler.ResolvedListener) listener).onResolved();
        }
    }

    /**
     * A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
     * anything. Level is divided by scale as a float and scaled to percent, e.g. level 3, scale 4
     * gives 75.
     */
    public int getBatteryLevel() {
        // get battery level
        Intent batteryStatus = context.registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = -1;
        int scale = -1;
        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        }
        // The float product is truncated toward zero by the int cast, so 0.456 × 100 becomes 45.
        return (int) ((level / (float) scale) * 100);
    }

    /**
     * Checks a raw stored id string: null, empty or "uuid:"-prefixed values (the fallback form
     * storeAdid writes) are not real advertising ids.
     */
    public final boolean isValidAdid(String adid) {
        if (CommonUtils.isNullOrEmpty(adid))
        {
            return false;
        }
        if (adid.startsWith("uuid:"))
        {
            return false;
        }
        return true;
    }

    /**
     * Stores the advertising id only once: if STRING_ADID already has a value, the call changes
     * nothing, so the first stored id persists.
     */
    public final void storeAdid(AdidSource.AdidInfo adidInfo) {
        String prevAdid = storage.getString(DataKey.STRING_ADID, null);
        if (TextUtils.isEmpty(prevAdid)) {
            String adidValue = null;
            if (hasValidAdid(adidInfo)) {
                adidValue = adidInfo.adid;
            } else {
                // Without a usable id, the fallback is "uuid:" plus the stored UUID; if no UUID
                // exists yet, null is stored.
                String uuid = storage.getString(DataKey.STRING_UUID, null);
                if (uuid != null) {
                    adidValue = "uuid:" + uuid;
                }
            }
            // Store adid data
            storage.put(new TypedParam(DataKey.STRING_ADID, adidValue, 5, DeviceInfoCollector.class.getName(), true));
        }
    }

    /**
     * Returns width "x" height in portrait order regardless of current rotation, or null when no
     * WindowManager is available.
     */
    public final String getResolution() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return null;
        }
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // In landscape, getSize reports the wider side first, so the values are swapped; a
        // 2340×1080 landscape size is reported as "1080x2340".
        if (isPortrait()) {
            return size.x + "x" + size.y;
        } else {
            return size.y + "x" + size.x;
        }
    }

    /**
     * Only ORIENTATION_PORTRAIT returns true; landscape and undefined both count as not portrait.
     */
    public final boolean isPortrait() {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns "wifi", "mobile" or "unknown".
     */
    @SuppressLint("MissingPermission")
    public final String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "unknown";
        }

        // On API 23+ the active network's transports decide; Wi-Fi is checked first, so a network
        // that has both transports reports "wifi", and other transports such as Ethernet fall
        // through to "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return "wifi";
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return "mobile";
                    }
                }
            }

        } else {
            // Before API 23, the mobile network is checked before Wi-Fi, and a CONNECTING state
            // counts the same as CONNECTED.
            try {
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (info != null) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return "mobile";
                    } else if (info.getState() == NetworkInfo.State.CONNECTING) {
                        return "mobile";
                    }
                }

                if (wifi != null) {
                    if (wifi.getState() == NetworkInfo.State.CONNECTED) {
                        return "wifi";
                    } else if (wifi.getState() == NetworkInfo.State.CONNECTING) {
                        return "wifi";
                    }
                }
            } catch (Exception e) {
                AbxLog.w(Arrays.toString(e.getStackTrace()), true);
            }
        }
        return "unknown";

    }

    /**
     * Returns an uppercase ISO language code such as "EN", preferring the first configuration
     * locale on API 24+ and falling back to the default locale, then to "unknown".
     */
    public final String getLanguage2() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                if (context != null &&
                        context.getResources() != null &&
                        context.getResources().getConfiguration() != null &&
                        context.getResources().getConfiguration().getLocales().size() > 0)
                {
                    String raw = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
                    if (!CommonUtils.isNullOrEmpty(raw))
                    {
                        // Locale.US keeps the uppercase mapping independent of the device
                        // language, so "tr" locales do not turn "i" into a dotted capital.
                        return raw.toUpperCase(Locale.US);
                    }
                }
            } catch (Exception e) {
                // Ignore any exception here?
            }
        }
        String rawLang = Locale.getDefault().getLanguage();
        if (CommonUtils.isNullOrEmpty(rawLang))
        {
            return "unknown";
        }
        return rawLang.toUpperCase(Locale.US);

    }

    /**
     * Reads the plug type from the sticky battery intent; with no intent the status stays -1 and
     * the result is false.
     */
    public final boolean isCharging() {
        Intent batteryStatus = context.registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Are we charging / charged?
        int status = -1;
        if (batteryStatus != null) {
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        // Wireless charging is only recognised from API 17, where that plug constant exists.
        return (status == BatteryManager.BATTERY_PLUGGED_AC ||
                status == BatteryManager.BATTERY_PLUGGED_USB ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && status == BatteryManager.BATTERY_PLUGGED_WIRELESS));
    }

    /**
     * Prefers the network country ISO (uppercased), but only with a ready SIM on a non-CDMA phone;
     * otherwise, or on any exception, the default locale's country is returned, which may be an
     * empty string.
     */
    public final String getCountryCode() {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager.getSimState() == TelephonyManager.SIM_STATE_READY &&
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                String raw = manager.getNetworkCountryIso();
                if (!CommonUtils.isNullOrEmpty(raw)) {
                    return  raw.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            // Ignore any exception here?
        }
        return Locale.getDefault().getCountry();
    }

    /**
     * Returns the current UTC offset in minutes, including daylight time when it is in effect now.
     */
    public final int getTimeZoneOffset() {
        try {
            // Parses the short display name, e.g. "GMT+09:00"
            TimeZone tz = TimeZone.getDefault();
            String raw = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
            // Only the nine-character "GMT±hh:mm" form is parsed; names like "PST" or any other
            // length give 0.
            if (!CommonUtils.isNullOrEmpty(raw) && raw.length() == 9) {
                String[] offsets = raw.substring(4).split(":");
                // For "GMT+09:00", substring(4) is "09:00", giving 9 × 60 + 0 = 540.
                int val = Integer.valueOf(offsets[0]) * 60 + Integer.valueOf(offsets[1]);
                // The sign sits at index 3, so "GMT-03:30" yields -(3 × 60 + 30) = -210.
                if (raw.charAt(3) == '+') {
                    return val;
                } else {
                    return val * (-1);
                }
            }
            return 0;
        } catch (AssertionError|Exception e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
            return 0;
        }
    }

    /**
     * Maps the AUTO_TIME setting to 1 when it is 1, to 2 when it is 0, and to 0 when it is missing
     * (read as -1) or any other value.
     */
    public final int getAutoTimeType() // 0: unknown, 1: automatic, 2: manual
    {
        int res ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            res = Settings.Global.getInt(context.getContentResolver(),Settings.Global.AUTO_TIME, -1);
        } else {
            res =  Settings.System.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
        }
        if (res == 1) {
            return 1;
        }
        if (res == 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Builds an "iga:"-prefixed id from, in order of preference: the MD5 of a valid advertising id
     * plus a fixed suffix, the stored DFN id as is, or the MD5 of the stored UUID plus the same
     * suffix.
     */
    public final String getIgawId(AdidSource.AdidInfo adidInfo) {
        if (hasValidAdid(adidInfo)) {
            return "iga:" + MiscUtils.md5Digest(adidInfo.adid + "!gaWrk");
        } else {
            String dfnid = storage.getString(DataKey.STRING_DFN_ID, null);
            if (!TextUtils.isEmpty(dfnid)) {
                return "iga:" + dfnid;
            }

            String uuid = storage.getString(DataKey.STRING_UUID,null);
            return "iga:" + MiscUtils.md5Digest(uuid + "!gaWrk");
        }
    }

    /**
     * Unlike isValidAdid, this takes a resolved AdidInfo and rejects null info, an empty id and
     * the all-zero id rather than "uuid:" values.
     */
    public final boolean hasValidAdid(AdidSource.AdidInfo adidInfo) {
        if (adidInfo == null) {
            return false;
        }
        if (TextUtils.isEmpty(adidInfo.adid)) {
            return false;
        }

        if ("00000000-0000-0000-0000-000000000000".equals(adidInfo.adid)) {
            return false;
        }
        return true;
    }


}

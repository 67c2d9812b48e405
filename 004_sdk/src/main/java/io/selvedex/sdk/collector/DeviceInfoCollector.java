/*
 * Gathers device and advertising-identity data and writes it into the shared DataRegistry through
 * the base-class put helpers. Both collect and collectAndNotify run collectDeviceData. That method
 * first resolves the advertising id from Google Play Services, with a fallback to Amazon settings.
 * It reads the previously stored GAID before overwriting it, which is what lets it detect a change
 * and send an adid_changed event to registered observers. It then stores identifiers, screen,
 * network, battery, locale, time-zone and auto-time values, each tagged with this class's name.
 */
package io.selvedex.sdk.collector;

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

import io.selvedex.sdk.config.data.DataKey;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.event.Event;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DeviceInfoCollector extends AbstractCollector {

    /**
     * Immutable pair returned by fetchAdIdInfo. gaid is null when no id source produced one; in
     * that case adIdOptOut is true, unless the Amazon path supplied its own flag.
     */
    static final class AdIdInfo {

        AdIdInfo(final String gaid, final boolean adIdOptOut) {
            this.gaid = gaid;
            this.adIdOptOut = adIdOptOut;
        }

        final String gaid;
        final boolean adIdOptOut;
    }

    private Context context;
    /**
     * Observers are called synchronously, in the order they were added, on the thread that runs
     * collectDeviceData. Duplicates are not filtered, so an observer added twice receives each
     * event twice.
     */
    private List<IObserver<Event>> observers;

    public DeviceInfoCollector(DataRegistry registry, Context context) {
        super(registry);
        this.observers = new ArrayList<>();
        this.context = context;
    }

    /**
     * Every step runs on the caller's thread. fetchAdIdInfo calls AdvertisingIdClient, which
     * blocks and is rejected by that library on the main thread, so this method belongs on a
     * background thread.
     */
    public final void collectDeviceData() {
        final AdIdInfo adInfo = fetchAdIdInfo();

        // Ad Id changed event
        final String prevAdId = getString(DataKey.STRING_GAID);
        // adid가 생성되기 전이면 null
        if ((prevAdId != null && !prevAdId.equals(adInfo.gaid))
                || (prevAdId == null && adInfo.gaid != null)) {
            // The event fires when a stored id differs from the new one, including a change to
            // null (previous "a", current null). It also fires when nothing was stored and an id
            // now exists. Previous null with current null fires nothing.
            final Map<String, String> abxData = new HashMap<>();
            abxData.put("prev_gaid", prevAdId);
            abxData.put("curr_gaid", adInfo.gaid);

            notifyObservers(new Event("abx", "adid_changed", CommonUtils.parseValueWithDataType(abxData, CommonUtils.FixType.PREFIX), 0, 0));
        }

        // Save once to use always.
        if (getString(DataKey.STRING_ADID) == null) {
            // ADID is written only while absent, so the first value sticks. It uses the GAID if
            // present, otherwise "uuid:" plus the stored UUID (UUID "1234" gives "uuid:1234");
            // with neither, null is passed to putString.
            String adId;
            if (adInfo.gaid != null) {
                adId = adInfo.gaid;
            } else {
                final String uuid = getString(DataKey.STRING_UUID);
                adId = uuid != null ? "uuid:".concat(uuid) : null;
            }

            putString(DataKey.STRING_ADID, adId, true);
        }

        // save every time to check ADID changes
        putString(DataKey.STRING_GAID, adInfo.gaid, true);

        // Opt-out is true when limit-ad-tracking is on or when no id source was available. The
        // IGAW id written next hashes the GAID, or the stored UUID when there is no GAID, with a
        // fixed suffix, and prefixes "iga:"; a missing UUID is concatenated as the text "null"
        // before hashing.
        putBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT, adInfo.adIdOptOut, true);

        //IGAW id 설정
        putString(DataKey.STRING_IGAW_ID, adInfo.gaid == null
                ? "iga:" + DeeplinkUtils.hashValue(getString(DataKey.STRING_UUID) + "!gaWrk")
                : "iga:" + DeeplinkUtils.hashValue(adInfo.gaid + "!gaWrk"), true);

        // Resolution is stored in portrait order. In portrait it is width x height; in landscape
        // the axes swap, so a landscape display of 2340 by 1080 is stored as "1080x2340". A
        // missing WindowManager stores null.
        final String resolution;
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            resolution = null;
        } else {
            final Display display = wm.getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            resolution = isPortrait() ? size.x + "x" + size.y : size.y + "x" + size.x;
        }
        putString(DataKey.STRING_RESOLUTION, resolution, false);

        putBoolean(DataKey.BOOLEAN_IS_PORTRAIT, isPortrait(), false);
        putString(DataKey.STRING_NETWORK, getNetworkType(), false);

        // registerReceiver with a null receiver registers nothing and just returns the current
        // sticky battery intent, or null.
        int level = -1;
        int scale = -1;
        final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // Float division followed by truncation: level 57 of scale 100 gives 57, and level 1 of
        // scale 3 gives 33.
        final int batteryLevel = (int) (((float) level / (float) scale) * 100.0f);
        putInteger(DataKey.INT_BATT_L, batteryLevel, false);

        boolean isCharging = false;
        // The sticky intent is fetched again to read the plug state. Status -1 means no intent and
        // counts as not charging. Wireless charging is only recognised from API 17 onward.
        final Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        final int status = (intent == null) ? -1 : intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if (status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && status == BatteryManager.BATTERY_PLUGGED_WIRELESS)) {
            isCharging = true;
        }
        putBoolean(DataKey.BOOLEAN_BATT_C, isCharging, false);
        putString(DataKey.STRING_LANGUAGE, getLanguage2(), false);
        putString(DataKey.STRING_COUNTRY, getCountry2(), true);
        putInteger(DataKey.INT_TIME_ZONE_OFFSET, getTimeZoneOffset(), true);
        final int timeType;
        final int val;
        // The auto-time setting is read from Settings.Global from API 17 and from Settings.System
        // before that. The -1 default marks an unreadable setting, which maps to timeType 0.
        if (Build.VERSION.SDK_INT >= 17) {
            val = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, -1);
        } else {
            val = Settings.System.getInt(context.getContentResolver(), Settings.System.AUTO_TIME, -1);
        }
        if (val == 1) {
            timeType = 1; // auto
        } else if (val == 0) {
            timeType = 2; // manual
        } else {
            timeType = 0;
        }

        putInteger(DataKey.INT_DEVICE_TIME_TYPE, timeType, true);
    }


    @Override
    public final void collect() {
        collectDeviceData();
    }

    /**
     * onComplete is called only after collectDeviceData returns normally; an exception thrown
     * during collection skips it.
     */
    @Override
    public final void collectAndNotify(final ComponentListener listener) {
        collectDeviceData();
        listener.onComplete();
    }

    /**
     * 기기의 방향(portrait 또는 landscape) 반환
     *
     * @return <code>boolean</code> Type의 기기 방향. portrait일 경우 <code>true</code>, landscape일 경우 <code>false</code>.
     */
    private boolean isPortrait() {
        // Any orientation other than portrait, including undefined, counts as not portrait.
        final Configuration config = context.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 사용자의 현재 네트워크 상태 반환
     *
     * @return <code>String</code> Type의 현재 네트워크 상태. 접속된 네트워크가 없으면 <code>"unknown"</code>, Wi-Fi에 접속 중이면 <code>"wifi"</code>, 모바일 네트워크에 접속 중이면 <code>"mobile"</code>을 반환.
     */
    private String getNetworkType() {
        // Before API 23 the per-type NetworkInfo states are checked, mobile before Wi-Fi, and a
        // connecting state counts as connected. From API 23 the active network's transports are
        // checked, Wi-Fi before cellular. Other transports such as ethernet, or no active network,
        // give "unknown".
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return "unknown";
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                NetworkInfo info1 = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo info2 = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info1 != null
                        && (info1.getState() == NetworkInfo.State.CONNECTED || info1.getState() == NetworkInfo.State.CONNECTING)) {
                    return "mobile";
                } else if (info2 != null && (info2.getState() == NetworkInfo.State.CONNECTED
                        || info2.getState() == NetworkInfo.State.CONNECTING)) {
                    return "wifi";
                }
            } catch (Exception ex) {
                // Exceptions from the legacy calls are logged, and the method falls through to
                // "unknown".
                AbxLog.w(Arrays.toString(ex.getStackTrace()), true);
            }
        } else {
            Network network = manager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities servicInfo = manager.getNetworkCapabilities(network);
                if (servicInfo != null) {
                    if (servicInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return "wifi";
                    } else if (servicInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return "mobile";
                    }
                }
            }
        }

        return "unknown";
    }

    /**
     * 사용자가 설정한 언어 반환
     *
     * @return <code>String</code> Type의 사용자가 등록한 언어(ISO 639 형식, 2자리). <code>"unknown"</code>을 반환하는 경우도 있음.
     */
    private String getLanguage2() {
        // On API 24 and up the first locale of the resource configuration is used, so "ko" becomes
        // "KO". An exception or empty value falls back to the JVM default locale, and "unknown" is
        // returned only if that is empty too.
        String language = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                if (context != null && context.getResources() != null
                        && context.getResources().getConfiguration() != null
                        && context.getResources().getConfiguration().getLocales().size() > 0) {
                    language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
                    if (!CommonUtils.isNullOrEmpty(language)) {
                        return language.toUpperCase(Locale.US);
                    }
                }
            } catch (Exception ignore) {
            }
        }

        language = Locale.getDefault().getLanguage();
        return CommonUtils.isNullOrEmpty(language) ? "unknown" : language.toUpperCase(Locale.US);
    }

    /**
     * 사용자 국가 반환
     *
     * @return <code>String</code> Type의 사용자 국가(ISO 3166 형식, 2자리).
     */
    private String getCountry2() {
        try {
            // The network country is used only when the SIM is ready and the phone type is not
            // CDMA. A null TelephonyManager throws NullPointerException, which the catch absorbs.
            // The fallback returns the default locale's country as is, which may be empty.
            TelephonyManager telemamanger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telemamanger.getSimState() == TelephonyManager.SIM_STATE_READY
                    && telemamanger.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                final String coutry = telemamanger.getNetworkCountryIso();
                if (!CommonUtils.isNullOrEmpty(coutry)) {
                    return coutry.toUpperCase(Locale.US);
                }
            }
        } catch (Exception ignore) {
        }
        return Locale.getDefault().getCountry();
    }

    /**
     * 사용자 시간대 오프셋(분) 반환
     *
     * @return 사용자 시간대
     */
    private static int getTimeZoneOffset() {
        // The offset is parsed from the short display name, and only when it has the
        // nine-character form "GMT+09:00". substring(4) gives "09:00", so 9*60+0 = 540;
        // "GMT-05:30" gives 330, negated to -330. Any other name leaves 0.
        int timezone = 0;
        try {
            TimeZone tz = TimeZone.getDefault();
            boolean daylight = tz.inDaylightTime(new Date());
            String name = tz.getDisplayName(daylight, TimeZone.SHORT);
            if (!CommonUtils.isNullOrEmpty(name) && name.length() == 9) {
                String tzString = name.substring(4);
                String[] hourMinValue = tzString.split(":");
                timezone = Integer.valueOf(hourMinValue[0]) * 60 + Integer.valueOf(hourMinValue[1]);
                if (name.charAt(3) != '+') {
                    timezone *= -1;
                }
            }
        } catch (AssertionError | Exception ex) {
            AbxLog.w(Arrays.toString(ex.getStackTrace()), true);
        }
        return timezone;
    }

    /**
     * Google Play Services의 광고 ID 조회, 실패 시 Amazon 기기의 광고 ID 조회
     *
     * @return <code>AdIdInfo</code>
     */
    private AdIdInfo fetchAdIdInfo() {
        // Never returns null. Google Play Services is tried first, and its id is used only if
        // non-empty. On Amazon devices the id and limit flag come from Settings.Secure; on any
        // other device the result is a null id with opt-out true.
        AdIdInfo info = null;

        AdvertisingIdClient.Info info3 = null;
        try {
            info3 = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException |
                GooglePlayServicesRepairableException e) {
            // The listed Play Services failures are logged, and the fallback path below runs.
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);

        }

        if (info3 != null && !CommonUtils.isNullOrEmpty(info3.getId())) {
            info = new AdIdInfo(info3.getId(), info3.isLimitAdTrackingEnabled());
        } else {
            if ("Amazon".equals(Build.MANUFACTURER)) {
                ContentResolver cr = context.getContentResolver();
                info = new AdIdInfo(Settings.Secure.getString(cr, "advertising_id"),
                        Settings.Secure.getInt(cr, "limit_ad_tracking", 0) == 1);
            } else {
                info = new AdIdInfo(null, true);
            }
        }
        return info;

    }

    /**
     * Add observers before collectDeviceData runs in order to receive its adid_changed event.
     */
    public final void addObserver(IObserver<Event> observer) {
        observers.add(observer);
    }

    private void notifyObservers(Event event) {
        for (IObserver<Event> observer : observers) {
            observer.update(event);
        }
    }
}

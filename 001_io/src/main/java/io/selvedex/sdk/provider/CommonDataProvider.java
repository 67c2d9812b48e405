/*
 * Builds a CommonInfo snapshot that mostly repeats values already held in the DataRegistry. It
 * first asks the device collector to report, then reads identity fields, device fields and app
 * fields from prefStore, using null, false or 0 when a key is missing. Notification state is
 * checked live from the system, passed into IdentityInfo and pushed to every observer in the
 * shared Observers holder. A GAID taken from the app's manifest meta-data overrides the stored
 * GAID.
 */
package io.selvedex.sdk.provider;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.Observers;
import io.selvedex.sdk.device.DeviceInfoCollector;
import io.selvedex.sdk.domain.model.CommonInfo;
import io.selvedex.sdk.domain.model.DeviceInfo;
import io.selvedex.sdk.domain.model.IdentityInfo;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

public class CommonDataProvider {
    public DataRegistry prefStore;
    public Context context;
    public DeviceInfoCollector eventStore;

    public CommonDataProvider(DataRegistry prefStore, Context context, DeviceInfoCollector eventStore) {
        this.prefStore = prefStore;
        this.context = context;
        this.eventStore = eventStore;
    }

    public CommonInfo buildCommonModel() {
        // Runs before any registry read, so the values read below come after whatever this report
        // call does.
        eventStore.reportDeviceInfo();
        boolean notificationEnable = this.isNotificationEnabled(context);

        // When the meta-data GAID is present, getQaGaid runs twice, and each call queries the
        // package manager again.
        IdentityInfo identityInfo = new IdentityInfo(
                prefStore.getString(DataKey.STRING_ADID, null),
                // a QA GAID from the manifest meta-data takes precedence over the stored one
                getQaGaid(context) != null ? getQaGaid(context) : prefStore.getString(DataKey.STRING_GAID, null),
                prefStore.getString(DataKey.STRING_UUID, null),
                prefStore.getString(DataKey.STRING_IDFA, null),
                prefStore.getString(DataKey.STRING_IDFV, null),
                prefStore.getString(DataKey.STRING_IGAW_ID, null),
                prefStore.getString(DataKey.STRING_DFN_ID, null),
                prefStore.getBoolean(DataKey.BOOLEAN_AD_ID_OPT_OUT, false),
                null,
                prefStore.getString(DataKey.STRING_REGISTRATION_ID, null),
                prefStore.getBoolean(DataKey.BOOLEAN_IS_PUSH_ENABLE, false),
                notificationEnable
        );
        // Each registered observer gets the same flag that goes into IdentityInfo, before the
        // device part is built.
        for (IObserver observer : Observers.Holder.getInstance().observers) {
            observer.update(notificationEnable);
        }
        DeviceInfo deviceInfo = new DeviceInfo(
                prefStore.getString(DataKey.STRING_OS, null),
                prefStore.getString(DataKey.STRING_MODEL, null),
                prefStore.getString(DataKey.STRING_VENDOR, null),
                prefStore.getString(DataKey.STRING_RESOLUTION, null),
                prefStore.getString(DataKey.STRING_PLATFORM, null),
                prefStore.getString(DataKey.STRING_CARRIER, null),
                prefStore.getInt(DataKey.INT_TIME_ZONE_OFFSET, 0),
                prefStore.getInt(DataKey.INT_DEVICE_TIME_TYPE, 0),
                prefStore.getBoolean(DataKey.BOOLEAN_IS_WIFI_ONLY, false),
                prefStore.getBoolean(DataKey.BOOLEAN_IS_PORTRAIT, false),
                prefStore.getString(DataKey.STRING_NETWORK, null),
                prefStore.getString(DataKey.STRING_LANGUAGE, null),
                prefStore.getString(DataKey.STRING_COUNTRY, null),
                prefStore.getInt(DataKey.INT_BATT_L, 0),
                prefStore.getBoolean(DataKey.BOOLEAN_BATT_C, false)
        );

        // The timestamp is taken only when the model is finished, after the device report and all
        // the reads.
        return new CommonInfo(
                CommonUtils.getCurrentUTCInDBFormat(),
                identityInfo,
                deviceInfo,
                prefStore.getString(DataKey.STRING_PACKAGE_NAME, null),
                prefStore.getString(DataKey.STRING_APPKEY, null),
                prefStore.getString(DataKey.STRING_API_VERSION, null),
                prefStore.getString(DataKey.STRING_SDK_VERSION, null),
                prefStore.getString(DataKey.STRING_INSTALLER, null),
                prefStore.getString(DataKey.STRING_APP_VERSION, null),
                prefStore.getString(DataKey.STRING_BUILD_ID, null)
        );
    }

    /**
     * On API 24 and above, the result is false if the app's notifications are turned off. On API
     * 26 and above, it is also false when the app has no notification channels. For example, on
     * API 26 with notifications on but zero channels, the result is false. Below API 24 the result
     * is always true. Any exception is logged and gives false.
     */
    public final boolean isNotificationEnabled(Context context) {
        try {
            int versionCode = Build.VERSION.SDK_INT;
            if (versionCode >= 24) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (!manager.areNotificationsEnabled()) {
                    return false;
                }
                if (versionCode >= 26) {
                    if (manager.getNotificationChannels().size() == 0) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            AbxLog.e(e, true);
        }
        return false;
    }

    /**
     * Reads a string from the app's manifest meta-data. A missing key gives null from
     * Bundle.getString. If the app has no meta-data at all, metaData is null, and the exception
     * that follows is logged and gives null, so the stored GAID is used instead.
     */
    public final String getQaGaid(Context context) {
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appinfo.metaData;
            return metaData.getString("SelvedexQaGaid");
        } catch (Exception e){
            AbxLog.e(e, true);
        }
        return null;
    }
}

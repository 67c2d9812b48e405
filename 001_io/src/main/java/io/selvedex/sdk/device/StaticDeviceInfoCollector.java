/*
 * Records device and app values that stay fixed for an install into the shared DataRegistry
 * through one call to collectDeviceInfo. Each entry is stored as a TypedParam tagged with this
 * class's name. Failed lookups become null or empty strings instead of aborting the collection.
 * The call also creates the install UUID on first use, which DeviceInfoCollector uses as its
 * fallback identifier.
 */
package io.selvedex.sdk.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.UUID;

public class StaticDeviceInfoCollector
extends DeviceInfoCollectorBase {
    public Context context;

    public StaticDeviceInfoCollector(DataRegistry storage, Context context) {
        super(storage);
        this.context = context;
    }

    public void collectDeviceInfo() {
        // IDFA, IDFV and device id are always written as null on this platform.
        storage.put(new TypedParam(DataKey.STRING_IDFA, null, 5, StaticDeviceInfoCollector.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_IDFV, null, 5, StaticDeviceInfoCollector.class.getName(), true));

        storage.put(new TypedParam(DataKey.STRING_DEVICE_ID, null, 5, StaticDeviceInfoCollector.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_OS, Build.VERSION.RELEASE, 5, StaticDeviceInfoCollector.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_MODEL, Build.MODEL, 5, StaticDeviceInfoCollector.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_VENDOR, Build.MANUFACTURER, 5, StaticDeviceInfoCollector.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_PLATFORM, "and", 5, StaticDeviceInfoCollector.class.getName(), true));
        // Devices without the telephony feature are marked Wi-Fi-only.
        put(DataKey.BOOLEAN_IS_WIFI_ONLY, !this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY), 5, true);

        String networkOperatorName;
        try {
            // Any failure, such as a missing telephony service, is logged and stores a null
            // carrier.
            networkOperatorName = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        } catch(Exception e){
            AbxLog.e(e, true);
            networkOperatorName = null;
        }
        storage.put(new TypedParam(DataKey.STRING_CARRIER, networkOperatorName, 5, StaticDeviceInfoCollector.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_PACKAGE_NAME, this.context.getPackageName(), 5, StaticDeviceInfoCollector.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_API_VERSION, "6.0.0", 5, StaticDeviceInfoCollector.class.getName(), true));
        storage.put(new TypedParam(DataKey.STRING_SDK_VERSION, "2.5.1.7", 5, StaticDeviceInfoCollector.class.getName(), true));

        String installer;
        // API 30+ reads the initiating package from the install source info; older versions use
        // getInstallerPackageName. Failures and null results both end up as an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                installer = this.context.getPackageManager().getInstallSourceInfo(this.context.getPackageName()).getInitiatingPackageName();
            } catch (Exception e) {
                installer = "";
            }
        } else {
            installer = this.context.getPackageManager().getInstallerPackageName(this.context.getPackageName());
        }

        if (installer == null) {
            installer = "";
        }
        storage.put(new TypedParam(DataKey.STRING_INSTALLER, installer, 5, StaticDeviceInfoCollector.class.getName(), true));

        String versionName;
        try {
            // A NameNotFoundException is logged and stores a null version name.
            versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, true);
            versionName = null;
        }
        storage.put(new TypedParam(
            DataKey.STRING_APP_VERSION,
            versionName,
            5,
            StaticDeviceInfoCollector.class.getName(),
            true));

        storage.put(new TypedParam(DataKey.STRING_BUILD_ID, Build.ID, 5, StaticDeviceInfoCollector.class.getName(), true));

        // A UUID is generated only when none is stored, so an existing one is kept across later
        // calls.
        if (storage.getString(DataKey.STRING_UUID, null) == null) {
            storage.put(new TypedParam(DataKey.STRING_UUID, UUID.randomUUID().toString(), 5, StaticDeviceInfoCollector.class.getName(), true));
        }
    }
}

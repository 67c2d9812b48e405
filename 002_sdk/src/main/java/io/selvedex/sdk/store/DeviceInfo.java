/*
 * Reads device, OS, app and installer details from the Android platform and writes each into the
 * shared client property store through the inherited setProperty. Every call to execute overwrites
 * these keys with current values. The UUID is the one exception: a new one is made only when the
 * store has none.
 */
package io.selvedex.sdk.store;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import io.selvedex.sdk.core.data.PropertyKey;
import io.selvedex.sdk.core.repository.ClientContext;
import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;
import java.util.UUID;

public final class DeviceInfo extends BaseCollector {

    private Context context;

    public DeviceInfo(final ClientContext clientContext, final Context context) {
        super(clientContext);
        this.context = context;
    }

    @Override
    public void execute() {
        // Both identifier keys are set to null on every run, so any earlier value under them is
        // replaced.
        setProperty(PropertyKey.STRING_IDFA, (String) null, true);
        setProperty(PropertyKey.STRING_IDFV, (String) null, true);
        setProperty(PropertyKey.STRING_DEVICE_ID, Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID), true);
        setProperty(PropertyKey.STRING_OS, Build.VERSION.RELEASE, true);
        setProperty(PropertyKey.STRING_MODEL, Build.MODEL, true);
        setProperty(PropertyKey.STRING_VENDOR, Build.MANUFACTURER, true);
        setProperty(PropertyKey.STRING_PLATFORM, "and", true);
        // Wi-Fi-only is the absence of the telephony feature. A device without FEATURE_TELEPHONY
        // stores true, and a phone stores false.
        setProperty(PropertyKey.BOOLEAN_IS_WIFI_ONLY, !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY), true);
        setProperty(PropertyKey.STRING_CARRIER, getCarrierName(), true);
        setProperty(PropertyKey.STRING_PACKAGE_NAME, context.getPackageName(), true);
        setProperty(PropertyKey.STRING_API_VERSION, "5.0.0", true);
        setProperty(PropertyKey.STRING_SDK_VERSION, "2.1.0.0", true);
        // The installer lookup can return null, for example when the installer is unknown. The
        // next line stores an empty string instead, so this key never holds null.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        setProperty(PropertyKey.STRING_INSTALLER, installer != null ? installer : "", true);
        setProperty(PropertyKey.STRING_APP_VERSION, getAppVersion(), true);
        setProperty(PropertyKey.STRING_BUILD_ID, Build.ID, true);

        // The UUID is generated only when none is stored, so a value already present is never
        // replaced. Repeated runs keep the first UUID.
        if (getProperty(PropertyKey.STRING_UUID) == null) {
            String uuid = UUID.randomUUID().toString();
            setProperty(PropertyKey.STRING_UUID, uuid, true);
        }

    }

    /**
     * The visitor is told to visit, but this collector is not passed to it.
     */
    @Override
    public void accept(final Visitor visitor) {
        visitor.visit();
    }

    /**
     * Any exception is logged and yields null, which execute then stores as the carrier. This
     * includes a null service causing a NullPointerException on the call.
     */
    private String getCarrierName() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getNetworkOperatorName();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return null;
        }
    }

    /**
     * This returns the versionName of this app's own package. NameNotFoundException is logged and
     * yields null, which execute stores as the app version.
     */
    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return null;
        }
    }
}

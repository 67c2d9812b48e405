/*
 * Gathers device and app facts from Android and stores each one under a DataKey through the
 * inherited put. refresh rewrites them all on every call. The UUID is generated only when none is
 * stored yet, so it stays stable across refreshes. The callback form of refresh collects nothing
 * and only signals completion.
 */
package io.selvedex.sdk.state.collector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.state.data.DataKey;
import io.selvedex.sdk.repository.DataRegistry;

import java.util.Arrays;
import java.util.UUID;

public final class DeviceInfoCollector extends BaseInfoCollector {

  private Context context;

  public DeviceInfoCollector(DataRegistry dataRegistry, Context context) {
    super(dataRegistry);
    this.context = context;
  }

  @Override
  public final void refresh() {
    // IDFA and IDFV are always stored as null here.
    put(DataKey.STRING_IDFA, (String) null, true);
    put(DataKey.STRING_IDFV, (String) null, true);
    put(DataKey.STRING_DEVICE_ID, Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID), true);
    put(DataKey.STRING_OS, Build.VERSION.RELEASE, true);
    put(DataKey.STRING_MODEL, Build.MODEL, true);
    put(DataKey.STRING_VENDOR, Build.MANUFACTURER, true);
    put(DataKey.STRING_PLATFORM, "and", true);
    // Marked Wi-Fi-only when the device lacks the telephony feature, so a tablet without a
    // cellular modem gives true.
    put(DataKey.BOOLEAN_IS_WIFI_ONLY, Boolean.valueOf(!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)), true);
    put(DataKey.STRING_CARRIER, getCarrierName(), true);
    put(DataKey.STRING_PACKAGE_NAME, this.context.getPackageName(), true);
    put(DataKey.STRING_API_VERSION, "5.0.0", true);
    put(DataKey.STRING_SDK_VERSION, "2.0.1.1", true);
    // getInstallerPackageName can return null when no installer is recorded, and an empty string
    // is stored instead.
    String installer = this.context.getPackageManager().getInstallerPackageName(this.context.getPackageName());
    put(DataKey.STRING_INSTALLER, installer != null ? installer : "", true);
    put(DataKey.STRING_APP_VERSION, getAppVersion(), true);
    put(DataKey.STRING_BUILD_ID, Build.ID, true);
    if (getString(DataKey.STRING_UUID) == null) {
      put(DataKey.STRING_UUID, UUID.randomUUID().toString(), true);
    }
  }

  @Override
  public final void refresh(CollectorCallback callback) {
    callback.onComplete();
  }

  /**
   * Returns null when the telephony service is missing or throws. The failure is logged, not
   * rethrown.
   */
  private String getCarrierName() {
    try {
      TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
      return manager.getNetworkOperatorName();
    } catch (Exception e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
    return null;
  }

  /**
   * Returns null when the package lookup fails, which stores a null app version.
   */
  private String getAppVersion() {
    try {
      PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
      return info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      AbxLog.e(Arrays.toString(e.getStackTrace()), true);
    }
    return null;
  }
}

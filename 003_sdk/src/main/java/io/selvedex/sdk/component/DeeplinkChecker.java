/*
 * Decides whether a deeplink should be ignored: it returns true when its ad key was already seen
 * by this instance, when it equals the last key stored in the data registry, when the applink
 * payload is flagged as used, or when the click is older than seven days. A fresh key is recorded
 * both in memory and in the registry, so repeat calls with it return true afterward.
 */
package io.selvedex.sdk.component;

import android.net.Uri;

import io.selvedex.sdk.core.data.ConfigKeys;
import io.selvedex.sdk.core.data.DataUnit;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DeeplinkChecker {

  /**
   * Keys accepted during this object's lifetime. The registry keeps only the latest key, so this
   * set is what catches repeats of older keys until the instance is gone.
   */
  private HashSet<String> usedAdKeys = new HashSet<>();
  private DataRegistry storage;

  public DeeplinkChecker(DataRegistry storage) {
    this.storage = storage;
  }

  public final boolean checkDeeplink(Map<String, Object> attributes) {
    final String refAdKey = (String) attributes.get("abx:deeplink_adkey");
    String lastTid = storage.getString(ConfigKeys.STRING_LAST_ABX_TID, (String) null);
    String payload = (String)attributes.get("abx:deeplink_payload");

    if (refAdKey != null && usedAdKeys.contains(refAdKey)) {
      AbxLog.d("deeplink_adkey : " + refAdKey + " is already used!", true);
      return true;
    } else if (lastTid != null && refAdKey != null && lastTid.equals(refAdKey)) {
      AbxLog.d("deeplink_adkey : " + refAdKey + " is already used!", true);
      return true;
    } else if (!CommonUtils.isNullOrEmpty(payload) && Uri.parse(payload).getQueryParameter("is_used_abx_applink")!=null && Boolean.valueOf(Uri.parse(payload).getQueryParameter("is_used_abx_applink"))) {
      AbxLog.d("applink : "+payload+" is already used!", true);
      return true;
    }

    if (refAdKey != null) {
      long currentTimeMilis = System.currentTimeMillis();
      long adclickTimeMilis;

      // The ad key carries the click time in millis: after "ncpi:" or before the first ':'.
      if(!refAdKey.contains(":")) {
        adclickTimeMilis = 0;
      }
      else if(refAdKey.startsWith("ncpi")) {
        adclickTimeMilis = parseAdClickTime(refAdKey.split(":")[1]);
      }
      else {
        adclickTimeMilis = parseAdClickTime(refAdKey.split(":")[0]);
      }

      // Example: a click 200 hours ago gives 200 > 168 and is expired. A key with no ':' gets
      // click time 0, so its age is the whole epoch offset and it expires too.
      long adclickTimeDiff = currentTimeMilis-adclickTimeMilis;
      long adclickTimeDiffHour = TimeUnit.HOURS.convert(adclickTimeDiff, TimeUnit.MILLISECONDS);

      if (adclickTimeDiffHour > 7 * 24) {
        AbxLog.d("deeplink_adkey : " + refAdKey + " is expired!", true);
        return true;
      }

      // Only unseen, non-expired keys get here. Attributes without an ad key return false and
      // record nothing.
      usedAdKeys.add(refAdKey);
      storage.updateUnit(new DataUnit(ConfigKeys.STRING_LAST_ABX_TID, refAdKey, 5, getClass().getName(), true));
    }

    return false;
  }

  // A time part that is not numeric gets click time 0, so the key is treated as expired.
  private static long parseAdClickTime(String value) {
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}

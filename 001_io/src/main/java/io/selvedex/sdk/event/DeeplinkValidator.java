/*
 * Decides whether a deeplink map should be ignored: validate returns true to skip it and false to
 * let it through. An ad key is skipped if this instance has already accepted it, if it matches the
 * last key saved in the data registry, or if its embedded timestamp is more than 168 hours old. An
 * applink payload is skipped if it carries is_used_abx_applink=true.
 */
package io.selvedex.sdk.event;

import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.param.DataKey;
import io.selvedex.sdk.param.TypedParam;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DeeplinkValidator {
    public DataRegistry keyValueStore;
    /**
     * Keys accepted by this instance, held in memory only; the registry keeps just the latest one.
     */
    public HashSet<String> usedAdKeys = new HashSet<>();

    public DeeplinkValidator(DataRegistry keyValueStore) {
        this.keyValueStore = keyValueStore;
    }

    public boolean validate(Map<String, Object> deeplinkData) {
        String adkey = (String) deeplinkData.get("abx:deeplink_adkey");
        String prevAdkey = keyValueStore.getString(DataKey.STRING_LAST_ABX_TID, null);
        String applink_payload = (String) deeplinkData.get("abx:deeplink_payload");

        if (adkey != null && usedAdKeys.contains(adkey)) {
            AbxLog.d("deeplink_adkey : " + adkey + " is already used!", true);
            return true;
        }

        if (prevAdkey != null && adkey != null && prevAdkey.equals(adkey)) {
            AbxLog.d("deeplink_adkey : " + adkey + " is already used!", true);
            return true;
        }

        // Boolean.valueOf ignores case, so "TRUE" also marks the payload as used, while any other
        // value lets it through.
        if(!CommonUtils.isNullOrEmpty(applink_payload)) {
            if(Uri.parse(applink_payload).getQueryParameter("is_used_abx_applink") != null
                    && Boolean.valueOf(Uri.parse(applink_payload).getQueryParameter("is_used_abx_applink"))) {
                AbxLog.d("applink : " + applink_payload + " is already used!", true);
                return true;
            }
        }

        if (adkey != null) {
            long currentTimestamp = System.currentTimeMillis();
            long millis = 0L;
            // adkey의 타임스탬프 위치: "ncpi"로 시작하면 두 번째, 아니면 첫 번째 값
            // A part that is not a number, or is missing, keeps 0, so the key counts as expired.
            try {
                if (adkey.contains(":")) {
                    if(adkey.startsWith("ncpi")) {
                        millis = Long.valueOf(adkey.split(":")[1]);
                    } else {
                        millis = Long.valueOf(adkey.split(":")[0]);
                    }
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                millis = 0L;
            }
            // Example: a key whose timestamp lies 200 hours back gives hours 200 and is skipped,
            // while one 168 hours back still passes.
            long hours = TimeUnit.HOURS.convert(currentTimestamp - millis, TimeUnit.MILLISECONDS);
            if (hours > 168) {//expired deeplink
                AbxLog.d("deeplink_adkey : " + adkey + " is expired!", true);
                return true;
            }
            // Only an accepted key is recorded, so the same key arriving again is caught by the
            // first check.
            usedAdKeys.add(adkey);
            keyValueStore.put(new TypedParam(DataKey.STRING_LAST_ABX_TID, adkey, 5, DeeplinkValidator.class.getName(), true));
        }
        return false;
    }
}

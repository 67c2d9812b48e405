package io.selvedex.sdk.component;

import android.net.Uri;

import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.core.data.PreferenceEntry;
import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 딥링크의 유효성을 검증하고 관리하는 클래스입니다.
 * 딥링크의 구성 요소를 분석하고 여러 조건을 확인하여 처리 여부를 결정합니다.
 */
public final class DeeplinkValidator {

    // 사용된 딥링크 키 목록
    private HashSet<String> usedKeys = new HashSet<>();

    // 로컬 데이터 저장소
    private DataRegistry storage;

    /**
     * 생성자
     *
     * @param policy 데이터 스토리지
     */
    public DeeplinkValidator(DataRegistry policy) {
        storage = policy;
    }

    /**
     * 딥링크를 검증하고 유효성에 따라 처리합니다.
     * 1. 이미 사용된 광고 키(abx:deeplink_adkey)인지 확인
     * 2. 마지막으로 저장된 광고 키와 같은지 확인
     * 3. 딥링크의 query parameter에서 is_used_abx_applink 확인
     * 4. 광고 키의 만료 시간 확인
     * 5. 유효한 광고 키를 사용된 키로 기록
     *
     * @param intent 입력된 딥링크 데이터
     * @return 딥링크 무효 여부 (true: 무효, false: 유효)
     */
    public final boolean isRejected(Map<String, Object> intent) {
        // Either entry may be absent. A non-String value under these keys throws
        // ClassCastException.
        String selvedexDeeplinkKey = (String) intent.get("abx:deeplink_adkey");
        String lastSelvedexDeeplinkKey = storage.getString(DataKey.STRING_LAST_ABX_TID, null);

        String deeplink = (String) intent.get("abx:deeplink_payload");

        // usedKeys lives only in this instance's memory. The persisted STRING_LAST_ABX_TID catches
        // a repeat of the most recent key across restarts.
        if (selvedexDeeplinkKey != null && usedKeys.contains(selvedexDeeplinkKey)) {
            AbxLog.d("deeplink_adkey : " + selvedexDeeplinkKey + " is already used!", true);

            return true;
        }

        if (lastSelvedexDeeplinkKey != null && selvedexDeeplinkKey != null
                && lastSelvedexDeeplinkKey.equals(selvedexDeeplinkKey)) {
            AbxLog.d("deeplink_adkey : " + selvedexDeeplinkKey + " is already used!", true);

            return true;
        }

        if (!CommonUtils.isNullOrEmpty(deeplink)) {
            Uri uri = Uri.parse(deeplink);
            String isUsedSelvedex = uri.getQueryParameter("is_used_abx_applink");
            // Boolean.valueOf accepts "true" in any letter case. Any other value lets the link
            // through.
            if (isUsedSelvedex != null && Boolean.valueOf(isUsedSelvedex)) {
                AbxLog.d("applink : " + deeplink + " is already used!", true);

                return true;
            }
        }

        if (selvedexDeeplinkKey != null) {
            long now = System.currentTimeMillis();
            long keyTimestamp = 0L;

            // "ncpi:<ms>:..." keys carry the timestamp in the second part, and others in the
            // first. For example, "1700000000000:x" gives 1700000000000. A key without ":" keeps
            // 0, which is always more than 168 hours old, so it is rejected. A non-numeric or
            // missing part also keeps 0.
            try {
                if (selvedexDeeplinkKey.contains(":")) {
                    if (selvedexDeeplinkKey.startsWith("ncpi")) {
                        keyTimestamp = Long.valueOf(selvedexDeeplinkKey.split(":")[1]);
                    } else {
                        keyTimestamp = Long.valueOf(selvedexDeeplinkKey.split(":")[0]);
                    }
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                keyTimestamp = 0L;
            }

            // 일주일이 넘었는지 체크
            if (TimeUnit.HOURS.convert(now - keyTimestamp, TimeUnit.MILLISECONDS) > 168) {
                AbxLog.d("deeplink_adkey : " + selvedexDeeplinkKey + " is expired!", true);
                return true; // 일주일이 넘었으면 필터링
            }

            // 재사용을 막기 위해 사용된 키로 기록한다.
            usedKeys.add(selvedexDeeplinkKey);
            // A key is recorded only after every rejection check has passed, so rejected keys are
            // never stored.
            storage.put(new PreferenceEntry(DataKey.STRING_LAST_ABX_TID, selvedexDeeplinkKey, 5,
                    getClass().getName(), true));
        }
        
        // A null key with an unused applink is accepted without recording anything.
        return false;
    }
}

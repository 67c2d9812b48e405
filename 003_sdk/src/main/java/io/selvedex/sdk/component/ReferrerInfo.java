/*
 * Holds the install referrer results for one context: the referrer string, a campaign id, and
 * click and install timestamps in seconds, which stay -1 until a nonzero value is reported. It
 * also logs Install Referrer response codes by name.
 */
package io.selvedex.sdk.component;

import android.content.Context;

public final class ReferrerInfo {
    public Context context;

    public String referrer;
    public String campaignId;
    public long clickTimestamp = -1L;
    public long installTimestamp = -1L;

    public ReferrerInfo(final Context context) {
        this.context = context;
    }

    /**
     * Install Referrer API 응답 코드를 로그로 남긴다.
     */
    static void logReferrerResponse(final int responseCode) {
        // The codes match the InstallReferrerResponse constants; any code not listed logs nothing.
        switch (responseCode) {
            case -1:
                AbxLog.d("InstallReferrerResponse : SERVICE_DISCONNECTED", true);
                return;
            case 0:
                AbxLog.d("InstallReferrerResponse : OK", true);
                return;
            case 1:
                AbxLog.d("InstallReferrerResponse : SERVICE_UNAVAILABLE", true);
                return;
            case 2:
                AbxLog.d("InstallReferrerResponse : FEATURE_NOT_SUPPORTED", true);
                return;
            case 3:
                AbxLog.d("InstallReferrerResponse : DEVELOPER_ERROR", true);
                break;
            default:
                break;
        }
    }
}

/*
 * Builds a map of install-related values. It connects an Install Referrer client and blocks until
 * the connection callback counts down a latch. Then it reads the click time, install start time,
 * referrer and click key gathered by InstallReferrer, adds the first install time and the current
 * time in seconds, and returns the map.
 */
package io.selvedex.sdk.component.session;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.installreferrer.api.InstallReferrerClient;

import io.selvedex.sdk.registry.DataRegistry;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.InstallReferrer;
import io.selvedex.sdk.component.InstallReferrer$1;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 설치 관련 정보 수집
 */
public final class InstallInfoCollector {
    public DataRegistry prefs;
    public Context context;

    public InstallInfoCollector(DataRegistry prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
    }

    /**
     * await has no timeout, so collect returns only once InstallReferrer$1 counts the latch to
     * zero or an exception is thrown.
     */
    public final Map<String, Object> collect() {
        InstallReferrer referrerInstance = new InstallReferrer(context);
        try {
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(referrerInstance.context).build();
            // 설치 referrer 응답을 받을 때까지 대기
            CountDownLatch latch = new CountDownLatch(1);
            referrerClient.startConnection(new InstallReferrer$1(referrerInstance, referrerClient, latch));
            latch.await();
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("abx:market_install_btn_clicked", referrerInstance.clickTimestamp);
        ret.put("abx:app_install_start", referrerInstance.installBeginTimestamp);
        try {
            // firstInstallTime is in milliseconds and is divided by 1000 and cast to int, so 5,999
            // ms becomes 5 seconds.
            ret.put("abx:app_install_completed", (int) (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000));
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name falls back to 0 rather than failing the collection.
            ret.put("abx:app_install_completed", 0);
        }
        ret.put("abx:referrer", referrerInstance.referrer);
        // The first-open value is the moment collect runs, in whole seconds.
        ret.put("abx:app_first_open", (int) (System.currentTimeMillis() / 1000));
        ret.put("abx:click_adkey", referrerInstance.abxTid);
        return ret;
    }
}

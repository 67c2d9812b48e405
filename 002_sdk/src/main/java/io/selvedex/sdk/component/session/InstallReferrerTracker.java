/*
 * Gathers install attribution data for the first-open session. fetchInstallInfo builds an
 * InstallReferrerInfo and a runnable, then opens an InstallReferrerClient connection whose
 * InstallReferrerInfo$1 callback is given that runnable. When the runnable runs, it reads the
 * referrer fields from the InstallReferrerInfo, adds install-completed and first-open times in
 * seconds, and hands the map to the observer.
 */
package io.selvedex.sdk.component.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.installreferrer.api.InstallReferrerClient;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.InstallReferrerInfo;
import io.selvedex.sdk.component.InstallReferrerInfo$1;
import io.selvedex.sdk.repository.DataRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class InstallReferrerTracker
{
    Context context;
    DataRegistry prefs;
    
    public InstallReferrerTracker(final DataRegistry prefs, final Context context) {
        this.prefs = prefs;
        this.context = context;
    }
    
    public final void fetchInstallInfo(final IObserver<Map<String, Object>> observer) {
        final InstallReferrerInfo install = new InstallReferrerInfo(this.context);

        Runnable cb = ()->{
            Map<String, Object> map = new HashMap<>();
            map.put("abx:market_install_btn_clicked", install.marketInstallBtnClicked);
            map.put("abx:app_install_start", install.appInstallStart );

            int firstInstall = 0;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // firstInstallTime is in milliseconds and is stored as whole seconds in an int,
                // e.g. 1700000000123 becomes 1700000000.
                firstInstall = (int) (packageInfo.firstInstallTime / 1000);
            } catch (PackageManager.NameNotFoundException e) {
                // the install time stays 0
            }

            map.put("abx:app_install_completed", firstInstall);
            map.put("abx:referrer", install.referrer);
            // This is the time the callback runs, not the install time.
            map.put("abx:app_first_open", (int) (System.currentTimeMillis() / 1000));
            map.put("abx:click_adkey", install.clickAdkey);
            observer.update(map);
        };
        // If building or connecting the client throws, only the stack trace is logged and the
        // observer is never called.
        try {
            InstallReferrerClient client = InstallReferrerClient.newBuilder(install.context).build();
            client.startConnection(new InstallReferrerInfo$1(install, client, cb));
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}

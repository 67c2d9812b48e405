/*
 * Plain holder that InstallReferrerListener fills with the referrer string, the abx_tid value and
 * two timestamps, which stay -1 when not reported.
 */
package io.selvedex.sdk.component;

import android.content.Context;

public final class InstallReferrer {
    public Context context;

    public String referrer;
    public String abxTid;

    public long clickTimestamp = -1L;
    public long installBeginTimestamp = -1L;

    public InstallReferrer(Context context) {
        this.context = context;
    }
}

/*
 * Adds the expanded multi-line text layout to a notification the base builder has already
 * assembled. The superclass constructor fills the shared text fields and the Notification.Builder.
 * applyStyle then sets, on Jelly Bean and later, the expanded heading (falling back to the
 * collapsed title), plus the big text and summary when present.
 */
package io.selvedex.sdk.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.selvedex.sdk.push.NotificationConfig;
import io.selvedex.sdk.push3.PushUtils;
import io.selvedex.sdk.utils.CommonUtils;

public class BigTextNotificationBuilder extends PushNotificationBuilder {

    public BigTextNotificationBuilder(
            Context context,
            Intent push,
            NotificationConfig pushPayload) {
        super(context, push, pushPayload);

        applyStyle();
    }

    @Override
    public void applyStyle() {
        // Below Jelly Bean the BigTextStyle class is unavailable, so the basic layout set by the
        // superclass is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.setBigContentTitle(PushUtils.fromHtml(bigTextTitle));
        if (CommonUtils.isNullOrEmpty(bigTextTitle)) {
            bigTextStyle.setBigContentTitle(PushUtils.fromHtml(title));
        }

        if (!CommonUtils.isNullOrEmpty(bigText)) {
            bigTextStyle.bigText(PushUtils.fromHtml(bigText));
        }

        if (!CommonUtils.isNullOrEmpty(summaryText)) {
            bigTextStyle.setSummaryText(PushUtils.fromHtml(summaryText));
        }

        builder.setStyle(bigTextStyle);
    }
}
